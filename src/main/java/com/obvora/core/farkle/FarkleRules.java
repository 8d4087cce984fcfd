/*
 * Describes Farkle to the registry: one to six seats and no board grid.
 */
package com.obvora.core.farkle;

import com.obvora.core.game.GameRules;

/** Farkle: up to six seats, no board grid. */
public final class FarkleRules implements GameRules {

    public static final FarkleRules INSTANCE = new FarkleRules();

    private FarkleRules() {}

    @Override
    public String id() {
        return "farkle";
    }

    @Override
    public int maxPlayers() {
        // FarkleState.initial refuses any seat count above this.
        return 6;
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
