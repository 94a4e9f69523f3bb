package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;
import com.atlassian.usercontext.api.UserContextAuthenticator;
import com.atlassian.usercontext.api.UserContextProvider;
import com.atlassian.usercontext.api.UserContextSetter;
import com.atlassian.usercontext.api.UserContextTokenValidator;
import com.atlassian.workcontext.api.WorkContextLocal;
import com.atlassian.workcontext.exception.WorkContextException;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserContextProviderImpl
        implements UserContextProvider<UserContext>, UserContextSetter {
    private static final Logger log = LoggerFactory.getLogger(UserContextProviderImpl.class);

    private final UserContextTokenValidator validator;
    private final UserContextAuthenticator authenticator;

    /**
     * Each work context starts as Optional.empty, so getUserContext returns empty rather than null
     * before any setter runs.
     */
    private final WorkContextLocal<Optional<UserContext>> userContextWorkContextLocal =
            new WorkContextLocal<>(Optional::empty);

    public UserContextProviderImpl(
            final UserContextTokenValidator validator, final UserContextAuthenticator authenticator) {
        this.validator = Objects.requireNonNull(validator);
        this.authenticator = Objects.requireNonNull(authenticator);
    }

    @Override
    public Optional<UserContext> getUserContext() {
        try {
            return userContextWorkContextLocal.get();
        } catch (WorkContextException ex) {
            // This should never happen since we only create a WorkContextLocal of Optional the constructor can never
            // fail
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Short-circuit the validation and apply the {@link UserContext} from the request headers.
     * @param userContext a previously known valid UserContext
     */
    @Override
    public void setUserContext(@Nullable final UserContext userContext) {
        // Null is stored as empty, which keeps getUserContext's Optional contract.
        userContextWorkContextLocal.set(Optional.ofNullable(userContext));
    }

    /**
     * Take a UserContext JWT from request headers validate it and apply it to the current execution context.
     *
     * By accepting the optional it forces you to deal with the case of an unknown or
     * invalid user context.
     *
     * @param userContextToken value of {@link UserContextTokenValidator#INSTANCE_HEADER} header
     * @return empty if the userContextToken is invalid or cannot be authenticated otherwise the validated {@link UserContext}
     */
    @Override
    public Optional<UserContext> setUserContextFromJwt(@Nullable final String userContextToken) {
        // A null or empty token clears any earlier context, so an earlier identity does not carry
        // over.
        if (StringUtils.isEmpty(userContextToken)) {
            userContextWorkContextLocal.set(Optional.empty());
            return Optional.empty();
        }

        final Optional<UserContext> userContext = validator.validate(userContextToken);
        if (!userContext.isPresent()) {
            log.error("Attempt to set invalid user context token");
        }
        // An invalid token also clears the context, the same as an empty one.
        setUserContext(userContext.orElse(null));
        return userContext;
    }

    @Override
    public Optional<UserContext> authenticateAndSetUserContext(
            final AuthenticationRequest request) {
        Objects.requireNonNull(request);
        final Optional<UserContext> result = authenticator.authenticate(request);
        // Unlike the JWT path, a failed authentication leaves any earlier context in place.
        result.ifPresent(this::setUserContext);
        return result;
    }
}
