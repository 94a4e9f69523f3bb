// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.nimbus.serializer;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.core.exception.UnsupportedAlgorithmException;
import com.atlassian.asap.core.serializer.JwtSerializer;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.PrivateKey;

/**
 * Signs a token with RS256 through nimbus-jose-jwt, with the key id in its header.
 */
public class NimbusJwtSerializer implements JwtSerializer {

    @Override
    public String serialize(final Jwt jwt, final PrivateKey privateKey) throws UnsupportedAlgorithmException {
        // The algorithm is fixed to RS256, unlike the ASAP library, which takes it from the
        // token's own header.
        final JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(JOSEObjectType.JWT)
                .keyID(jwt.getKeyId())
                .build();
        final JWSObject jwsObject = new JWSObject(header, new Payload(jwt.getClaims().getJson().toString()));
        try {
            jwsObject.sign(new RSASSASigner(privateKey));
        } catch (JOSEException | IllegalArgumentException e) {
            throw new UnsupportedAlgorithmException("Cannot sign with RS256: " + e.getMessage());
        }
        return jwsObject.serialize();
    }
}
