/*
 * Supplies Connect Four's fixed parameters through one shared instance: its id, a limit of two
 * players, and grid sizes read from ConnectFourState's constants.
 */
package com.obvora.core.connectfour;

import com.obvora.core.game.GameRules;

/** Connect Four on the 7x6 grid. */
public final class ConnectFourRules implements GameRules {

    public static final ConnectFourRules INSTANCE = new ConnectFourRules();

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private ConnectFourRules() {}

    @Override
    public String id() {
        return "connect_four";
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public int width() {
        return ConnectFourState.WIDTH;
    }

    @Override
    public int height() {
        return ConnectFourState.HEIGHT;
    }
}
