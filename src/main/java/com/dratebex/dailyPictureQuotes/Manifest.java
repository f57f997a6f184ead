/*
 * Exposes a single permission name as a compile-time string constant nested under permission.
 */
package com.dratebex.dailyPictureQuotes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dratebex.dailyPictureQuotes.permission.C2D_MESSAGE";
    }
}
