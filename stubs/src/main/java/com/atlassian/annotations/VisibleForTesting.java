// Stand-in for the unserved com.atlassian.annotations library: only the members this project calls.
package com.atlassian.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a member whose visibility is wider than it would be if tests did not need it.
 */
@Documented
public @interface VisibleForTesting {
}
