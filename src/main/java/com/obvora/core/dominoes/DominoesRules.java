package com.obvora.core.dominoes;

import com.obvora.core.game.GameRules;

/** Dominoes with a double-six set for two to four seats, played without a board grid. */
public final class DominoesRules implements GameRules {

    public static final DominoesRules INSTANCE = new DominoesRules();

    private DominoesRules() {}

    @Override
    public String id() {
        return "dominoes";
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
