/*
 * Holds an impersonation record read from a JSON object: an impersonation id, the impersonated
 * account id, a context restriction string and an optional expiry. fromJsonValue reads each field
 * by its key and passes it to the private constructor, which rejects null for every field except
 * expiry. Equality and hashing use all four fields.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AccountId;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class Impersonation {

    /**
     * Keys looked up in the JSON object by fromJsonValue.
     */
    private static final String IMPERSONATION_ID_FIELD = "iid";
    private static final String ACCOUNT_ID_FIELD = "accountId";
    private static final String CONTEXT_RESTRICTION_FIELD = "contextRestriction";
    private static final String EXPIRY_FIELD = "exp";

    private final String impersonationId;
    private final AccountId accountId;
    private final String contextRestriction;

    /**
     * Null when the JSON object had no "exp" entry; getExpiry wraps it in an Optional.
     */
    private final Instant expiry;

    private Impersonation(String impersonationId, AccountId accountId, String contextRestriction, @Nullable Instant expiry) {
        this.impersonationId = Objects.requireNonNull(impersonationId);
        this.accountId = Objects.requireNonNull(accountId);
        this.contextRestriction = Objects.requireNonNull(contextRestriction);
        this.expiry = expiry;
    }

    /**
     * Non-object input throws IllegalArgumentException; with javax.json, a missing string key
     * makes getString throw NullPointerException, and a value of the wrong type throws
     * ClassCastException.
     */
    static Impersonation fromJsonValue(JsonValue jsonValue) {
        if (jsonValue.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException("JsonValue must be an object");
        } else {
            JsonObject jsonObject = (JsonObject) jsonValue;
            // getJsonNumber returns null for a missing key, so an absent expiry is allowed while
            // the other three fields are required.
            JsonNumber expiry = jsonObject.getJsonNumber(EXPIRY_FIELD);
            // The expiry is read as whole epoch seconds; longValue drops any fraction, so 12.9
            // becomes 12 seconds.
            return new Impersonation(jsonObject.getString(IMPERSONATION_ID_FIELD),
                    new AccountId(jsonObject.getString(ACCOUNT_ID_FIELD)),
                    jsonObject.getString(CONTEXT_RESTRICTION_FIELD),
                    expiry == null ? null : Instant.ofEpochSecond(expiry.longValue()));
        }
    }

    public String getImpersonationId() {
        return impersonationId;
    }

    public AccountId getAccountId() {
        return accountId;
    }

    public String getContextRestriction() {
        return this.contextRestriction;
    }

    public Optional<Instant> getExpiry() {
        return Optional.ofNullable(this.expiry);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Impersonation that = (Impersonation) o;
            // Objects.equals treats two null expiries as equal.
            return Objects.equals(this.expiry, that.expiry)
                    && Objects.equals(this.impersonationId, that.impersonationId)
                    && Objects.equals(this.accountId, that.accountId)
                    && Objects.equals(this.contextRestriction, that.contextRestriction);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(impersonationId, accountId, contextRestriction, expiry);
    }

    @Override
    public String toString() {
        // The id and context restriction are shown in quotes; a missing expiry prints as null.
        return "Impersonation{" +
                "impersonationId='" + this.impersonationId + '\'' +
                ", accountId=" + this.accountId +
                ", contextRestriction='" + this.contextRestriction + '\'' +
                ", expiry=" + this.expiry +
                '}';
    }
}
