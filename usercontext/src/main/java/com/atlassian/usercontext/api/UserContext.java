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
     * @param contextRestriction the context restriction to resolve the account id for
     * @return account id resolved
     */
    AccountId resolveAccountId(String contextRestriction);

    Jwt getUserContextJwt();

    String getSignedJwt();

    /**
     * Implementations are compared by value. Keep hashCode consistent with equals.
     */
    boolean equals(Object o);
    int hashCode();
}
