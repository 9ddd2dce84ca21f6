/*
 * Runs for every request the template sends. It resolves the target URI, wraps the request so
 * getURI reports that URI, picks a token by the resolved path and sets it as a header, then hands
 * off to the execution. The session persistence is read on every call, so a login or logout takes
 * effect on the next request. A missing server setting becomes an IOException, so the request
 * fails and is never sent to a relative address.
 */
package com.briratro.redbull.rest.service;

import com.briratro.redbull.logging.FMLogger;
import com.briratro.redbull.model.Driver;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.support.HttpRequestWrapper;

/**
 * Every service passes a bare path ("/v1/login") to the template. This interceptor sends the
 * request to the server selected in RestService plus that path, and adds the auth token of the
 * logged in driver as the X-Auth-Token header when there is one.
 */
public class AuthTokenHttpRequestInterceptor implements ClientHttpRequestInterceptor {

	private final ISessionDriverPersistence sessionDriverPersistence;

	public AuthTokenHttpRequestInterceptor(ISessionDriverPersistence sessionDriverPersistence) {
		this.sessionDriverPersistence = sessionDriverPersistence;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
			throws IOException {
		final URI uri = createServerUri(request.getURI());
		// The wrapper overrides only getURI. HttpRequestWrapper passes getHeaders through to the
		// wrapped request, so the header set below reaches the request that is executed.
		HttpRequest serverRequest = new HttpRequestWrapper(request) {
			@Override
			public URI getURI() {
				return uri;
			}
		};

		// Matched against the resolved path, so any path prefix in the server URL is included and
		// the co-driver suffix test still works.
		String authToken = getAuthToken(uri.getPath());
		// No token means no header at all, for example on the login call before anyone is
		// authenticated.
		if (authToken != null) {
			serverRequest.getHeaders().set(ISessionDriverPersistence.X_AUTH_TOKEN, authToken);
		}

		return execution.execute(serverRequest, body);
	}

	/**
	 * Puts the selected server in front of a relative path; an absolute URI is left as it is.
	 */
	private URI createServerUri(URI requestUri) throws IOException {
		if (requestUri.isAbsolute()) {
			return requestUri;
		}
		String server = RestService.getInstance().getServiceUrl();
		if (server == null || server.length() == 0) {
			FMLogger.getInstance().error("AuthTokenHttpRequestInterceptor: no server selected for " + requestUri);
			throw new IOException("No server selected for " + requestUri);
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		String path = requestUri.toString();
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		try {
			return new URI(server + path);
		} catch (java.net.URISyntaxException e) {
			throw new IOException("Invalid server URL " + server + path, e);
		}
	}

	/**
	 * The driver's token, or the co-driver's for a call that names the co-driver's account and
	 * driver id at the end of its path (his configuration, status changes, vehicles). When only
	 * the co-driver is logged in, his token is used.
	 */
	private String getAuthToken(String path) {
		boolean driverAuthenticated = sessionDriverPersistence.isDriverAuthenticated(false);
		boolean coDriverAuthenticated = sessionDriverPersistence.isDriverAuthenticated(true);
		// The co-driver is checked first. With account 12 and driver 34, a path ending in "/12/34"
		// gets his token. When both are logged in, any other path gets the driver's token. The
		// leading slash in the suffix keeps "/112/34" from matching.
		if (coDriverAuthenticated) {
			Driver coDriver = sessionDriverPersistence.getAuthenticatedDriver(true);
			if (!driverAuthenticated || (path != null
					&& path.endsWith("/" + coDriver.getAccountId() + "/" + coDriver.getDriverId()))) {
				return coDriver.getAuthToken();
			}
		}
		if (driverAuthenticated) {
			return sessionDriverPersistence.getAuthenticatedDriver(false).getAuthToken();
		}
		return null;
	}
}
