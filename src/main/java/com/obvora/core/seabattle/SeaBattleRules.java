package com.obvora.core.seabattle;

import com.obvora.core.game.GameRules;

/** Sea battle: two 10x10 seas, ONE's squares 0-99 and TWO's 100-199 on a 10x20 grid. */
public final class SeaBattleRules implements GameRules {

    public static final SeaBattleRules INSTANCE = new SeaBattleRules();

    private SeaBattleRules() {}

    @Override
    public String id() {
        return "sea_battle";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return SeaBattleState.SIZE;
    }

    @Override
    public int height() {
        return 2 * SeaBattleState.SIZE;
    }
}
