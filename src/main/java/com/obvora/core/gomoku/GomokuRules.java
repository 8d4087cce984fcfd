/*
 * Reports Gomoku's fixed facts to the framework: its id, two players and a 15 by 15 grid.
 */
package com.obvora.core.gomoku;

import com.obvora.core.game.GameRules;

/** Gomoku on the 15x15 board. */
public final class GomokuRules implements GameRules {

    public static final GomokuRules INSTANCE = new GomokuRules();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private GomokuRules() {}

    @Override
    public String id() {
        return "gomoku";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return 15;
    }

    @Override
    public int height() {
        return 15;
    }
}
