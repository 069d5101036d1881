/*
 * Holds the package-scoped permission name constant C2D_MESSAGE as a compile-time string.
 */
package com.dortevex.games.pbr;

public final class Manifest
{
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dortevex.games.pbr.permission.C2D_MESSAGE";
    }

}
