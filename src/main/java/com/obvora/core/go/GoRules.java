package com.obvora.core.go;

import com.obvora.core.game.GameRules;

/** Go on its three board sizes, each a game of its own in the registry. */
public enum GoRules implements GameRules {
    /** The 9x9 board. */
    NINE("go_9", 9),
    /** The 13x13 board. */
    THIRTEEN("go_13", 13),
    /** The 19x19 board. */
    NINETEEN("go_19", 19);

    private final String id;
    private final int size;

    GoRules(String id, int size) {
        this.id = id;
        this.size = size;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    /** The lines across; the board is square, so this is also the height. */
    @Override
    public int width() {
        return size;
    }

    @Override
    public int height() {
        return size;
    }
}
