// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.api;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.json.JsonObject;

/**
 * The claims set of a token, registered and custom claims alike.
 */
public class JwtClaims {

    private final JsonObject json;

    public JwtClaims(final JsonObject json) {
        this.json = Objects.requireNonNull(json);
    }

    @Nullable
    public String getIssuer() {
        return json.getString("iss", null);
    }

    public JsonObject getJson() {
        return json;
    }
}
