/*
 * Both key lookups ignore the key id and return one half of a single freshly generated 2048-bit
 * RSA pair, so a token signed by the provider's authenticator verifies with the provider's own
 * validator. Only the signed token string goes to the worker thread, and the context printed there
 * is rebuilt from that string alone.
 */
package com.atlassian.usercontext.example;

import com.atlassian.asap.core.validator.ValidatedKeyId;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;
import com.atlassian.usercontext.impl.UserContextAuthenticatorImpl;
import com.atlassian.usercontext.impl.UserContextProviderImpl;
import com.atlassian.usercontext.impl.UserContextTokenValidatorImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;

/**
 * Issues a user context for the account id and context restriction given as arguments, then
 * validates its token on another thread and prints who acts there.
 */
public class UserContextExample {

    public static void main(final String[] args) throws Exception {
        // Needs two arguments; with fewer, this line or the next throws
        // ArrayIndexOutOfBoundsException.
        final String accountId = args[0];
        final String contextRestriction = args[1];

        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        // The authenticator names issuer micros/edge-authenticator and key id example/key-1. The
        // ten-minute duration puts the token's expiry 600 seconds after issue, as the
        // authenticator test checks.
        final UserContextProviderImpl provider = new UserContextProviderImpl(
                UserContextTokenValidatorImpl.create(keyId -> keyPair.getPublic()),
                UserContextAuthenticatorImpl.create(keyId -> keyPair.getPrivate(), "micros/edge-authenticator",
                        ValidatedKeyId.validate("example/key-1"), Duration.ofMinutes(10)));

        // An empty result ends main here with NoSuchElementException before anything is printed.
        final UserContext issued = provider.authenticateAndSetUserContext(AuthenticationRequest
                .builderFor(AuthenticationRequest.Reason.ASYNC_PROCESSING)
                .authenticatingAs(AccountId.of(accountId))
                .restrictedTo(contextRestriction)
                .build()).orElseThrow();
        System.out.println("signed token: " + issued.getSignedJwt());

        final Thread worker = new Thread(() -> {
            // If validation gives empty, NoSuchElementException ends only the worker; join still
            // returns normally in main.
            final UserContext validated = provider.setUserContextFromJwt(issued.getSignedJwt()).orElseThrow();
            System.out.println("account id: " + validated.getUserContextClaims().getAccountId().value());
            System.out.println("context restrictions: " + validated.getUserContextClaims().getContextRestriction());
            System.out.println("acting in " + contextRestriction + ": " + validated.resolveAccountId(contextRestriction).value());
            System.out.println("acting in another-site: " + validated.resolveAccountId("another-site").value());
        });
        worker.start();
        worker.join();
    }
}
