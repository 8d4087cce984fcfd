/*
 * Describes Gin Rummy to the registry: two seats and zero width and height, since it has no board
 * grid.
 */
package com.obvora.core.ginrummy;

import com.obvora.core.game.GameRules;

/** Gin Rummy for two, played without a board grid. */
public final class GinRummyRules implements GameRules {

    public static final GinRummyRules INSTANCE = new GinRummyRules();

    private GinRummyRules() {}

    @Override
    public String id() {
        return "gin_rummy";
    }

    @Override
    public int maxPlayers() {
        // GinRummyState holds only seats ONE and TWO and relies on Player.other, which works for
        // those two alone.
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
