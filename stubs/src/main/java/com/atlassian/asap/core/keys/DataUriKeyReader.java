// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.keys;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an RSA private key from a URI of the form
 * {@code data:application/pkcs8[;name=value...];base64,<base64 of the PKCS#8 DER key>}.
 */
public class DataUriKeyReader {

    private static final Pattern PKCS8_DATA_URI = Pattern.compile("data:application/pkcs8(;[^;,]*)*;base64,(.+)");

    public PrivateKey readPrivateKey(final URI dataUri) throws CannotRetrieveKeyException {
        final Matcher matcher = PKCS8_DATA_URI.matcher(dataUri.toString());
        if (!matcher.matches()) {
            throw new CannotRetrieveKeyException("Not a base64 PKCS#8 data URI");
        }
        try {
            final byte[] der = Base64.getDecoder().decode(matcher.group(2));
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new CannotRetrieveKeyException("Unreadable private key: " + e.getMessage());
        }
    }
}
