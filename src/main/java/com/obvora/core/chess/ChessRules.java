/*
 * Supplies chess's fixed facts through one shared instance: its game key, two players and an 8 by
 * 8 board.
 */
package com.obvora.core.chess;

import com.obvora.core.game.GameRules;

/** Chess on the 8x8 board. */
public final class ChessRules implements GameRules {

    public static final ChessRules INSTANCE = new ChessRules();

    /**
     * The private constructor makes INSTANCE the only object.
     */
    private ChessRules() {}

    @Override
    public String id() {
        return "chess";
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
