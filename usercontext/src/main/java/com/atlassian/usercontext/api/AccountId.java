/*
 * Wraps a non-null string and compares by that string alone, so instances built from equal strings
 * are interchangeable as map keys.
 */
package com.atlassian.usercontext.api;

import java.util.Objects;

/**
 * An account id, compared by value. UNIDENTIFIED stands for a context whose account is not known.
 */
public final class AccountId {

    /**
     * Holds the plain value unidentified, so AccountId.of("unidentified") equals this constant.
     */
    public static final AccountId UNIDENTIFIED = new AccountId("unidentified");

    private final String value;

    public AccountId(final String value) {
        // A null value throws NullPointerException here, so value() never returns null.
        this.value = Objects.requireNonNull(value);
    }

    public static AccountId of(final String value) {
        return new AccountId(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof AccountId && value.equals(((AccountId) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "AccountId{value='" + value + "'}";
    }
}
