/*
 * Poker's fixed rules as a single shared instance: the id "poker", the seat limit taken from
 * PokerState, and no board dimensions.
 */
package com.obvora.core.mancala;

import com.obvora.core.game.GameRules;

/** Mancala on its 8x2 grid of pits and stores. */
public final class MancalaRules implements GameRules {

    /**
     * The private constructor below leaves INSTANCE as the only object of this class.
     */
    public static final MancalaRules INSTANCE = new MancalaRules();

    private MancalaRules() {}

    @Override
    public String id() {
        return "mancala";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return MancalaState.WIDTH;
    }

    @Override
    public int height() {
        return MancalaState.HEIGHT;
    }
}
