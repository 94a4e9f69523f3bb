// Stand-in for the unserved com.atlassian.workcontext library: only the members this project calls.
package com.atlassian.workcontext.exception;

/**
 * Thrown when the value of the current work context cannot be had.
 */
public class WorkContextException extends Exception {
}
