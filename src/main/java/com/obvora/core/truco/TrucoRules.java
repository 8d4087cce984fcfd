package com.obvora.core.truco;

import com.obvora.core.game.GameRules;

/** Truco for two or four seats; a card game with no board grid. */
public final class TrucoRules implements GameRules {

    public static final TrucoRules INSTANCE = new TrucoRules();

    private TrucoRules() {}

    @Override
    public String id() {
        return "truco";
    }

    @Override
    public int maxPlayers() {
        return 4;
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
