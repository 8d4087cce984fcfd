package com.obvora.core.mahjong;

import com.obvora.core.game.GameRules;

/** Riichi mahjong for four seats; tiles are not laid on a board grid. */
public final class MahjongRules implements GameRules {

    public static final MahjongRules INSTANCE = new MahjongRules();

    private MahjongRules() {}

    @Override
    public String id() {
        return "mahjong";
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
