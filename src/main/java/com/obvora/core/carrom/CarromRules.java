package com.obvora.core.carrom;

import com.obvora.core.game.GameRules;

/** Carrom for two: a board of sliding discs, with no grid of squares. */
public final class CarromRules implements GameRules {

    public static final CarromRules INSTANCE = new CarromRules();

    private CarromRules() {}

    @Override
    public String id() {
        return "carrom";
    }

    @Override
    public int maxPlayers() {
        return 2;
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
