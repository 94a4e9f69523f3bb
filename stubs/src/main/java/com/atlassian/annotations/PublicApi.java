// Stand-in for the unserved com.atlassian.annotations library: only the members this project calls.
package com.atlassian.annotations;

import java.lang.annotation.Documented;

/**
 * Marks a type as part of the public API.
 */
@Documented
public @interface PublicApi {
}
