// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.exception;

/**
 * Thrown when a token cannot be signed with the given key.
 */
public class UnsupportedAlgorithmException extends Exception {

    public UnsupportedAlgorithmException(final String message) {
        super(message);
    }
}
