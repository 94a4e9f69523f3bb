/*
 * Turns an AuthenticationRequest into a UserContext, or empty when none can be produced.
 */
package com.atlassian.usercontext.api;

import java.util.Optional;

public interface UserContextAuthenticator {
    Optional<UserContext> authenticate(final AuthenticationRequest authenticationRequest);
}
