// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.validator;

import com.atlassian.asap.core.exception.InvalidHeaderException;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A key id that is safe to look a key up by: letters, digits and {@code _ . + / -}, with no
 * {@code ..} in it.
 */
public class ValidatedKeyId {

    private static final Pattern SAFE_KEY_ID = Pattern.compile("[\\w.+/-]+");

    private final String keyId;

    private ValidatedKeyId(final String keyId) {
        this.keyId = keyId;
    }

    public static ValidatedKeyId validate(@Nullable final String keyId) throws InvalidHeaderException {
        if (keyId == null || !SAFE_KEY_ID.matcher(keyId).matches() || keyId.contains("..")) {
            throw new InvalidHeaderException("Invalid key id: " + keyId);
        }
        return new ValidatedKeyId(keyId);
    }

    public String getKeyId() {
        return keyId;
    }
}
