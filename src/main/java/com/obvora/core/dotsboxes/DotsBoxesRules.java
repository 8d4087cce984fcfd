package com.obvora.core.dotsboxes;

import com.obvora.core.game.GameRules;

/** Dots and Boxes: four by four boxes on a 9x9 grid of dots, edges and boxes. */
public final class DotsBoxesRules implements GameRules {

    public static final DotsBoxesRules INSTANCE = new DotsBoxesRules();

    private DotsBoxesRules() {}

    @Override
    public String id() {
        return "dots_boxes";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return DotsBoxesState.SIZE;
    }

    @Override
    public int height() {
        return DotsBoxesState.SIZE;
    }
}
