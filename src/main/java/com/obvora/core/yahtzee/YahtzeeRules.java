/*
 * Gives Yahtzee's rules through a single instance, since the constructor is private: the id
 * "yahtzee", at most four seats, and a board of zero width and height.
 */
package com.obvora.core.yahtzee;

import com.obvora.core.game.GameRules;

/** Yahtzee: up to four seats, no board grid. */
public final class YahtzeeRules implements GameRules {

    public static final YahtzeeRules INSTANCE = new YahtzeeRules();

    private YahtzeeRules() {}

    @Override
    public String id() {
        return "yahtzee";
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public int width() {
        // Zero by zero means the grid has no squares.
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }
}
