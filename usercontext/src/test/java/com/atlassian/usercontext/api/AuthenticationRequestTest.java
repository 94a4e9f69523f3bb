/*
 * Checks that the builder hands back each value it was given, and that building without a reason
 * or an authenticated account fails.
 */
package com.atlassian.usercontext.api;

import org.junit.jupiter.api.Test;

import java.util.Optional;

import static com.atlassian.usercontext.api.AuthenticationRequest.Reason.ASYNC_PROCESSING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthenticationRequestTest {

    @Test
    void buildDescribesWhomToIssueFor() {
        // Authenticated and impersonated restrictions are kept apart: site-a goes with user-1 and
        // site-b with user-2.
        final AuthenticationRequest request = AuthenticationRequest.builderFor(ASYNC_PROCESSING)
                .authenticatingAs(AccountId.of("user-1"))
                .restrictedTo("site-a")
                .impersonatingAs(AccountId.of("user-2"), "site-b")
                .build();

        assertEquals(ASYNC_PROCESSING, request.getReason());
        assertEquals(AccountId.of("user-1"), request.getAuthenticatedAccountId());
        assertEquals(Optional.of("site-a"), request.getAuthenticatedContextRestriction());
        assertEquals(Optional.of(AccountId.of("user-2")), request.getImpersonatedAccountId());
        assertEquals(Optional.of("site-b"), request.getImpersonatedContextRestriction());
    }

    @Test
    void buildRequiresReasonAndAccount() {
        // The first chain never calls authenticatingAs and the second passes a null reason; in
        // both cases the chain throws NullPointerException.
        assertThrows(NullPointerException.class, () -> AuthenticationRequest.builderFor(ASYNC_PROCESSING).build());
        assertThrows(NullPointerException.class,
                () -> AuthenticationRequest.builderFor(null).authenticatingAs(AccountId.of("user-1")).build());
    }
}
