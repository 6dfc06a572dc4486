package com.ralnodor.levelmaker1.util;

import java.util.Random;

public class AdUtils {

    private static final Random random = new Random();

    /**
     * Each call draws independently of earlier calls, so allowed results can repeat back to back.
     */
    public static synchronized boolean canDisplayAd() {
        // Roughly one call in five allows an ad
        int i = random.nextInt(5);
        return i == 0;
    }
}
