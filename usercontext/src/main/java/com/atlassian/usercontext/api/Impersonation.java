/*
 * Read-only view of one impersonation: account, entry id, context restriction and optional expiry.
 */
package com.atlassian.usercontext.api;

import java.time.Instant;
import java.util.Optional;

public interface Impersonation {
    AccountId getAccountId();

    String getImpersonationId();

    String getContextRestriction();

    Optional<Instant> getExpiry();
}
