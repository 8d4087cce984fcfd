/*
 * Poker's fixed rules as a single shared instance: the id "poker", the seat limit taken from
 * PokerState, and no board dimensions.
 */
package com.obvora.core.poker;

import com.obvora.core.game.GameRules;

/** No-limit Texas hold'em, up to six seats; no board grid. */
public final class PokerRules implements GameRules {

    public static final PokerRules INSTANCE = new PokerRules();

    private PokerRules() {}

    @Override
    public String id() {
        return "poker";
    }

    @Override
    public int maxPlayers() {
        // PokerState.MAX_SEATS is six, and PokerState.initial rejects any count outside two to
        // six.
        return PokerState.MAX_SEATS;
    }

    @Override
    public int width() {
        // Zero width and height mean there is no board, and PokerState.pieceAt returns null for
        // every square.
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }
}
