/*
 * Holds the inputs for minting a user context: why it is requested, which account authenticates,
 * an optional context restriction for that account, and an optional impersonated account with its
 * own restriction. Callers start with builderFor, chain the Builder setters, then call build.
 * Build copies the builder's fields into an immutable instance, and the getters wrap the nullable
 * fields in Optional.
 */
package com.atlassian.usercontext.api;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

public class AuthenticationRequest {

    private final Reason reason;

    private final AccountId authenticatedAccountId;
    @Nullable
    private final String authenticatedContextRestriction;
    @Nullable
    private final AccountId impersonatedAccountId;
    @Nullable
    private final String impersonatedContextRestriction;

    /**
     * Fails with NullPointerException if the reason was null or authenticatingAs was never called;
     * the remaining fields may stay null.
     */
    private AuthenticationRequest(final Builder builder) {
        this.reason = Objects.requireNonNull(builder.reason);
        this.authenticatedAccountId = Objects.requireNonNull(builder.authenticatedAccountId);
        this.authenticatedContextRestriction = builder.authenticatedContextRestriction;
        this.impersonatedAccountId = builder.impersonatedAccountId;
        this.impersonatedContextRestriction = builder.impersonatedContextRestriction;
    }

    public Reason getReason() {
        return reason;
    }

    public AccountId getAuthenticatedAccountId() {
        return authenticatedAccountId;
    }

    public Optional<String> getAuthenticatedContextRestriction() {
        return Optional.ofNullable(authenticatedContextRestriction);
    }

    public Optional<AccountId> getImpersonatedAccountId() {
        return Optional.ofNullable(impersonatedAccountId);
    }

    public Optional<String> getImpersonatedContextRestriction() {
        return Optional.ofNullable(impersonatedContextRestriction);
    }

    public static Builder builderFor(final Reason reason) {
        return new Builder(reason);
    }

    /**
     * Mutable collector of request fields; each setter rejects null arguments at once and returns
     * the same builder for chaining.
     */
    public static class Builder {

        private final Reason reason;
        private AccountId authenticatedAccountId;
        private String authenticatedContextRestriction;
        private AccountId impersonatedAccountId;
        private String impersonatedContextRestriction;

        /**
         * The reason is not checked here, so a null reason surfaces only when build runs.
         */
        private Builder(final Reason reason) {
            this.reason = reason;
        }

        /**
         * Each call creates a new request from the builder's current state, so later setter calls
         * do not change requests already built.
         */
        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }

        public Builder authenticatingAs(final AccountId accountId) {
            Objects.requireNonNull(accountId);
            this.authenticatedAccountId = accountId;
            return this;
        }

        public Builder restrictedTo(final String contextRestriction) {
            Objects.requireNonNull(contextRestriction);
            this.authenticatedContextRestriction = contextRestriction;
            return this;
        }

        /**
         * The impersonated account and its restriction are set together, so a built request has
         * either both or neither.
         */
        public Builder impersonatingAs(final AccountId accountId, final String contextRestriction) {
            Objects.requireNonNull(accountId);
            Objects.requireNonNull(contextRestriction);
            this.impersonatedAccountId = accountId;
            this.impersonatedContextRestriction = contextRestriction;
            return this;
        }
    }


    public enum Reason {
        ASYNC_PROCESSING,
        NOTIFICATIONS,
        CONNECT_AP_REQUEST,
        CONNECT_JWT,
        CONNECT_RFC7523,
        APPLINKS_3LO,
        APPLINKS_2LO,
        @Deprecated
        JIRA_SESSION_NON_EDGE,
        @Deprecated
        JIRA_UNKNOWN,
        CUSTOMER_ACCOUNT_SESSION
    }
}
