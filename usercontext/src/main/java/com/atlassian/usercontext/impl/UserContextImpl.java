/*
 * Wraps a verified JWT together with the signed string it came from, and exposes claims parsed
 * once from that token at construction. resolveAccountId picks the account for a given context
 * restriction by checking impersonations first and then the token's own restriction list. Equality
 * and hashing use only the parsed claims and the issuer, so two contexts built from differently
 * signed strings can still be equal.
 */
package com.atlassian.usercontext.impl;

import com.atlassian.asap.api.Jwt;
import com.atlassian.usercontext.api.AccountId;
import com.atlassian.usercontext.api.Impersonation;
import com.atlassian.usercontext.api.UserContext;
import com.atlassian.usercontext.api.UserContextClaims;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

public class UserContextImpl implements UserContext, Serializable {

    private static final long serialVersionUID = 1L;

    private final Jwt originalToken;
    private final String originalSignedJwt;
    private final UserContextClaims userContextClaims;

    UserContextImpl(final Jwt token, final String originalSignedJwt) {
        this.originalToken = Objects.requireNonNull(token);
        // The claims wrapper is built from the token's claims at construction, so every later
        // claim lookup reads this one object.
        this.userContextClaims = new UserContextClaimsImpl(originalToken.getClaims());
        this.originalSignedJwt = Objects.requireNonNull(originalSignedJwt);
    }

    @Override
    public UserContextClaims getUserContextClaims() {
        return userContextClaims;
    }

    @Override
    public AccountId resolveAccountId(final String contextRestriction) {
        // The first impersonation whose restriction exactly equals the argument wins, even when
        // the token's own restriction list would exclude it.
        final Optional<AccountId> impersonatedUser = userContextClaims.getImpersonations().stream()
            .filter(imp -> imp.getContextRestriction().equals(contextRestriction))
            .map(Impersonation::getAccountId)
            .findFirst();
        // With no matching impersonation, a non-empty restriction list that lacks the argument
        // gives UNIDENTIFIED. For example, with restrictions {"a"}, "b" resolves to UNIDENTIFIED,
        // while an empty list falls through to the token's own account id.
        return impersonatedUser.orElseGet(() ->
            (!userContextClaims.getContextRestriction().isEmpty() && !userContextClaims.getContextRestriction().contains(contextRestriction))
                ? AccountId.UNIDENTIFIED
                : userContextClaims.getAccountId());
    }

    @Override
    public Jwt getUserContextJwt() {
        return originalToken;
    }

    @Override
    public String getSignedJwt() {
        return originalSignedJwt;
    }

    /**
     * Compare two user contexts for equality by comparing their claims and issuers.
     */
    @Override
    public boolean equals(final Object o) {
        // Any UserContext implementation can compare equal, not only this class.
        if (!(o instanceof UserContext)) {
            return false;
        }
        final UserContext ctx = (UserContext) o;
        return Objects.equals(getUserContextClaims(), ctx.getUserContextClaims()) &&
            Objects.equals(getUserContextJwt().getClaims().getIssuer(), ctx.getUserContextJwt().getClaims().getIssuer());
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal contexts get equal hash codes.
        return Objects.hash(getUserContextClaims().hashCode(), getUserContextJwt().getClaims().getIssuer());
    }

}
