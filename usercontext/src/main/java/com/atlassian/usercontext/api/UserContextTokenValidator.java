package com.atlassian.usercontext.api;

import java.util.Optional;

/**
 * Represents an entity that validates JWT tokens in the User Context format.
 */
public interface UserContextTokenValidator {

    /**
     * An empty result means the token did not validate as a user context.
     */
    Optional<UserContext> validate(final String tokenValue);
}
