// Stand-in for Google Play billing, which can't be had here. There is no store to pay, so every
// product answers unpaid; only a test's own call to markPaid makes one paid.
package com.google.play.billing;

import java.util.HashSet;
import java.util.Set;

public final class PlayBilling {
    private static final Set<String> paid = new HashSet<String>();

    private PlayBilling() {
    }

    /** For tests only: the product counts as paid from now on. */
    public static synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    public static synchronized boolean isPaid(String productId) {
        return paid.contains(productId);
    }

    /** Asks the store to charge for the product and answers whether it is paid. */
    public static boolean charge(String productId) {
        return isPaid(productId);
    }
}
