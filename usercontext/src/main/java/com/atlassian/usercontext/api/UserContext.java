package com.atlassian.usercontext.api;

import com.atlassian.asap.api.Jwt;

/**
 * Represents a user context JWT together with its signed form.
 */
public interface UserContext {

    UserContextClaims getUserContextClaims();

    /**
     * Resolves account id.
     *
     * @param userKey the user key used to resolve account id
     * @return account id resolved
     */
    AccountId resolveAccountId(String userKey);

    Jwt getUserContextJwt();

    String getSignedJwt();

    /**
     * Implementations are compared by value. Keep hashCode consistent with equals.
     */
    boolean equals(Object o);
    int hashCode();
}
