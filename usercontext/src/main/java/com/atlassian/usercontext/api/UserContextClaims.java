/*
 * Declares the read side of the claims carried in a user context token, using Optional for claims
 * that may be absent and lists for multi-valued ones. The nested enum names the JSON key each
 * claim is stored under.
 */
package com.atlassian.usercontext.api;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Claims about a user's context.
 */
public interface UserContextClaims {

    AccountId getAccountId();

    Optional<Set<String>> getScopes();

    Optional<String> getSessionId();

    /**
     * Returned as a list because the claim is written and read as a JSON array;
     * UserContextClaimsImpl gives an empty list when it is absent.
     */
    List<String> getContextRestriction();

    Optional<String> getEmailDomain();

    /**
     * @deprecated use verified email instead
     */
    @Deprecated
    Optional<Boolean> isUnverifiedEmail();

    Optional<Boolean> isVerifiedEmail();

    List<Impersonation> getImpersonations();

    Optional<String> getOauthClientId();

    Optional<Boolean> isFirstParty();

    Optional<String> getRequestPrincipal();

    Optional<Boolean> isOnBehalfOf();

    boolean equals(Object o);

    int hashCode();

    /**
     * Describes the claims contained within the {@link UserContextClaims} JWT with their key
     */
    enum UserContextRegisteredClaim {
        SCOPE_CLAIM("scope"),
        ACCOUNT_ID_CLAIM("accountId"),
        /**
         * The authenticator writes the authenticated account's restriction under this key as an
         * array, and UserContextClaimsImpl reads it back as a list of strings.
         */
        IMPERSONATION_CONTEXT_RESTRICTION_CLAIM("contextRestriction"),
        IMPERSONATION_CLAIM("impersonations"),
        EMAIL_DOMAIN_CLAIM("emailDomain"),
        /**
         * UserContextClaimsImpl never reads this key; it derives the unverified flag by negating
         * the verified claim.
         */
        UNVERIFIED_EMAIL_CLAIM("unverifiedEmail"),
        VERIFIED_EMAIL_CLAIM("verified"),
        SESSION_ID_CLAIM("sessionId"),
        OAUTH_CLIENT_ID_CLAIM("oauthClientId"),
        FIRST_PARTY_CLAIM("firstParty"),
        REQUEST_PRINCIPAL_CLAIM("requestPrincipal"),
        ON_BEHALF_OF_CLAIM("onBehalfOf");

        private final String key;

        UserContextRegisteredClaim(final String key) {
            this.key = key;
        }

        /**
         * @return the claim key
         */
        public String key() {
            return this.key;
        }
    }

}
