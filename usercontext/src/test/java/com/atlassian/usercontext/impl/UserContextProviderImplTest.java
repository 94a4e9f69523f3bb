/*
 * Tests that the provider holds one user context per thread. The context is set directly, from a
 * signed JWT through the validator, or by authenticating a request through the authenticator. The
 * shared authenticator signs with the shared key pair, so its tokens validate with
 * TestTokens.validator().
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.exception.CannotRetrieveKeyException;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import static com.atlassian.usercontext.api.AuthenticationRequest.Reason.ASYNC_PROCESSING;
import static com.atlassian.usercontext.impl.TestTokens.KEY_PAIR;
import static org.junit.jupiter.api.Assertions.assertEquals;

class UserContextProviderImplTest {

    private static final AuthenticationRequest REQUEST =
            AuthenticationRequest.builderFor(ASYNC_PROCESSING).authenticatingAs(AccountId.of("user-1")).build();

    private final UserContextAuthenticatorImpl authenticator = TestTokens.authenticator(keyId -> KEY_PAIR.getPrivate());

    @Test
    void holdsOneUserContextPerThread() throws Exception {
        final UserContextProviderImpl provider = new UserContextProviderImpl(TestTokens.validator(), authenticator);
        assertEquals(Optional.empty(), provider.getUserContext());

        final UserContext context = provider.authenticateAndSetUserContext(REQUEST).orElseThrow();
        assertEquals(Optional.of(context), provider.getUserContext());
        // The lookup runs on a pool thread and is wrapped in Optional.of, so the assertion sees
        // that thread's own empty result rather than this thread's context.
        assertEquals(Optional.of(Optional.empty()), CompletableFuture.supplyAsync(() -> Optional.of(provider.getUserContext())).get());

        // Setting null clears the context. Restoring from the context's JWT gives back an equal
        // context and stores it again.
        provider.setUserContext(null);
        assertEquals(Optional.empty(), provider.getUserContext());
        assertEquals(Optional.of(context), provider.setUserContextFromJwt(context.getSignedJwt()));
        assertEquals(Optional.of(context), provider.getUserContext());
    }

    @Test
    void emptyOrInvalidTokenClearsTheUserContext() {
        final UserContextProviderImpl provider = new UserContextProviderImpl(TestTokens.validator(), authenticator);
        final UserContext context = authenticator.authenticate(REQUEST).orElseThrow();

        // Each of an empty, a null and a malformed token replaces the context set just before with
        // empty. A bad token therefore never leaves the earlier user in place.
        for (String token : Arrays.asList("", null, "not-a-token")) {
            provider.setUserContext(context);
            assertEquals(Optional.empty(), provider.setUserContextFromJwt(token));
            assertEquals(Optional.empty(), provider.getUserContext());
        }
    }

    @Test
    void failedAuthenticationLeavesTheEarlierUserContext() {
        // The provider's authenticator fails every key lookup with CannotRetrieveKeyException. Its
        // context is first set from a token issued by the working shared authenticator.
        final UserContextProviderImpl provider = new UserContextProviderImpl(TestTokens.validator(), TestTokens.authenticator(keyId -> {
            throw new CannotRetrieveKeyException("no key");
        }));
        final Optional<UserContext> context = provider.setUserContextFromJwt(authenticator.authenticate(REQUEST).orElseThrow().getSignedJwt());

        // The failed authentication returns empty but keeps the context set earlier from the JWT.
        assertEquals(Optional.empty(), provider.authenticateAndSetUserContext(REQUEST));
        assertEquals(context, provider.getUserContext());
    }
}
