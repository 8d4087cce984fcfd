/*
 * Describes checkers as one shared, stateless rules object: its game key, two seats and an 8 by 8
 * grid.
 */
package com.obvora.core.checkers;

import com.obvora.core.game.GameRules;

/** Checkers on the 8x8 board. */
public final class CheckersRules implements GameRules {

    public static final CheckersRules INSTANCE = new CheckersRules();

    /**
     * The private constructor leaves INSTANCE as the only object, so callers share it.
     */
    private CheckersRules() {}

    @Override
    public String id() {
        return "checkers";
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
