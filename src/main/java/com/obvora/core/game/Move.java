package com.obvora.core.game;

import java.util.List;

/**
 * One move: the squares it touches in order, and an optional word. Board moves list their
 * squares; actions (pass, roll, stand, fold, ...) have an empty path and the action as the word.
 */
public record Move(List<Integer> path, String promotion) {

    public static final Move PASS = new Move(List.of(), "pass");
    public static final Move ROLL = new Move(List.of(), "roll");

    public Move {
        // Copied so a move can never change under a state that holds it.
        path = List.copyOf(path);
    }

    public static Move place(int square) {
        return new Move(List.of(square), null);
    }

    public static Move place(int square, String promotion) {
        return new Move(List.of(square), promotion);
    }

    public static Move of(int from, int to) {
        return new Move(List.of(from, to), null);
    }

    /** The first square of the path. */
    public int from() {
        return path.get(0);
    }

    /** The last square of the path. */
    public int to() {
        return path.get(path.size() - 1);
    }

    public boolean isSingle() {
        return path.size() == 1;
    }

    public boolean isPass() {
        return equals(PASS);
    }
}
