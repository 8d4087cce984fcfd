/*
 * President's fixed rules as a single shared instance: the id "president", at most six seats, and
 * zero width and height because there is no board.
 */
package com.obvora.core.president;

import com.obvora.core.game.GameRules;

/** President: four to six seats, no board grid. */
public final class PresidentRules implements GameRules {

    public static final PresidentRules INSTANCE = new PresidentRules();

    private PresidentRules() {}

    @Override
    public String id() {
        return "president";
    }

    @Override
    public int maxPlayers() {
        // PresidentState.initial reads this bound and rejects fewer than four seats or more than
        // six.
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
