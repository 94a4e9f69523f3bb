/*
 * Immutable impersonation entry parsed from one JSON object inside the impersonations claim.
 * fromJsonValue reads the id, account id and context restriction as required strings and the
 * expiry as optional epoch seconds. The package-visible key names are reused by
 * UserContextAuthenticatorImpl when it writes the same object, so writer and reader agree on keys.
 * Equality and hashing cover all four fields.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.Impersonation;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonValue;

public class ImpersonationImpl implements Impersonation {

    /**
     * Kept private because the authenticator writes no expiry; only the parser reads this key.
     */
    private static final String EXPIRY_FIELD = "exp";
    /**
     * Package-visible so UserContextAuthenticatorImpl builds impersonation objects with exactly
     * the keys this class parses.
     */
    static final String IMPERSONATION_ID_FIELD = "iid";
    static final String CONTEXT_RESTRICTION_FIELD = "contextRestriction";
    static final String ACCOUNT_ID_FIELD = "accountId";

    private final String impersonationId;
    private final AccountId accountId;
    private final String contextRestriction;
    /**
     * Null when the JSON entry had no exp field.
     */
    private final Instant expiry;

    /**
     * Id, account and restriction are mandatory and throw NullPointerException if null; only
     * expiry may be null.
     */
    private ImpersonationImpl(final String impersonationId,
                              final AccountId accountId,
                              final String contextRestriction,
                              @Nullable final Instant expiry) {
        this.impersonationId = Objects.requireNonNull(impersonationId);
        this.accountId = Objects.requireNonNull(accountId);
        this.contextRestriction = Objects.requireNonNull(contextRestriction);
        this.expiry = expiry;
    }

    /**
     * Rejects arrays, strings and other non-object values with IllegalArgumentException before
     * casting. Under the javax.json API, getString throws NullPointerException for a missing key
     * and ClassCastException for a non-string value, so one malformed entry aborts parsing of the
     * whole claims set.
     */
    static ImpersonationImpl fromJsonValue(final JsonValue jsonValue) {
        if (jsonValue.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException("JsonValue must be an object");

        }
        final JsonObject jsonObject = (JsonObject) jsonValue;
        // getJsonNumber returns null when exp is absent, but a JSON null or a non-number value
        // throws ClassCastException instead.
        final JsonNumber expiry = jsonObject.getJsonNumber(EXPIRY_FIELD);
        // The expiry is read as whole seconds since the epoch; longValue truncates any fraction,
        // so exp 1.9 becomes second 1.
        return new ImpersonationImpl(
                jsonObject.getString(IMPERSONATION_ID_FIELD),
                AccountId.of(jsonObject.getString(ACCOUNT_ID_FIELD)),
                jsonObject.getString(CONTEXT_RESTRICTION_FIELD),
                expiry != null ? Instant.ofEpochSecond(expiry.longValue()) : null
        );
    }

    @Override
    public String getImpersonationId() {
        return impersonationId;
    }

    @Override
    public AccountId getAccountId() {
        return accountId;
    }

    @Override
    public String getContextRestriction() {
        return contextRestriction;
    }

    @Override
    public Optional<Instant> getExpiry() {
        return Optional.ofNullable(expiry);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ImpersonationImpl that = (ImpersonationImpl) o;
        // Compares the same four fields that hashCode hashes, so equal objects get equal hashes;
        // the exact class check means a subclass instance never equals this one.
        return Objects.equals(this.expiry, that.expiry)
                && Objects.equals(this.impersonationId, that.impersonationId)
                && Objects.equals(this.accountId, that.accountId)
                && Objects.equals(this.contextRestriction, that.contextRestriction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(impersonationId, accountId, contextRestriction, expiry);
    }

    @Override
    public String toString() {
        return "Impersonation{"
                + "impersonationId='" + impersonationId + '\''
                + ", accountId=" + accountId
                + ", contextRestriction='" + contextRestriction + '\''
                + ", expiry=" + expiry
                + '}';
    }
}
