// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.server;

import com.atlassian.asap.core.keys.KeyProvider;

import java.security.PublicKey;

/**
 * The audience a token must name and the public keys that may have signed it.
 */
public class AuthenticationContext {

    private final String resourceServerAudience;
    private final KeyProvider<PublicKey> publicKeyProvider;

    public AuthenticationContext(final String resourceServerAudience, final KeyProvider<PublicKey> publicKeyProvider) {
        this.resourceServerAudience = resourceServerAudience;
        this.publicKeyProvider = publicKeyProvider;
    }

    public String getResourceServerAudience() {
        return resourceServerAudience;
    }

    public KeyProvider<PublicKey> getPublicKeyProvider() {
        return publicKeyProvider;
    }
}
