// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.keys.privatekey;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.core.keys.DataUriKeyReader;
import com.atlassian.asap.core.keys.KeyProvider;
import com.atlassian.asap.core.validator.ValidatedKeyId;

import java.net.URI;
import java.security.PrivateKey;

/**
 * Gives the one private key held in a data URI, whatever the key id.
 */
public class DataUriKeyProvider implements KeyProvider<PrivateKey> {

    private final URI dataUri;
    private final DataUriKeyReader keyReader;

    public DataUriKeyProvider(final URI dataUri, final DataUriKeyReader keyReader) {
        this.dataUri = dataUri;
        this.keyReader = keyReader;
    }

    @Override
    public PrivateKey getKey(final ValidatedKeyId validatedKeyId) throws CannotRetrieveKeyException {
        return keyReader.readPrivateKey(dataUri);
    }
}
