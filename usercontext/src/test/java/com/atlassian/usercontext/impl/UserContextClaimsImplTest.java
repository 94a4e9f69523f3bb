/*
 * Checks how claims in a signed, validated token become UserContextClaims values. Each claim maps
 * to a getter, and missing or JSON-null claims give empty values or AccountId.UNIDENTIFIED. A
 * claim of the wrong JSON type makes validation give empty instead of a context.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.Impersonation;
import com.atlassian.usercontext.api.UserContextClaims;

import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;

import static com.atlassian.usercontext.impl.TestTokens.sign;
import static com.atlassian.usercontext.impl.TestTokens.validator;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UserContextClaimsImplTest {

    private static UserContextClaims claimsOf(final JsonObject claims) throws Exception {
        // Goes through sign and then validate, so the claims are read from the parsed token
        // payload and not from the object passed in.
        return validator().validate(sign(claims)).orElseThrow().getUserContextClaims();
    }

    @Test
    void claimsAreReadFromTheToken() throws Exception {
        final UserContextClaims claims = claimsOf(Json.createObjectBuilder()
                .add("accountId", "user-1")
                .add("scope", "read write read")
                .add("sessionId", "session-1")
                .add("emailDomain", "example.com")
                .add("verified", true)
                .add("impersonations", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder().add("iid", "i-1").add("accountId", "user-2")
                                .add("contextRestriction", "site-b").add("exp", 1700000000))
                        .add(Json.createObjectBuilder().add("iid", "i-2").add("accountId", "user-3")
                                .add("contextRestriction", "site-c")))
                .add("oauthClientId", "client-1")
                .add("firstParty", true)
                .add("requestPrincipal", "principal-1")
                .add("onBehalfOf", false)
                .add("contextRestriction", Json.createArrayBuilder().add("site-a").add("site-b"))
                .build());

        assertEquals(AccountId.of("user-1"), claims.getAccountId());
        // The scope string "read write read" is split on spaces into a set, so the duplicate read
        // is dropped.
        assertEquals(Optional.of(Set.of("read", "write")), claims.getScopes());
        assertEquals(Optional.of("session-1"), claims.getSessionId());
        assertEquals(Optional.of("example.com"), claims.getEmailDomain());
        // The single claim verified: true gives isVerifiedEmail true and isUnverifiedEmail false,
        // so both getters read that one claim; with it absent, both are empty.
        assertEquals(Optional.of(true), claims.isVerifiedEmail());
        assertEquals(Optional.of(false), claims.isUnverifiedEmail());
        assertEquals(Optional.of("client-1"), claims.getOauthClientId());
        assertEquals(Optional.of(true), claims.isFirstParty());
        assertEquals(Optional.of("principal-1"), claims.getRequestPrincipal());
        assertEquals(Optional.of(false), claims.isOnBehalfOf());
        assertEquals(List.of("site-a", "site-b"), claims.getContextRestriction());

        final List<Impersonation> impersonations = claims.getImpersonations();
        assertEquals(2, impersonations.size());
        assertEquals("i-1", impersonations.get(0).getImpersonationId());
        assertEquals(AccountId.of("user-2"), impersonations.get(0).getAccountId());
        assertEquals("site-b", impersonations.get(0).getContextRestriction());
        // The first impersonation's exp of 1700000000 becomes Instant.ofEpochSecond(1700000000);
        // the second has no exp and gives empty.
        assertEquals(Optional.of(Instant.ofEpochSecond(1700000000)), impersonations.get(0).getExpiry());
        assertEquals(Optional.empty(), impersonations.get(1).getExpiry());
    }

    @Test
    void absentClaimsGiveEmptyValues() throws Exception {
        // An explicit JSON null for sessionId is read the same as a missing claim.
        final UserContextClaims claims = claimsOf(Json.createObjectBuilder().add("sessionId", JsonObject.NULL).build());

        // A missing accountId falls back to UNIDENTIFIED, since getAccountId returns no Optional.
        assertEquals(AccountId.UNIDENTIFIED, claims.getAccountId());
        assertEquals(Optional.empty(), claims.getScopes());
        assertEquals(Optional.empty(), claims.getSessionId());
        assertEquals(Optional.empty(), claims.isVerifiedEmail());
        assertEquals(Optional.empty(), claims.isUnverifiedEmail());
        // List-valued getters give empty lists, not empty Optionals.
        assertEquals(List.of(), claims.getImpersonations());
        assertEquals(List.of(), claims.getContextRestriction());
    }

    @Test
    void claimOfTheWrongTypeMakesTheTokenInvalid() throws Exception {
        // Each object puts a value of the wrong JSON kind where the reader expects another: a
        // number for accountId, a string for verified, a bare string where the contextRestriction
        // array belongs, and a string instead of an object inside impersonations.
        for (JsonObject claims : List.of(
                Json.createObjectBuilder().add("accountId", 5).build(),
                Json.createObjectBuilder().add("verified", "yes").build(),
                Json.createObjectBuilder().add("contextRestriction", "site-a").build(),
                Json.createObjectBuilder().add("impersonations", Json.createArrayBuilder().add("user-2")).build())) {
            // Validate itself gives empty for such a token, so the type mismatch is found while
            // the context is built and not later in a getter; the message names the case that
            // failed.
            assertEquals(Optional.empty(), validator().validate(sign(claims)), claims.toString());
        }
    }
}
