// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.keys;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.core.validator.ValidatedKeyId;

/**
 * Gives the key for a key id.
 */
public interface KeyProvider<K> {

    K getKey(ValidatedKeyId validatedKeyId) throws CannotRetrieveKeyException;
}
