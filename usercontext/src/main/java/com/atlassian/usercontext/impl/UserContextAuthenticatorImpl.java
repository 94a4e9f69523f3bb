/*
 * Mints signed user context tokens. authenticate puts the request's account id, optional
 * restriction and optional impersonation into custom JSON claims. It then wraps them in a JWT with
 * this instance's key id, its issuer, the audience the validator expects and an expiry relative to
 * now, and signs it with the private key looked up by that key id. Instances come from
 * createDefault, which reads settings from environment variables, or from create, which takes them
 * directly; both use a Nimbus-based serializer.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.annotations.VisibleForTesting;
import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.JwtBuilder;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.core.exception.InvalidHeaderException;
import com.atlassian.asap.core.exception.UnsupportedAlgorithmException;
import com.atlassian.asap.core.keys.DataUriKeyReader;
import com.atlassian.asap.core.keys.KeyProvider;
import com.atlassian.asap.core.keys.privatekey.DataUriKeyProvider;
import com.atlassian.asap.core.serializer.JwtSerializer;
import com.atlassian.asap.core.validator.ValidatedKeyId;
import com.atlassian.asap.nimbus.serializer.NimbusJwtSerializer;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;
import com.atlassian.usercontext.api.UserContextAuthenticator;
import com.atlassian.usercontext.api.UserContextClaims;

import java.net.URI;
import java.security.PrivateKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

public class UserContextAuthenticatorImpl implements UserContextAuthenticator {
    /**
     * Token lifetime used by createDefault: ten minutes after the moment of issue.
     */
    public static final Duration DEFAULT_EXPIRY = Duration.ofMinutes(10);
    private final JwtSerializer jwtSerializer;
    private final KeyProvider<PrivateKey> privateKeyProvider;
    private final String issuer;
    private final ValidatedKeyId keyId;
    private final Duration expiry;

    /**
     * Takes the serializer directly so tests can pass their own; no argument is null-checked here.
     */
    @VisibleForTesting
        /*package*/ UserContextAuthenticatorImpl(
            final JwtSerializer jwtSerializer,
            final KeyProvider<PrivateKey> privateKeyProvider,
            final String issuer,
            final ValidatedKeyId keyId,
            final Duration expiry) {
        this.jwtSerializer = jwtSerializer;
        this.privateKeyProvider = privateKeyProvider;
        this.issuer = issuer;
        this.keyId = keyId;
        this.expiry = expiry;
    }

    /**
     * Reads ASAP_PRIVATE_KEY as a data URI, plus ASAP_ISSUER and ASAP_KEY_ID, from the
     * environment. A missing private key variable makes URI.create throw NullPointerException, and
     * a key id that fails validation is rethrown as IllegalStateException.
     */
    public static UserContextAuthenticatorImpl createDefault() {
        final URI privateKeyDataUri = URI.create(System.getenv("ASAP_PRIVATE_KEY"));
        final String issuer = System.getenv("ASAP_ISSUER");
        ValidatedKeyId keyId;
        try {
            keyId = ValidatedKeyId.validate(System.getenv("ASAP_KEY_ID"));
        } catch (InvalidHeaderException e) {
            throw new IllegalStateException(e);
        }
        final DataUriKeyProvider privateKeyProvider = new DataUriKeyProvider(privateKeyDataUri, new DataUriKeyReader());
        return create(privateKeyProvider, issuer, keyId, DEFAULT_EXPIRY);
    }

    public static UserContextAuthenticatorImpl create(
            final KeyProvider<PrivateKey> privateKeyProvider,
            final String issuer,
            final ValidatedKeyId keyId,
            final Duration expiry) {
        final JwtSerializer jwtSerializer = new NimbusJwtSerializer();
        return new UserContextAuthenticatorImpl(jwtSerializer, privateKeyProvider, issuer, keyId, expiry);
    }

    @Override
    public Optional<UserContext> authenticate(final AuthenticationRequest authenticationRequest) {
        // The account id is always written, because the request cannot be built without one.
        final JsonObjectBuilder claimsBuilder = Json.createObjectBuilder()
                .add(UserContextClaims.UserContextRegisteredClaim.ACCOUNT_ID_CLAIM.key(), authenticationRequest.getAuthenticatedAccountId().value());

        // The authenticated restriction is stored as a one-element JSON array to match
        // UserContextClaimsImpl reading that claim as a list; restrictedTo of x yields
        // contextRestriction [x].
        if (authenticationRequest.getAuthenticatedContextRestriction().isPresent()) {
            claimsBuilder.add(UserContextClaims.UserContextRegisteredClaim.IMPERSONATION_CONTEXT_RESTRICTION_CLAIM.key(),
                    Json.createArrayBuilder().add(authenticationRequest.getAuthenticatedContextRestriction().get()).build());
        }
        // The builder sets account and restriction together, so both checks agree. Each token gets
        // a fresh random impersonation id and no exp, so ImpersonationImpl parses it with an empty
        // expiry.
        if (authenticationRequest.getImpersonatedAccountId().isPresent() && authenticationRequest.getImpersonatedContextRestriction().isPresent()) {
            claimsBuilder.add(UserContextClaims.UserContextRegisteredClaim.IMPERSONATION_CLAIM.key(),
                    Json.createArrayBuilder().add(Json.createObjectBuilder()
                            .add(ImpersonationImpl.IMPERSONATION_ID_FIELD, UUID.randomUUID().toString())
                            .add(ImpersonationImpl.ACCOUNT_ID_FIELD, authenticationRequest.getImpersonatedAccountId().get().value())
                            .add(ImpersonationImpl.CONTEXT_RESTRICTION_FIELD, authenticationRequest.getImpersonatedContextRestriction().get())
                            .build())
                            .build());
        }


        // The expiry is taken from the clock at call time: with DEFAULT_EXPIRY, a token built at
        // 12:00:00 expires at 12:10:00.
        final Jwt jwt = JwtBuilder.newJwt()
                .keyId(keyId.getKeyId())
                .issuer(this.issuer)
                .audience(UserContextTokenValidatorImpl.USER_CONTEXT_AUDIENCE)
                .expirationTime(Instant.now().plus(expiry))
                .customClaims(claimsBuilder.build())
                .build();

        // Key lookup and signing run only after the JWT is built. If the key cannot be retrieved
        // or its algorithm is unsupported, the exception is swallowed and empty is returned; any
        // other runtime exception still propagates.
        try {
            final PrivateKey privateKey = privateKeyProvider.getKey(keyId);
            final String serializeJwt = jwtSerializer.serialize(jwt, privateKey);
            // The unsigned Jwt and its serialized, signed form are kept together in the result.
            return Optional.of(new UserContextImpl(jwt, serializeJwt));
        } catch (CannotRetrieveKeyException | UnsupportedAlgorithmException e) {
            return Optional.empty();
        }
    }
}
