// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.api;

import java.time.Instant;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Builds an unsigned token. The expiration time is written as epoch seconds.
 */
public class JwtBuilder {

    private final JsonObjectBuilder claims = Json.createObjectBuilder();
    private String keyId;

    private JwtBuilder() {
    }

    public static JwtBuilder newJwt() {
        return new JwtBuilder();
    }

    public JwtBuilder keyId(final String keyId) {
        this.keyId = keyId;
        return this;
    }

    public JwtBuilder issuer(final String issuer) {
        claims.add("iss", issuer);
        return this;
    }

    public JwtBuilder audience(final String audience) {
        claims.add("aud", audience);
        return this;
    }

    public JwtBuilder expirationTime(final Instant expirationTime) {
        claims.add("exp", expirationTime.getEpochSecond());
        return this;
    }

    public JwtBuilder customClaims(final JsonObject customClaims) {
        customClaims.forEach(claims::add);
        return this;
    }

    public Jwt build() {
        return new Jwt(keyId, new JwtClaims(claims.build()));
    }
}
