// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.api;

import java.util.Objects;

/**
 * A token: the key id of its header and its claims.
 */
public class Jwt {

    private final String keyId;
    private final JwtClaims claims;

    public Jwt(final String keyId, final JwtClaims claims) {
        this.keyId = Objects.requireNonNull(keyId);
        this.claims = Objects.requireNonNull(claims);
    }

    public String getKeyId() {
        return keyId;
    }

    public JwtClaims getClaims() {
        return claims;
    }
}
