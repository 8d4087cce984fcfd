package com.obvora.core.ludo;

import com.obvora.core.game.GameRules;

/** Ludo for two to four seats; its squares are the ring, not a grid, so the grid is 0x0. */
public final class LudoRules implements GameRules {

    public static final LudoRules INSTANCE = new LudoRules();

    private LudoRules() {}

    @Override
    public String id() {
        return "ludo";
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public int width() {
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }
}
