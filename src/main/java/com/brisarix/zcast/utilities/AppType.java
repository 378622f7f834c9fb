package com.brisarix.zcast.utilities;

public class AppType {
    public static final String PREMIUM = "premium";
    public static final String FREE = "free";

    /**
     * Both operands are the same constant, so this always returns true.
     */
    public static boolean isPremium() {
        // change the first operand to FREE for free app and PREMIUM for premium app
        return PREMIUM.equals(PREMIUM);
    }
}
