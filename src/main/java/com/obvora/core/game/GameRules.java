package com.obvora.core.game;

/** What a game is, as the registry and the screens see it. */
public interface GameRules {

    /** The registry key, for example "connect_four". */
    String id();

    int maxPlayers();

    /** The board grid's width; 0 for a game without a board grid. */
    int width();

    int height();
}
