/*
 * Shares one RSA key pair between a token signer and a validator. Tests can then issue tokens with
 * a chosen issuer, audience, expiry, claims and key, and see how the user-context code reads them.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.JwtBuilder;
import com.atlassian.asap.core.keys.KeyProvider;
import com.atlassian.asap.core.validator.ValidatedKeyId;
import com.atlassian.asap.nimbus.serializer.NimbusJwtSerializer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.Duration;
import java.time.Instant;

import javax.json.JsonObject;

/**
 * Keys and signed tokens for the tests.
 */
final class TestTokens {

    static final String ISSUER = "micros/edge-authenticator";
    static final String KEY_ID = "test/key-1";
    /**
     * Made once when the class loads; the short sign overload and validator() both use it, so
     * tokens from the one verify with the other.
     */
    static final KeyPair KEY_PAIR = rsaKeyPair();

    private TestTokens() {
    }

    static KeyPair rsaKeyPair() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so a failure to make the pair
            // becomes IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    static UserContextAuthenticatorImpl authenticator(final KeyProvider<PrivateKey> privateKeyProvider) {
        try {
            // Wrapping the checked exception from ValidatedKeyId.validate or create lets tests
            // call this without a throws clause.
            return UserContextAuthenticatorImpl.create(privateKeyProvider, ISSUER, ValidatedKeyId.validate(KEY_ID), Duration.ofMinutes(10));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static UserContextTokenValidatorImpl validator() {
        // The lookup ignores the key id it is asked for and gives KEY_PAIR's public key, so only
        // tokens signed with KEY_PAIR's private key verify.
        return UserContextTokenValidatorImpl.create(keyId -> KEY_PAIR.getPublic());
    }

    static String sign(final JsonObject claims) throws Exception {
        // Fixes every field but the claims to what the validator accepts: ISSUER, the validator's
        // USER_CONTEXT_AUDIENCE, an expiry five minutes ahead and KEY_PAIR's private key.
        return sign(ISSUER, UserContextTokenValidatorImpl.USER_CONTEXT_AUDIENCE, Instant.now().plus(Duration.ofMinutes(5)), claims, KEY_PAIR.getPrivate());
    }

    static String sign(final String issuer, final String audience, final Instant expiry, final JsonObject claims, final PrivateKey key) throws Exception {
        return new NimbusJwtSerializer().serialize(JwtBuilder.newJwt()
                .keyId(KEY_ID)
                .issuer(issuer)
                .audience(audience)
                .expirationTime(expiry)
                .customClaims(claims)
                .build(), key);
    }
}
