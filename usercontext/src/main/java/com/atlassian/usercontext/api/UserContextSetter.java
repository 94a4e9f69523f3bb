package com.atlassian.usercontext.api;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Write side of the per-execution user context, which is read back through UserContextProvider.
 * Only setUserContext skips validation, so callers pass it a context that is already validated, or
 * null to clear it.
 */
public interface UserContextSetter {
    /**
     * Short-circuit the validation and apply the {@link UserContext} from the request headers.
     *
     * @param userContext a previously known valid UserContext otherwise null
     */
    void setUserContext(@Nullable final UserContext userContext);

    /**
     * Take a UserContext JWT from request headers validate it and apply it to the current execution context.
     *
     * By accepting the optional it forces you to deal with the case of an unknown or
     * invalid user context.
     *
     * @param userContextToken value of {@link UserContextTokenValidator#INSTANCE_HEADER} header
     * @return empty if the userContextToken is invalid or cannot be authenticated otherwise the validated {@link UserContext}
     */
    Optional<UserContext> setUserContextFromJwt(@Nullable final String userContextToken);

    /**
     * Authenticate the caller and set the context for the current thread.
     *
     * @param request the authentication request
     * @return empty if authentication is not possible otherwise the validated {@link UserContext}
     */
    Optional<UserContext> authenticateAndSetUserContext(AuthenticationRequest request);
}
