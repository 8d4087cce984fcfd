/*
 * Describes Reversi through one shared instance: the id "reversi", two players and an 8x8 board.
 */
package com.obvora.core.reversi;

import com.obvora.core.game.GameRules;

/** Reversi on the 8x8 board. */
public final class ReversiRules implements GameRules {

    public static final ReversiRules INSTANCE = new ReversiRules();

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private ReversiRules() {}

    @Override
    public String id() {
        return "reversi";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return 8;
    }

    @Override
    public int height() {
        return 8;
    }
}
