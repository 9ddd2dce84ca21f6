package com.briratro.redbull.rest.service.interceptor;

import retrofit.RequestInterceptor;

/**
 * Adds nothing to outgoing login requests.
 */
public class LoginRestInterceptor implements RequestInterceptor {
    @SuppressWarnings("deprecation")
    @Override
    public void intercept(RequestFacade requestFacade) {
        // Login requests get no extra headers.
    }
}
