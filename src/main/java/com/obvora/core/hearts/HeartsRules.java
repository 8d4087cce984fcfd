/*
 * Reports Hearts' fixed facts to the framework: its id, four seats and a 0 by 0 grid, since play
 * uses no board.
 */
package com.obvora.core.hearts;

import com.obvora.core.game.GameRules;

/** Hearts for four seats; no board grid. */
public final class HeartsRules implements GameRules {

    public static final HeartsRules INSTANCE = new HeartsRules();

    private HeartsRules() {}

    @Override
    public String id() {
        return "hearts";
    }

    @Override
    public int maxPlayers() {
        // Read from HeartsState so the rules and the state agree.
        return HeartsState.SEATS;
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
