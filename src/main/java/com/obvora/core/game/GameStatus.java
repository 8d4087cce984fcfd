package com.obvora.core.game;

import java.util.Set;

/** Whether a game is over and who won it; an ended game with no winners is a draw. */
public record GameStatus(boolean isOver, Set<Player> winners) {

    public static final GameStatus IN_PROGRESS = new GameStatus(false, Set.of());
    public static final GameStatus DRAW = new GameStatus(true, Set.of());
    public static final GameStatus ONE_WINS = winFor(Player.ONE);
    public static final GameStatus TWO_WINS = winFor(Player.TWO);

    public GameStatus {
        winners = Set.copyOf(winners);
    }

    public static GameStatus winFor(Player winner) {
        return new GameStatus(true, Set.of(winner));
    }

    /** An ended game shared by every seat listed (several seats tied for first). */
    public static GameStatus winFor(Set<Player> winners) {
        return new GameStatus(true, winners);
    }
}
