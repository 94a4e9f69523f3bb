/*
 * Tests that a user context issued by the test authenticator resolves account IDs per site, and
 * that it equals the context rebuilt by validating its own signed JWT. Each test builds an
 * async-processing request for one account and issues it with the shared test key pair.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.AuthenticationRequest;
import com.atlassian.usercontext.api.UserContext;

import org.junit.jupiter.api.Test;

import static com.atlassian.usercontext.api.AuthenticationRequest.Reason.ASYNC_PROCESSING;
import static com.atlassian.usercontext.impl.TestTokens.KEY_PAIR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class UserContextImplTest {

    /**
     * The key lookup ignores the key ID and always returns the shared private key. orElseThrow
     * makes a failed authentication fail the test instead of yielding empty.
     */
    private static UserContext issue(final AuthenticationRequest.Builder request) {
        return TestTokens.authenticator(keyId -> KEY_PAIR.getPrivate()).authenticate(request.build()).orElseThrow();
    }

    private static AuthenticationRequest.Builder requestFor(final String accountId) {
        return AuthenticationRequest.builderFor(ASYNC_PROCESSING).authenticatingAs(AccountId.of(accountId));
    }

    @Test
    void resolveAccountIdPrefersImpersonationThenOwnAllowedAccount() throws Exception {
        // Worked case: user-1 is restricted to site-a and impersonates user-2 on site-b. So site-b
        // gives user-2, site-a gives the own account user-1, and site-c matches neither and gives
        // UNIDENTIFIED. An unrestricted context gives user-1 on any site.
        final UserContext restricted = issue(requestFor("user-1").restrictedTo("site-a")
                .impersonatingAs(AccountId.of("user-2"), "site-b"));

        assertEquals(AccountId.of("user-2"), restricted.resolveAccountId("site-b"));
        assertEquals(AccountId.of("user-1"), restricted.resolveAccountId("site-a"));
        assertEquals(AccountId.UNIDENTIFIED, restricted.resolveAccountId("site-c"));
        assertEquals(AccountId.of("user-1"), issue(requestFor("user-1")).resolveAccountId("site-c"));
    }

    @Test
    void issuedContextEqualsTheContextValidatedFromItsToken() throws Exception {
        final UserContext issued = issue(requestFor("user-1").restrictedTo("site-a")
                .impersonatingAs(AccountId.of("user-2"), "site-b"));
        // The validated copy must equal the issued context, with matching hash codes for both the
        // context and its claims. A context for a different account must compare unequal.
        final UserContext validated = TestTokens.validator().validate(issued.getSignedJwt()).orElseThrow();

        assertEquals(issued, validated);
        assertEquals(issued.hashCode(), validated.hashCode());
        assertEquals(issued.getUserContextClaims().hashCode(), validated.getUserContextClaims().hashCode());
        assertNotEquals(issued, issue(requestFor("user-3")));
    }
}
