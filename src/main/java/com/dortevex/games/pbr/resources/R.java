package com.dortevex.games.pbr.resources;

public final class R {
    public static final class drawable {
        public static final int app_icon_white = 0x7f020002;
    }
}
