/*
 * Signs one S3 request in the "AWS accessKey:signature" header form. sign() stamps a Date header
 * from the server clock, builds the S3 canonical string from the verb, resource path and request
 * headers, and asks ISigningService to produce the signature. AWSClient creates a new instance for
 * each request, so the verb and path fields describe only that request.
 */
package com.briratro.redbull.utilities.aws;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AbstractAWSSigner;
import com.amazonaws.services.s3.internal.RestUtils;
import com.briratro.redbull.utilities.TimeProvider;

import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.tz.FixedDateTimeZone;

/**
 * Signs S3 requests by delegating the signature of the canonical string to an
 * {@link ISigningService} instead of signing locally.
 */
public class AWSS3Signer extends AbstractAWSSigner {

    /* HTTP verb for the request being signed */
    private final String httpVerb;

    /* The resource path being requested */
    private final String resourcePath;

    /* The signature service */
    private ISigningService signer;


    public AWSS3Signer(String httpVerb, String resourcePath, ISigningService signingService) {
        this.httpVerb = httpVerb;
        this.resourcePath = resourcePath;
        this.signer = signingService;
        // The fields are assigned first, but a null path still throws, so no signer with a null
        // path is ever returned.
        if ( resourcePath == null ) {
            throw new IllegalArgumentException("Parameter resourcePath is empty");
        }
    }

    @Override
    public void sign(Request<?> request, AWSCredentials awsCredentials)
            throws AmazonClientException {
        // With null credentials the request is left unsigned: no Date, token or Authorization
        // header is added.
        if ( awsCredentials != null ) {
            AWSCredentials sanitizedCredentials = sanitizeCredentials(awsCredentials);
            if ( sanitizedCredentials instanceof AWSSessionCredentials ) {
                addSessionCredentials(request, (AWSSessionCredentials) sanitizedCredentials);
            }
            // The Date header is written in RFC 822 style, in UTC, with US day and month names. It
            // must be added before the canonical string is built, because that string includes the
            // Date header.
            DateTimeZone UTC = new FixedDateTimeZone("UTC", "UTC", 0, 0);
            DateTimeFormatter rfc822DateFormat =
                    DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss z").withLocale(Locale.US).withZone(UTC);
            String headerDateString = rfc822DateFormat.print(TimeProvider.getInstance().getServerTimeForStatus());
            request.addHeader("Date", headerDateString);

            String canonicalString = RestUtils.makeS3CanonicalString(httpVerb, resourcePath, request, null);
            String signature = signer.sign(canonicalString);
            // A null signature still produces a header, ending in a bare colon, e.g. "AWS KEY:".
            if (signature == null) { signature = ""; }
            
            StringBuilder header = new StringBuilder("AWS ");
            header.append(sanitizedCredentials.getAWSAccessKeyId()).append(":").append(signature);
            request.addHeader("Authorization", header.toString());
        }
    }

    /**
     * Called from sign() for session credentials before the canonical string is built, so the
     * token header is among the signed x-amz headers.
     */
    @Override
    protected void addSessionCredentials(Request<?> request, AWSSessionCredentials credentials) {
        request.addHeader("x-amz-security-token", credentials.getSessionToken());
    }
}
