// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.api.exception;

/**
 * Thrown when a token fails to parse or validate.
 */
public class InvalidTokenException extends Exception {

    public InvalidTokenException(final String message) {
        super(message);
    }
}
