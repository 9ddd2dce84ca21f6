/*
 * Holds one shared, eagerly created instance that builds a Spring RestOperations client and hands
 * it to a set of lazily created services. Callers run initialize first, which picks the server
 * (stored preference, else the first known URL), loads the session persistence and builds the
 * template. Service getters should come after that, because each service captures the template,
 * session persistence and context current at its first request and keeps them. The template
 * combines an Apache HttpClient with fixed timeouts, a custom error handler, an auth-token
 * interceptor and Gson and String converters. Static Gson factories share one builder setup.
 */
package com.briratro.redbull.rest.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.briratro.redbull.RedbullApplication;
import com.briratro.redbull.auth.AuthManager;
import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.StatusChange;
import com.briratro.redbull.utilities.DateTimeTypeConverter;
import com.briratro.redbull.utilities.StatusChangeConverter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class RestService {

    /**
     * The values 200, 400, 401, 404, 423, 426 and 500 equal the HTTP status codes their names
     * suggest; 2001, 2002, 600 and 95000 lie outside the HTTP status range, so they cannot clash
     * with a real status.
     */
    public static final int REST_CALL_SUCCESS = 200;
    public static final int REST_CALL_SUCCESS_TOKEN_INACTIVE = 2001;
    public static final int REST_CALL_SUCCESS_UPGRADE_REQUIRED = 2002;
    public static final int REST_CALL_ERROR = 500;
    public static final int REST_CALL_BAD_REQUEST = 400;
    public static final int REST_CALL_UNAUTHORIZED = 401;
    public static final int REST_CALL_NOT_FOUND = 404;
    public static final int REST_CALL_LOCKED = 423;
    public static final int REST_CALL_UPGRADE = 426;
    public static final int REST_CALL_SSL_ERROR = 600;
    public static final int REST_CONFIG_NO_TIMEZONE = 95000;
    public static final String LAST_UPDATED_HEADER = "X-Last-Updated";
    public static final String TOKEN_ACTIVE_HEADER = "X-Token-Active";
    public static final String UPGRADE_REQUIRED_HEADER = "X-Upgrade-Required";

    /**
     * Built when the class loads, so getInstance never returns null; both getInstance forms return
     * this same object.
     */
    private static RestService instance = new RestService();
    /**
     * Read only in initialize(Context, String): when true, that call builds a TestRestTemplate
     * instead of a RestTemplate. Being static, it applies to the next initialize on the shared
     * instance.
     */
    private static boolean isTestService = false;

    /**
     * Last chosen server value; getServiceUrl returns it and setServerSelectedByUser also persists
     * it.
     */
    private String serverSelectedByUser;
    private ISessionDriverPersistence sessionDriverPersistence;
    private Context context;

    private LoginService loginService;
    private InspectionService inspectionService;
    private StatusChangeService statusChangeService;
    private RestOperations restTemplate;
    private ServerTimeRestService serverTimeRestService;
    private VehicleService vehicleService;
    private DroppedItemsService droppedItemsService;
    private AWSSigningService signingService;
    private GCMRegistrationService gcmRegistrationService;
    private AssignmentService assignmentService;

    private RestService() {
    }

    public static RestService getInstance() {
        return instance;
    }

    /**
     * Only sets the flag and logs, rebuilding nothing, so the choice takes effect when initialize
     * runs afterwards; passing false later switches back to the normal template on the next
     * initialize.
     */
    public static RestService getInstance(boolean reset) {
        isTestService = reset;
        FMLogger.getInstance().info("RestService initialised...");

        return instance;
    }

    public LoginService getLoginService() {

        /* If the loginService is null, this is the first
         * call. Initialise here... */
        if (loginService == null) {
            // Built once from the fields as they stand now; a later initialize replaces
            // restTemplate here but not inside this already created service, and every getter
            // below follows the same pattern.
            loginService = new LoginService(restTemplate, sessionDriverPersistence, context);
        }

        /* This is the first call or a subsequent call by
         * the caller so really simply return the service. */
        return loginService;
    }

    public InspectionService getInspectionService() {

        if (inspectionService == null) {
            inspectionService = new InspectionService(restTemplate, sessionDriverPersistence, context);
        }

        return inspectionService;
    }

    public StatusChangeService getStatusChangeService() {

        if (statusChangeService == null) {
            statusChangeService = new StatusChangeService(restTemplate, sessionDriverPersistence, context);
        }

        return statusChangeService;
    }


    public ServerTimeRestService getServerTimeRestService() {

        // If the serverTimeRestService is null, this is the first
        // call. Initialise here...
        if (serverTimeRestService == null) {
            serverTimeRestService = new ServerTimeRestService(restTemplate, sessionDriverPersistence, context);
        }

        return serverTimeRestService;
    }

    public VehicleService getVehicleService() {

        // If the vehicleService is null, this is the first
        // call. Initialise here...
        if (vehicleService == null) {
            vehicleService = new VehicleService(restTemplate, sessionDriverPersistence, context);
        }

        return vehicleService;
    }

    public DroppedItemsService getDroppedItemsService() {

        // If the droppedItemsService is null, this is the first
        // call. Initialise here...
        if (droppedItemsService == null) {
            droppedItemsService = new DroppedItemsService(restTemplate, sessionDriverPersistence, context);
        }

        return droppedItemsService;
    }

    public AWSSigningService getSigningService() {

        // If the signingService is null, this is the first
        // call. Initialise here...
        if (signingService == null) {
            signingService = new AWSSigningService(restTemplate, sessionDriverPersistence, context);
        }

        return signingService;
    }

    public GCMRegistrationService getGCMRegistrationService() {

        // If the gcmRegistrationService is null, this is the first
        // call. Initialise here...
        if (gcmRegistrationService == null) {
            gcmRegistrationService = new GCMRegistrationService(restTemplate, sessionDriverPersistence, context);
        }

        return gcmRegistrationService;
    }


    public AssignmentService getAssignmentService() {

        // If the assignmentService is null, this is the first
        // call. Initialise here...
        if (assignmentService == null) {
            assignmentService = new AssignmentService(restTemplate, sessionDriverPersistence, context);
        }

        return assignmentService;
    }
    /**
     * Initialise the service with default server values.
     */
    public void initialize() {
        // The no-argument form gets its context from the application and then delegates to the
        // two-argument form.
        context = RedbullApplication.getAppContext();

        // Reads the same preferences file and key that setServerSelectedByUser writes, so a stored
        // choice is found again after a restart; mode 0 is the private mode.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "SessionDriverPersistence.SHARED_PREFERENCES_KEY", 0);
        String[] serverUrls = AuthManager.getServerUrls();
        serverSelectedByUser = sharedPreferences.getString("serverSelectedByUser", null);
        // Example: with nothing stored and server URLs {a, b}, a is used; with nothing stored and
        // an empty array the value stays null and null is passed on.
        if (serverSelectedByUser == null && serverUrls.length > 0) {
            serverSelectedByUser = serverUrls[0];
        }

        initialize(context, serverSelectedByUser);
    }

    /**
     * Initialise the rest template for use in the service
     *
     * @param fmCompanyName - the server selected by the user.
     */
    public void initialize(Context context, String fmCompanyName) {

        this.context = context;
        this.serverSelectedByUser = fmCompanyName;

        // Must be assigned before the template is built, because createInterceptors hands this
        // object to the auth-token interceptor.
        sessionDriverPersistence = SessionDriverPersistence.getInstance();

        if (isTestService) {
            this.restTemplate = createTestRestTemplate();
        } else {
            this.restTemplate = createRestTemplate();
        }
    }

    /**
     * Creates the actual RestTemplate. Subclasses can override this if they have a pre-configured RestTemplate.
     */
    protected RestOperations createRestTemplate() {
        // Each call builds a fresh request factory and HttpClient, so every initialize gets its
        // own connection pool.
        ClientHttpRequestFactory requestFactory = createRequestFactory();

        // The template is typed as RestOperations, so the setters below need casts to RestTemplate
        // and to its InterceptingHttpAccessor superclass; the converter list set last is the one
        // the template uses.
        RestOperations tm = new RestTemplate(true, requestFactory);

        // set error handling...

        ((RestTemplate)tm).setErrorHandler(createErrorHandler());

        // Add our custom request interceptor to the template
        ((InterceptingHttpAccessor)tm).setInterceptors(createInterceptors());

        // message converters
        ((RestTemplate)tm).setMessageConverters(createMessageConverters());

        return tm;
    }

    protected RestOperations createTestRestTemplate() {
        ClientHttpRequestFactory requestFactory = createRequestFactory();

        // Same steps as createRestTemplate with only the template class changed; the casts below
        // require TestRestTemplate to be a RestTemplate.
        RestOperations tm = new TestRestTemplate(true, requestFactory);

        // set error handling...

        ((RestTemplate)tm).setErrorHandler(createErrorHandler());

        // Add our custom request interceptor to the template
        ((InterceptingHttpAccessor)tm).setInterceptors(createInterceptors());

        // message converters
        ((RestTemplate)tm).setMessageConverters(createMessageConverters());

        return tm;
    }

    protected ClientHttpRequestFactory createRequestFactory() {
        return new HttpComponentsClientHttpRequestFactory(createDefaultHttpClient());
    }

    protected DefaultHttpClient createDefaultHttpClient() {
        // sets up parameters
        HttpParams params = new BasicHttpParams();
        // Turning stale checking off skips a check before each pooled connection is reused;
        // timeouts are in milliseconds, so 20 * 1000 gives 20 seconds to connect and 20 seconds of
        // read inactivity.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirects are not followed, so 3xx responses come back to the template as they are.
        HttpClientParams.setRedirecting(params, false);

        // sets up the http and https protocol
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));
        // A thread-safe pool lets the one client serve requests from several threads at once over
        // the http and https schemes registered above.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(
                params, registry);

        return new DefaultHttpClient(manager, params);
    }

    protected DefaultResponseErrorHandler createErrorHandler() {
        return new RestErrorHandler();
    }

    protected List<ClientHttpRequestInterceptor> createInterceptors()
    {
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        // The interceptor receives the session persistence held at build time, which initialize
        // sets just before building.
        interceptors.add(new AuthTokenHttpRequestInterceptor(sessionDriverPersistence));
        return interceptors;
    }

    protected List<HttpMessageConverter<?>> createMessageConverters()
    {
        List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();

        // Spring tries converters in list order, so the String converter is used only for payloads
        // the Gson converter declines.
        PatchedGsonHttpMessageConverter gsonMessageConverter = new PatchedGsonHttpMessageConverter(createGson());

        messageConverters.add(gsonMessageConverter);
        messageConverters.add(new StringHttpMessageConverter());

        return messageConverters;
    }

    /**
     * Utility method to determine if a driver is authenticated, or not...
     *
     * @return - a boolean value indicating whether or not the driver is authenticated...
     */
    public boolean isDriverAuthenticated(boolean requireBtTest) {
        // Delegates to the session persistence, so initialize must have run first.
        return sessionDriverPersistence.isDriverAuthenticated(requireBtTest);
    }

    /**
     * Static, so it works before initialize; each call builds a new Gson with the shared setup.
     */
    public static Gson createGson()
    {
        // return our Gson Object...
        return createGsonBuilder(false).create();
    }

    public static Gson createGsonWithDisabledHtmlEscaping()
    {
        // return our Gson Object...
        return createGsonBuilder(true).create();
    }

    private static GsonBuilder createGsonBuilder(boolean disableHtmlEscaping) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with Gson's @Expose are read or written; unannotated fields are
        // skipped in both directions.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
        gsonBuilder.registerTypeAdapter(StatusChange.class, new StatusChangeConverter());
        if (disableHtmlEscaping) {
            gsonBuilder.disableHtmlEscaping();
        }

        return gsonBuilder;
    }

    public void setServerSelectedByUser(String fmCompanyName) {
        // Updates memory first, then writes with commit, which blocks until the value is stored.
        // It needs the context from initialize and does not rebuild the template or the cached
        // services.
        serverSelectedByUser = fmCompanyName;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "SessionDriverPersistence.SHARED_PREFERENCES_KEY", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("serverSelectedByUser", fmCompanyName);
        editor.commit();
    }

    public String getServiceUrl() {
        // Returns the server choice, which is null if neither a stored preference nor a known URL
        // existed at initialize.
        return serverSelectedByUser;

    }
}
