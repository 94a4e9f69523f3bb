package com.atlassian.usercontext.api;

import com.atlassian.annotations.PublicApi;

import java.util.Optional;

/**
 * Callers must handle empty; it means no user context is set for this execution.
 */
@PublicApi
public interface UserContextProvider<T extends UserContext> {
    /**
     * Get the validated user context from the current execution thread.
     *
     * @return the user context, or empty if none has been set
     */
    Optional<T> getUserContext();
}
