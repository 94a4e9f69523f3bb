// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.api.exception;

/**
 * Thrown when a key cannot be had.
 */
public class CannotRetrieveKeyException extends Exception {

    public CannotRetrieveKeyException(final String message) {
        super(message);
    }
}
