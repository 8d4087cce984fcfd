/*
 * Describes shogi through one shared instance: the id "shogi", two players and a square board.
 */
package com.obvora.core.shogi;

import com.obvora.core.game.GameRules;

/** Shogi on the 9x9 board. */
public final class ShogiRules implements GameRules {

    public static final ShogiRules INSTANCE = new ShogiRules();

    private ShogiRules() {}

    @Override
    public String id() {
        return "shogi";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        // Width and height both come from ShogiState.SIZE (9), so they match the state's square =
        // rank * 9 + file layout.
        return ShogiState.SIZE;
    }

    @Override
    public int height() {
        return ShogiState.SIZE;
    }
}
