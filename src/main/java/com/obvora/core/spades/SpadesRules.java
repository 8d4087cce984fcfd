/*
 * Gives the game framework one shared instance with spades' fixed facts: its id, the seat count
 * from SpadesState.SEATS, and a 0-by-0 board.
 */
package com.obvora.core.spades;

import com.obvora.core.game.GameRules;

/** Spades for four seats in two partnerships; no board grid. */
public final class SpadesRules implements GameRules {

    public static final SpadesRules INSTANCE = new SpadesRules();

    private SpadesRules() {}

    @Override
    public String id() {
        return "spades";
    }

    @Override
    public int maxPlayers() {
        // Reads SpadesState.SEATS, so a change to the seat count there changes it here too.
        return SpadesState.SEATS;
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
