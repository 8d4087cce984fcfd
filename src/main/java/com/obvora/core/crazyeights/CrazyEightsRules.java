/*
 * Supplies Crazy Eights' fixed parameters through one shared instance: its id, a four-seat limit
 * and a 0x0 grid.
 */
package com.obvora.core.crazyeights;

import com.obvora.core.game.GameRules;

/** Crazy Eights: two to four seats, no board grid. */
public final class CrazyEightsRules implements GameRules {

    public static final CrazyEightsRules INSTANCE = new CrazyEightsRules();

    private CrazyEightsRules() {}

    @Override
    public String id() {
        return "crazy_eights";
    }

    @Override
    public int maxPlayers() {
        // CrazyEightsState.initial uses this as its upper seat bound.
        return 4;
    }

    @Override
    public int width() {
        // Zero, because CrazyEightsState.pieceAt returns null for every square.
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }
}
