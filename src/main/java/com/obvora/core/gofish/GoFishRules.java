/*
 * Fixed Go Fish rules shared through one instance: a game id, a seat cap checked whenever a deal
 * is made, and a zero-by-zero board because play uses only hands.
 */
package com.obvora.core.gofish;

import com.obvora.core.game.GameRules;

/** Go Fish: two to five seats, no board grid. */
public final class GoFishRules implements GameRules {

    public static final GoFishRules INSTANCE = new GoFishRules();

    private GoFishRules() {}

    @Override
    public String id() {
        return "go_fish";
    }

    @Override
    public int maxPlayers() {
        // GoFishState.initial rejects any seat count above this value.
        return 5;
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
