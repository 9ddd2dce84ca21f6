package com.briratro.redbull.rest.service;

import android.content.Context;

import com.briratro.redbull.R;
import com.briratro.redbull.eventbus.EventBusCodes;
import com.briratro.redbull.rest.exception.HttpBadRequestException;
import com.briratro.redbull.rest.exception.HttpInternalServerErrorException;
import com.briratro.redbull.rest.exception.HttpNotFoundException;
import com.briratro.redbull.rest.exception.HttpUnauthorizedException;
import com.briratro.redbull.rest.exception.HttpUpgradeException;
import com.briratro.redbull.rest.model.GetDbUtcTimeResponse;
import com.briratro.redbull.utilities.NetworkUtils;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

public class ServerTimeRestService extends BaseService
{

    public static final String API_DB_UTC_TIME = "/v1/system/dbtime";

    public ServerTimeRestService(RestOperations restTemplate, ISessionDriverPersistence userSessionPersistence, Context context)
    {
        super(restTemplate, userSessionPersistence, context);
    }

    /**
     * Retrieve the current DB time in UTC.
     *
     * @return DateTime that represents the server time in UTC.
     */
    public DateTime getServerTimeAsDate()
    {
        DateTime date = null;

        // create the http header set...
        try
        {
            HttpHeaders requestHeaders = new HttpHeaders();

            HttpEntity<Object> entity = new HttpEntity<>(requestHeaders);

            // get the DB time from the server...
            ResponseEntity<GetDbUtcTimeResponse> response = this.restTemplate.exchange(API_DB_UTC_TIME,
                    HttpMethod.GET,
                    entity,
                    GetDbUtcTimeResponse.class);

            GetDbUtcTimeResponse res = response.getBody();

            // Throws NullPointerException on an empty body. The generic catch below logs it and
            // the method returns null.
            date = res.getDbUtcTime();
        } catch (HttpUnauthorizedException uae)
        {
            // Code 1000 is posted so subscribers can react to an unauthorised response. Code 2000
            // below does the same for upgrade-required.
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_CALL_UNAUTHORIZED));
            logger.error(context.getString(R.string.rest_unauthorised_message));
        }
        catch (HttpBadRequestException bre)
        {
            logger.error(context.getString(R.string.rest_bad_request_message));
        }
        catch (HttpNotFoundException enfe)
        {
            logger.error(context.getString(R.string.rest_endpoint_not_found_message) + API_DB_UTC_TIME);
        }
        catch (HttpInternalServerErrorException iseException)
        {
            logger.error(context.getString(R.string.rest_internal_server_error_message));
        }
        catch (HttpUpgradeException requiredException)
        {
            EventBus.getDefault().post(new EventBusCodes(EventBusCodes.API_UPGRADE_REQUIRED));
            logger.error(context.getString(R.string.rest_upgrade_required_message));
        }
        catch (ResourceAccessException raException)
        {
            logger.error(context.getString(R.string.rest_resource_access_exception_message) + API_DB_UTC_TIME);
        }
        catch (Exception ex)
        {
            logger.error(context.getString(R.string.rest_unknown_exception_message), ex);
        }

        // Null on every failure path, so callers must null-check before using the result.
        return date;
    }

    /**
     * Quick method to test whether the Briratro platform is 'reachable' or not... :-D
     *
     * @return - a boolean value indicating whether or not the Briratro Server is considered 'reachable'.
     */
    public boolean canPingBriratro()
    {
        // The default is unreachable, so an offline device returns false without making any
        // request.
        final boolean ERROR = false;
        boolean result = ERROR;

        // check to see if the device is online or not...
        if (NetworkUtils.isDeviceOnline())
        {
            // The URI to attempt...  We don't care about the return value here, as we're only checking availability...
            // create the http header set...
            try
            {
                HttpHeaders requestHeaders = new HttpHeaders();

                HttpEntity<Object> entity = new HttpEntity<>(requestHeaders);

                // get the DB time from the server...
                ResponseEntity<GetDbUtcTimeResponse> response = this.restTemplate.exchange(API_DB_UTC_TIME,
                        HttpMethod.GET,
                        entity,
                        GetDbUtcTimeResponse.class);

                HttpStatus status = response.getStatusCode();
                // A 2xx other than 200 returns false here. Error statuses surface as exceptions
                // instead of reaching this check.
                if (status == HttpStatus.OK)
                {
                    result = true;
                }
            }
            catch (HttpUnauthorizedException
                    | HttpUpgradeException
                    | HttpInternalServerErrorException
                    | HttpBadRequestException uae)
            {
                // These exceptions are still a 'valid' response... so return success...
                result = true;
            }
            catch (HttpNotFoundException
                    | ResourceAccessException enfe)
            {
                // A 404 or a network or timeout failure is the only case treated as unreachable
                // once the device is online.
                result = false;
            }
            catch (Exception ex)
            {
                // An unexpected exception, such as a body that fails to parse, still implies a
                // reply arrived, so it counts as reachable.
                result = true;
            }
        }

        return result;
    }
}
