/*
 * Parses the custom JSON claims of a user context token into typed, immutable fields, all in one
 * pass during construction. Each claim goes through a helper that treats a missing key and a JSON
 * null alike, yielding an empty Optional, an empty list or the unidentified account id. A present
 * value of the wrong type still throws from the javax.json getters. The hash is computed once in
 * the constructor, and equality compares through the interface getters, so any UserContextClaims
 * implementation with the same values can match.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.JwtClaims;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.Impersonation;
import com.atlassian.usercontext.api.UserContextClaims;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class UserContextClaimsImpl implements UserContextClaims {

    private final AccountId accountId;
    private final List<String> contextRestriction;
    private final Optional<Set<String>> scopes;
    private final Optional<String> sessionId;
    private final Optional<String> emailDomain;
    private final Optional<Boolean> isVerifiedEmail;
    private final List<Impersonation> impersonations;
    private final Optional<String> oauthClientId;
    private final Optional<Boolean> isFirstParty;
    private final Optional<String> requestPrincipal;
    private final Optional<Boolean> isOnBehalfOf;
    /**
     * Cached in the constructor; every field that feeds it is final, so the cached value stays
     * valid.
     */
    private int hash;

    /**
     * Throws NullPointerException if the claims carry no JSON object, and lets javax.json
     * exceptions from malformed claims escape, so construction either fills every field or fails.
     */
    UserContextClaimsImpl(final JwtClaims claims) {
        final JsonObject jsonObject = Objects.requireNonNull(claims.getJson());
        this.accountId = extractAccountIdOrThrow(jsonObject);
        this.contextRestriction = extractContextRestrictionSafely(jsonObject);
        this.scopes = extractScopesSafely(jsonObject);
        this.sessionId = extractStringValueSafely(UserContextRegisteredClaim.SESSION_ID_CLAIM, jsonObject);
        this.emailDomain = extractStringValueSafely(UserContextRegisteredClaim.EMAIL_DOMAIN_CLAIM, jsonObject);
        // Only the verified claim is read; isUnverifiedEmail is derived from this field instead of
        // from its own key.
        this.isVerifiedEmail = extractBooleanValueSafely(UserContextRegisteredClaim.VERIFIED_EMAIL_CLAIM, jsonObject);
        this.impersonations = extractImpersonationsSafely(jsonObject);
        this.oauthClientId = extractStringValueSafely(UserContextRegisteredClaim.OAUTH_CLIENT_ID_CLAIM, jsonObject);
        this.isFirstParty = extractBooleanValueSafely(UserContextRegisteredClaim.FIRST_PARTY_CLAIM, jsonObject);
        this.requestPrincipal = extractStringValueSafely(UserContextRegisteredClaim.REQUEST_PRINCIPAL_CLAIM, jsonObject);
        this.isOnBehalfOf = extractBooleanValueSafely(UserContextRegisteredClaim.ON_BEHALF_OF_CLAIM, jsonObject);
        this.hash = Objects.hash(
                accountId,
                contextRestriction,
                scopes,
                sessionId,
                emailDomain,
                isVerifiedEmail,
                impersonations,
                oauthClientId,
                isFirstParty,
                requestPrincipal,
                isOnBehalfOf
        );
    }

    @Override
    public AccountId getAccountId() {
        return accountId;
    }

    @Override
    public List<String> getContextRestriction() {
        return contextRestriction;
    }

    @Override
    public Optional<Set<String>> getScopes() {
        return scopes;
    }

    @Override
    public Optional<String> getSessionId() {
        return sessionId;
    }

    @Override
    public Optional<String> getEmailDomain() {
        return emailDomain;
    }

    @Override
    public Optional<Boolean> isUnverifiedEmail() {
        // Negates the verified claim: verified true gives Optional of false, and an absent claim
        // stays empty.
        return isVerifiedEmail.map(b -> !b);
    }

    @Override
    public Optional<Boolean> isVerifiedEmail() {
        return isVerifiedEmail;
    }

    @Override
    public List<Impersonation> getImpersonations() {
        return impersonations;
    }

    @Override
    public Optional<String> getOauthClientId() {
        return oauthClientId;
    }

    @Override
    public Optional<Boolean> isFirstParty() {
        return isFirstParty;
    }

    @Override
    public Optional<String> getRequestPrincipal() {
        return requestPrincipal;
    }

    @Override
    public Optional<Boolean> isOnBehalfOf() {
        return isOnBehalfOf;
    }

    /**
     * getString throws ClassCastException when the claim is present but is not a JSON string, for
     * example sessionId 42.
     */
    private static Optional<String> extractStringValueSafely(final UserContextRegisteredClaim claimKey, final JsonObject jsonObject) {
        //Retrieve the String value of the given claimKey safely
        if (doesNotExists(claimKey, jsonObject)) {
            return Optional.empty();
        }
        return Optional.of(jsonObject.getString(claimKey.key()));
    }

    private static Optional<Boolean> extractBooleanValueSafely(final UserContextRegisteredClaim claimKey, final JsonObject jsonObject) {
        if (doesNotExists(claimKey, jsonObject)) {
            return Optional.empty();
        }
        // getBoolean accepts only JSON true or false; a string such as "true" throws
        // ClassCastException.
        return Optional.of(jsonObject.getBoolean(claimKey.key()));
    }

    /**
     * A missing key and an explicit null both count as absent. containsKey must be checked first,
     * because isNull throws NullPointerException for a key that is not there.
     */
    private static boolean doesNotExists(final UserContextRegisteredClaim claimKey, final JsonObject jsonObject) {
        return !jsonObject.containsKey(claimKey.key()) || jsonObject.isNull(claimKey.key());
    }


    /**
     * Array elements that are not strings are kept as their JSON text instead of being rejected,
     * so ["a", 5, true] becomes a, 5, true. A non-array value throws ClassCastException from
     * getJsonArray.
     */
    private static List<String> extractContextRestrictionSafely(final JsonObject jsonObject) {
        if (doesNotExists(UserContextRegisteredClaim.IMPERSONATION_CONTEXT_RESTRICTION_CLAIM, jsonObject)) {
            return Collections.emptyList();
        }
        return jsonObject.getJsonArray(UserContextRegisteredClaim.IMPERSONATION_CONTEXT_RESTRICTION_CLAIM.key())
                .stream()
                .map(obj -> obj.getValueType() == JsonValue.ValueType.STRING ? ((JsonString) obj).getString() : obj.toString())
                .collect(Collectors.toList());
    }

    /**
     * Splits the scope string on single spaces into a set, so duplicates collapse: "read write
     * read" gives {read, write}. Two consecutive spaces produce an empty element.
     */
    private static Optional<Set<String>> extractScopesSafely(final JsonObject jsonObject) {
        if (doesNotExists(UserContextRegisteredClaim.SCOPE_CLAIM, jsonObject)) {
            return Optional.empty();
        }
        final String scopeString = jsonObject
                .getString(UserContextRegisteredClaim.SCOPE_CLAIM.key());
        return Optional.of(new HashSet<>(Arrays.asList(scopeString.split(" "))));
    }


    /**
     * An absent or null accountId yields AccountId.UNIDENTIFIED rather than an exception; a
     * non-string value still throws ClassCastException from getString.
     */
    private static AccountId extractAccountIdOrThrow(final JsonObject jsonObject) {
        if (doesNotExists(UserContextRegisteredClaim.ACCOUNT_ID_CLAIM, jsonObject)) {
            return AccountId.UNIDENTIFIED;
        }
        return AccountId.of(jsonObject.getString(UserContextRegisteredClaim.ACCOUNT_ID_CLAIM.key()));
    }

    /**
     * Each element must be an object with string iid, accountId and contextRestriction; the first
     * bad element makes ImpersonationImpl.fromJsonValue throw, which fails the whole constructor.
     */
    private static List<Impersonation> extractImpersonationsSafely(final JsonObject jsonObject) {
        if (doesNotExists(UserContextRegisteredClaim.IMPERSONATION_CLAIM, jsonObject)) {
            return Collections.emptyList();
        }
        return jsonObject.getJsonArray(UserContextRegisteredClaim.IMPERSONATION_CLAIM.key())
                .stream()
                .map(ImpersonationImpl::fromJsonValue)
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(final Object o) {
        // Accepts any UserContextClaims implementation and compares through getters rather than
        // fields; null fails the instanceof check.
        if (!(o instanceof UserContextClaims)) {
            return false;
        }

        final UserContextClaims cmp = (UserContextClaims) o;

        // Both email flags are compared, since the interface lets an implementation return them
        // independently of each other.
        return Objects.deepEquals(this.getAccountId(), cmp.getAccountId()) &&
                Objects.deepEquals(this.getContextRestriction(), cmp.getContextRestriction()) &&
                Objects.deepEquals(this.getScopes(), cmp.getScopes()) &&
                Objects.deepEquals(this.getSessionId(), cmp.getSessionId()) &&
                Objects.deepEquals(this.getEmailDomain(), cmp.getEmailDomain()) &&
                Objects.deepEquals(this.isUnverifiedEmail(), cmp.isUnverifiedEmail()) &&
                Objects.deepEquals(this.isVerifiedEmail(), cmp.isVerifiedEmail()) &&
                Objects.deepEquals(this.getImpersonations(), cmp.getImpersonations()) &&
                Objects.deepEquals(this.getOauthClientId(), cmp.getOauthClientId()) &&
                Objects.deepEquals(this.isFirstParty(), cmp.isFirstParty()) &&
                Objects.deepEquals(this.getRequestPrincipal(), cmp.getRequestPrincipal()) &&
                Objects.deepEquals(this.isOnBehalfOf(), cmp.isOnBehalfOf());
    }

    @Override
    public int hashCode() {
        // Returns the value cached at construction instead of rehashing eleven fields on each
        // call.
        return hash;
    }
}
