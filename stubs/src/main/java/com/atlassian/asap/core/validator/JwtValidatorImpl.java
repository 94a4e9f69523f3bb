// Stand-in for the unserved com.atlassian.asap library: only the members this project calls.
package com.atlassian.asap.core.validator;

import com.atlassian.asap.api.Jwt;
import com.atlassian.asap.api.JwtClaims;
import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.api.exception.InvalidTokenException;
import com.atlassian.asap.core.exception.InvalidHeaderException;
import com.atlassian.asap.core.server.AuthenticationContext;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.StringReader;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;

import javax.json.Json;

/**
 * Verifies an RS256 token through nimbus-jose-jwt with the public key of its key id, then requires
 * the context's audience and an expiry that has not passed.
 */
public class JwtValidatorImpl implements JwtValidator {

    private final AuthenticationContext authenticationContext;

    private JwtValidatorImpl(final AuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    public static JwtValidatorImpl createDefault(final AuthenticationContext authenticationContext) {
        return new JwtValidatorImpl(authenticationContext);
    }

    @Override
    public Jwt readAndValidate(final String serializedJwt) throws InvalidTokenException, CannotRetrieveKeyException {
        final SignedJWT signedJwt;
        final JWTClaimsSet claims;
        final ValidatedKeyId keyId;
        try {
            signedJwt = SignedJWT.parse(serializedJwt);
            claims = signedJwt.getJWTClaimsSet();
            keyId = ValidatedKeyId.validate(signedJwt.getHeader().getKeyID());
        } catch (ParseException | InvalidHeaderException e) {
            throw new InvalidTokenException("Malformed token: " + e.getMessage());
        }
        final PublicKey publicKey = authenticationContext.getPublicKeyProvider().getKey(keyId);
        try {
            // Only RS256 is accepted here, and only the audience and expiry are checked, with no
            // clock leeway. The ASAP library also accepts other algorithms and checks the issuer,
            // issued-at time and token lifetime.
            if (!JWSAlgorithm.RS256.equals(signedJwt.getHeader().getAlgorithm())
                    || !(publicKey instanceof RSAPublicKey rsaPublicKey)
                    || !signedJwt.verify(new RSASSAVerifier(rsaPublicKey))) {
                throw new InvalidTokenException("Signature does not verify");
            }
        } catch (JOSEException e) {
            throw new InvalidTokenException("Signature does not verify: " + e.getMessage());
        }
        if (!claims.getAudience().contains(authenticationContext.getResourceServerAudience())) {
            throw new InvalidTokenException("Unexpected audience: " + claims.getAudience());
        }
        if (claims.getExpirationTime() == null || !claims.getExpirationTime().after(new Date())) {
            throw new InvalidTokenException("Token expired or without expiry");
        }
        return new Jwt(keyId.getKeyId(), new JwtClaims(
                Json.createReader(new StringReader(signedJwt.getPayload().toString())).readObject()));
    }
}
