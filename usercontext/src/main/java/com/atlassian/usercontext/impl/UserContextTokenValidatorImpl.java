/*
 * Checks signed user context tokens and turns valid ones into UserContext objects. A JWT validator
 * is bound to a fixed audience and the caller's public key provider. validate first verifies the
 * token through that validator and then checks its issuer against an allow set. Every failure is
 * logged and returned as an empty Optional rather than thrown, except a null input.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.atlassian.asap.core.keys.KeyProvider;
import com.atlassian.asap.core.server.AuthenticationContext;
import com.atlassian.asap.core.validator.JwtValidator;
import com.atlassian.asap.core.validator.JwtValidatorImpl;
import com.atlassian.usercontext.api.UserContext;
import com.atlassian.usercontext.api.UserContextTokenValidator;
import com.google.common.collect.ImmutableSet;

import java.security.PublicKey;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates user context tokens against the passed in public keys and constructs the user context.
 */
public class UserContextTokenValidatorImpl implements UserContextTokenValidator {

    private static final Logger LOG = LoggerFactory.getLogger(UserContextTokenValidatorImpl.class);

    /**
     * This issuer is accepted by every instance, because both factories add it to the allow set.
     */
    private static final Set<String> DEFAULT_USER_CONTEXT_ISSUERS = ImmutableSet.of("micros/edge-authenticator");
    /**
     * The audience every accepted token must carry, passed to the underlying validator.
     */
    static final String USER_CONTEXT_AUDIENCE = "atlassian-internal";

    private final JwtValidator jwtValidator;
    private final Set<String> authorizedIssuers;

    private UserContextTokenValidatorImpl(final JwtValidator tokenValidator, Set<String> authorizedIssuers) {
        this.jwtValidator = Objects.requireNonNull(tokenValidator);
        // Not null-checked here; both factories pass a freshly built immutable set.
        this.authorizedIssuers = authorizedIssuers;
    }

    public static UserContextTokenValidatorImpl create(final KeyProvider<PublicKey> publicKeyProvider) {
        return create(publicKeyProvider, DEFAULT_USER_CONTEXT_ISSUERS);
    }

    /**
     * Additional issuers are merged with the default one, and duplicates collapse into a single
     * entry. ImmutableSet rejects null elements with a NullPointerException.
     */
    public static UserContextTokenValidatorImpl create(final KeyProvider<PublicKey> publicKeyProvider, Set<String> additionalAuthorizedIssuers) {
        final JwtValidator jwtValidator = JwtValidatorImpl.createDefault(new AuthenticationContext(USER_CONTEXT_AUDIENCE, publicKeyProvider));
        return new UserContextTokenValidatorImpl(jwtValidator, ImmutableSet.<String> builder()
            .addAll(DEFAULT_USER_CONTEXT_ISSUERS)
            .addAll(additionalAuthorizedIssuers)
            .build());
    }

    @Override
    public Optional<UserContext> validate(final String signedJwt) {
        // A null input throws here, before the try, so it is not turned into an empty result.
        Objects.requireNonNull(signedJwt);
        try {
            final Jwt userContextJwt = jwtValidator.readAndValidate(signedJwt);
            final String userContextIssuer = userContextJwt.getClaims().getIssuer();
            // The issuer is checked only after the signature and standard claims have passed
            // validation.
            if (!authorizedIssuers.contains(userContextIssuer)) {
                LOG.warn("Unauthorized user context issuer: {}", userContextIssuer);
                return Optional.empty();
            }
            return Optional.of(new UserContextImpl(userContextJwt, signedJwt));
        } catch (InvalidTokenException | CannotRetrieveKeyException | RuntimeException ex) {
            LOG.warn("Unable to validate user context token due to: {}", ex.getMessage(), ex);
            return Optional.empty();
        }
    }
}
