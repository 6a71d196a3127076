package com.jalvivio.client.android.api.exception;

import com.jalvivio.client.android.api.AuthenticationMethod;

import java.util.List;

/**
 * The fields given were not enough to identify the guest. Carries the authentication methods the
 * server suggests trying instead.
 */
public class PxInsufficientAuthInfoException extends Exception {

    private static final long serialVersionUID = 1L;
    private List<AuthenticationMethod> authenticationMethods;

    public PxInsufficientAuthInfoException(List<AuthenticationMethod> authenticationMethods) {
        super("Insufficient information to authenticate");
        this.authenticationMethods = authenticationMethods;
    }

    public List<AuthenticationMethod> getAuthenticationMethods() {
        return authenticationMethods;
    }

}
