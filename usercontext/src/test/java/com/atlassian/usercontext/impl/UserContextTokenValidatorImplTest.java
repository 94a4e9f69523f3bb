/*
 * Tests that the token validator turns a signed JWT into a user context. It must return empty for
 * tampered, foreign-signed, wrong-audience, expired and malformed tokens, and for issuers it was
 * not given. Tokens come from TestTokens.sign, either with its defaults or with an explicit
 * issuer, audience, expiry, claims and private key.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.UserContext;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;

import static com.atlassian.usercontext.impl.TestTokens.ISSUER;
import static com.atlassian.usercontext.impl.TestTokens.KEY_PAIR;
import static com.atlassian.usercontext.impl.TestTokens.sign;
import static com.atlassian.usercontext.impl.TestTokens.validator;
import static com.atlassian.usercontext.impl.UserContextTokenValidatorImpl.USER_CONTEXT_AUDIENCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserContextTokenValidatorImplTest {

    /**
     * Minimal claims holding only the account ID, used by every token in these tests.
     */
    private static final JsonObject CLAIMS = Json.createObjectBuilder().add("accountId", "user-1").build();

    @Test
    void validateGivesTheContextOfASignedToken() throws Exception {
        final String token = sign(CLAIMS);

        final UserContext context = validator().validate(token).orElseThrow();

        assertEquals(AccountId.of("user-1"), context.getUserContextClaims().getAccountId());
        // The context keeps the exact token string it was validated from.
        assertEquals(token, context.getSignedJwt());
    }

    @Test
    void validateGivesEmptyForRejectedTokens() throws Exception {
        final Instant later = Instant.now().plusSeconds(300);
        // The token is split into header, payload and signature. The payload is decoded, its
        // account is swapped from user-1 to user-9, and it is re-encoded URL-safe without padding,
        // while the old signature is kept so it no longer matches the payload.
        final String[] parts = sign(CLAIMS).split("\\.");
        final String tampered = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                        .replace("user-1", "user-9").getBytes(StandardCharsets.UTF_8)) + "." + parts[2];

        assertEquals(Optional.empty(), validator().validate(tampered));
        // This token is signed by a freshly generated key pair instead of the shared one.
        assertEquals(Optional.empty(), validator().validate(
                sign(ISSUER, USER_CONTEXT_AUDIENCE, later, CLAIMS, TestTokens.rsaKeyPair().getPrivate())));
        // Only the audience differs from USER_CONTEXT_AUDIENCE.
        assertEquals(Optional.empty(), validator().validate(sign(ISSUER, "other-audience", later, CLAIMS, KEY_PAIR.getPrivate())));
        // The expiry is sixty seconds in the past.
        assertEquals(Optional.empty(), validator().validate(
                sign(ISSUER, USER_CONTEXT_AUDIENCE, Instant.now().minusSeconds(60), CLAIMS, KEY_PAIR.getPrivate())));
        // This string is not a well-formed token.
        assertEquals(Optional.empty(), validator().validate("not.a-token"));
    }

    @Test
    void validateAcceptsOnlyAuthorisedIssuers() throws Exception {
        // The default validator rejects the other/issuer token. A validator created with that
        // issuer and the shared public key accepts it, and the test also expects it to accept a
        // token signed with sign's defaults.
        final String token = sign("other/issuer", USER_CONTEXT_AUDIENCE, Instant.now().plusSeconds(300), CLAIMS, KEY_PAIR.getPrivate());

        final UserContextTokenValidatorImpl withOtherIssuer =
                UserContextTokenValidatorImpl.create(keyId -> KEY_PAIR.getPublic(), Set.of("other/issuer"));

        assertEquals(Optional.empty(), validator().validate(token));
        assertTrue(withOtherIssuer.validate(token).isPresent());
        assertTrue(withOtherIssuer.validate(sign(CLAIMS)).isPresent());
    }
}
