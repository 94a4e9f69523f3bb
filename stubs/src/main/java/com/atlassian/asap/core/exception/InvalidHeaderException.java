// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.exception;

/**
 * Thrown when a token header value, such as the key id, is not acceptable.
 */
public class InvalidHeaderException extends Exception {

    public InvalidHeaderException(final String message) {
        super(message);
    }
}
