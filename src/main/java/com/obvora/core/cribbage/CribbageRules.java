/*
 * Fixed settings for two-seat cribbage, reached through the single INSTANCE: its id, a limit of
 * two seats, and a zero-by-zero board.
 */
package com.obvora.core.cribbage;

import com.obvora.core.game.GameRules;

/** Two-handed cribbage, played without a board grid. */
public final class CribbageRules implements GameRules {

    public static final CribbageRules INSTANCE = new CribbageRules();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private CribbageRules() {}

    @Override
    public String id() {
        return "cribbage";
    }

    @Override
    public int maxPlayers() {
        return 2;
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
