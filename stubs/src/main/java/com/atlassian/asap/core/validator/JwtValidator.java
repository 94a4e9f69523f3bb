// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.validator;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;

/**
 * Reads a compact token and checks its signature, audience and expiry.
 */
public interface JwtValidator {

    Jwt readAndValidate(String serializedJwt) throws InvalidTokenException, CannotRetrieveKeyException;
}
