package com.obvora.core.blackjack;

import com.obvora.core.game.GameRules;

/** Blackjack against the dealer, up to five seats; no board grid. */
public final class BlackjackRules implements GameRules {

    public static final BlackjackRules INSTANCE = new BlackjackRules();

    private BlackjackRules() {}

    @Override
    public String id() {
        return "blackjack";
    }

    @Override
    public int maxPlayers() {
        return BlackjackState.MAX_SEATS;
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
