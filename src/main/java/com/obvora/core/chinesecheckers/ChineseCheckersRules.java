package com.obvora.core.chinesecheckers;

import com.obvora.core.game.GameRules;

/**
 * Chinese checkers for two, three, four or six seats; its holes form a star, not a grid, so the
 * grid is 0x0.
 */
public final class ChineseCheckersRules implements GameRules {

    public static final ChineseCheckersRules INSTANCE = new ChineseCheckersRules();

    private ChineseCheckersRules() {}

    @Override
    public String id() {
        return "chinese_checkers";
    }

    @Override
    public int maxPlayers() {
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
