package com.obvora.core.backgammon;

import com.obvora.core.game.GameRules;

/** Backgammon on its 14x2 grid: two rows of twelve points, a bar column and a tray column. */
public final class BackgammonRules implements GameRules {

    public static final BackgammonRules INSTANCE = new BackgammonRules();

    private BackgammonRules() {}

    @Override
    public String id() {
        return "backgammon";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return BackgammonState.WIDTH;
    }

    @Override
    public int height() {
        return BackgammonState.HEIGHT;
    }
}
