package com.obvora.core.game;

/** A seat at the table. Two-player games use ONE and TWO; Chinese checkers seats all six. */
public enum Player {
    ONE, TWO, THREE, FOUR, FIVE, SIX;

    private static final Player[] ALL = values();

    /** The opponent in a two-player game: ONE and TWO swap, other seats have no single opponent. */
    public Player other() {
        return switch (this) {
            case ONE -> TWO;
            case TWO -> ONE;
            default -> throw new IllegalStateException(this + " has no single opponent");
        };
    }

    /** The seat's character in encodings, '1' to '6'. */
    public char code() {
        return (char) ('1' + ordinal());
    }

    /** Reads {@link #code()} back; any other char is refused. */
    public static Player fromCode(char code) {
        int index = code - '1';
        if (index < 0 || index >= ALL.length) {
            throw new IllegalArgumentException("Not a player code: " + code);
        }
        return ALL[index];
    }

    /** The seat with this ordinal. */
    public static Player of(int ordinal) {
        return ALL[ordinal];
    }
}
