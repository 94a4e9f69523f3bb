// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.serializer;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.core.exception.UnsupportedAlgorithmException;

import java.security.PrivateKey;

/**
 * Signs a token into its compact form.
 */
public interface JwtSerializer {

    String serialize(Jwt jwt, PrivateKey privateKey) throws UnsupportedAlgorithmException;
}
