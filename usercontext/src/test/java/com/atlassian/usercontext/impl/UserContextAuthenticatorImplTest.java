/*
 * Checks that the authenticator issues an RS256 token carrying the configured key id and issuer, a
 * fixed audience, a ten-minute expiry and a payload that mirrors the request. It also checks that
 * a failure to get the key or to sign gives empty, and how createDefault behaves when it takes its
 * key, issuer and key id from the environment. The createDefault cases run main in a child JVM,
 * since environment variables can only be set for a new process, and read the token back from the
 * child's output.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.asap.core.validator.ValidatedKeyId;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonString;

import static com.atlassian.usercontext.api.AuthenticationRequest.Reason.ASYNC_PROCESSING;
import static com.atlassian.usercontext.impl.TestTokens.ISSUER;
import static com.atlassian.usercontext.impl.TestTokens.KEY_ID;
import static com.atlassian.usercontext.impl.TestTokens.KEY_PAIR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserContextAuthenticatorImplTest {

    /**
     * Carries both an authenticated restriction and one impersonation, so the payload checks cover
     * both parts.
     */
    private static final AuthenticationRequest REQUEST = AuthenticationRequest.builderFor(ASYNC_PROCESSING)
            .authenticatingAs(AccountId.of("user-1"))
            .restrictedTo("site-a")
            .impersonatingAs(AccountId.of("user-2"), "site-b")
            .build();

    @Test
    void authenticateIssuesSignedTokenForTheRequest() throws Exception {
        // Recorded before issuing so the expiry can be bracketed from both sides: with issuedAt at
        // 1000.4 s and the check run at 1000.9 s, exp must be exactly 1600.
        final Instant issuedAt = Instant.now();
        final UserContext context = UserContextAuthenticatorImpl.create(keyId -> KEY_PAIR.getPrivate(), ISSUER,
                ValidatedKeyId.validate(KEY_ID), Duration.ofMinutes(10)).authenticate(REQUEST).orElseThrow();

        final SignedJWT jwt = SignedJWT.parse(context.getSignedJwt());
        assertEquals(JWSAlgorithm.RS256, jwt.getHeader().getAlgorithm());
        assertEquals(KEY_ID, jwt.getHeader().getKeyID());
        assertTrue(jwt.verify(new RSASSAVerifier((RSAPublicKey) KEY_PAIR.getPublic())));
        assertEquals(ISSUER, jwt.getJWTClaimsSet().getIssuer());
        // The audience is atlassian-internal even though create is given no audience.
        assertEquals(List.of("atlassian-internal"), jwt.getJWTClaimsSet().getAudience());
        final long expiry = jwt.getJWTClaimsSet().getExpirationTime().toInstant().getEpochSecond();
        assertTrue(expiry >= issuedAt.plusSeconds(600).getEpochSecond() && expiry <= Instant.now().plusSeconds(600).getEpochSecond());

        final JsonObject claims = Json.createReader(new StringReader(jwt.getPayload().toString())).readObject();
        assertEquals("user-1", claims.getString("accountId"));
        // contextRestriction is a JSON array even for one restriction, while an impersonation's
        // contextRestriction is a plain string.
        assertEquals(List.of("site-a"), claims.getJsonArray("contextRestriction").getValuesAs(JsonString::getString));
        assertEquals(1, claims.getJsonArray("impersonations").size());
        final JsonObject impersonation = claims.getJsonArray("impersonations").getJsonObject(0);
        // The impersonation holds exactly these three keys, so no exp is written for it.
        assertEquals(Set.of("iid", "accountId", "contextRestriction"), impersonation.keySet());
        assertEquals("user-2", impersonation.getString("accountId"));
        assertEquals("site-b", impersonation.getString("contextRestriction"));
        // Nothing in the request supplies an iid, so the authenticator makes one; only that it is
        // non-empty is checked.
        assertNotEquals("", impersonation.getString("iid"));
    }

    @Test
    void authenticateGivesEmptyWhenTheKeyCannotBeHadOrCannotSign() throws Exception {
        // A key provider that throws CannotRetrieveKeyException gives empty instead of an
        // exception.
        assertEquals(Optional.empty(), TestTokens.authenticator(keyId -> {
            throw new CannotRetrieveKeyException("no key");
        }).authenticate(REQUEST));

        final KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC");
        ecGenerator.initialize(256);
        final PrivateKey ecKey = ecGenerator.generateKeyPair().getPrivate();
        // An EC key cannot make an RS256 signature, so signing fails and authenticate again gives
        // empty.
        assertEquals(Optional.empty(), TestTokens.authenticator(keyId -> ecKey).authenticate(REQUEST));
    }

    @Test
    void createDefaultSignsWithTheEnvironmentsKey() throws Exception {
        final ChildRun run = runCreateDefault(KEY_ID);
        assertEquals(0, run.exitCode, run.output);

        // Only the last line is used, because the token is the last thing the child prints.
        final String lastLine = run.output.lines().reduce((first, second) -> second).orElse("");
        // The child signed with the key placed in ASAP_PRIVATE_KEY, which is KEY_PAIR's, so the
        // shared validator verifies its token.
        final UserContext context = TestTokens.validator().validate(lastLine).orElseThrow();
        assertEquals(AccountId.of("user-1"), context.getUserContextClaims().getAccountId());
    }

    @Test
    void createDefaultRejectsMalformedKeyId() throws Exception {
        // A key id containing .. is refused; createDefault reports this as IllegalStateException,
        // which ends the child with a non-zero exit.
        final ChildRun run = runCreateDefault("../keys");
        assertNotEquals(0, run.exitCode);
        assertTrue(run.output.contains("java.lang.IllegalStateException"), run.output);
    }

    /**
     * Runs in a child JVM, whose environment the test sets: issues a context for args[0] with
     * createDefault and prints its signed token.
     */
    public static void main(final String[] args) {
        // Prints the token for args[0], or no context when authenticate gives empty. A thrown
        // exception instead ends the JVM with a non-zero status and a stack trace on standard
        // error.
        System.out.println(UserContextAuthenticatorImpl.createDefault()
                .authenticate(AuthenticationRequest.builderFor(ASYNC_PROCESSING).authenticatingAs(AccountId.of(args[0])).build())
                .map(UserContext::getSignedJwt)
                .orElse("no context"));
    }

    private static ChildRun runCreateDefault(final String keyId) throws Exception {
        // redirectErrorStream merges standard error into the output read below, so a stack trace
        // is included in it.
        final ProcessBuilder builder = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                UserContextAuthenticatorImplTest.class.getName(), "user-1").redirectErrorStream(true);
        // The key goes in as a PKCS#8 data URI with a fixed kid parameter. The two createDefault
        // tests differ only in ASAP_KEY_ID.
        builder.environment().put("ASAP_PRIVATE_KEY", "data:application/pkcs8;kid=" + KEY_ID + ";base64,"
                + Base64.getEncoder().encodeToString(KEY_PAIR.getPrivate().getEncoded()));
        builder.environment().put("ASAP_ISSUER", ISSUER);
        builder.environment().put("ASAP_KEY_ID", keyId);
        final Process process = builder.start();
        // All output is read before waitFor, so a child that fills the pipe buffer cannot block
        // while the parent waits for it.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new ChildRun(process.waitFor(), output);
    }

    private record ChildRun(int exitCode, String output) {
    }
}
