package com.obvora.core.ui;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;

import java.util.ArrayList;
import java.util.List;

/**
 * The counted pieces ({@link GameState#countAt}) that one move carried from square to square, found by
 * comparing the position before and after it over the rules' board grid. What left the move's own
 * square travels first (phase 0); pieces that a capture or a hit moved afterwards travel next (phase 1).
 */
public final class CountedWorldMoveAnimation {

    /** {@code count} pieces travelling from {@code from} to {@code to} in {@code phase}. */
    public record Transfer(int from, int to, int count, int phase) {
    }

    private CountedWorldMoveAnimation() {}

    /** The transfers that turned {@code previous} into {@code state}; empty when nothing counted moved. */
    public static List<Transfer> between(GameState previous, GameState state, int lastFrom, int lastTo) {
        int cells = state.rules().width() * state.rules().height();
        int[] lost = new int[cells];
        int[] gained = new int[cells];
        for (int square = 0; square < cells; square++) {
            int before = previous.countAt(square);
            int after = state.countAt(square);
            Piece was = previous.pieceAt(square);
            Piece now = state.pieceAt(square);
            if (was != null && now != null && was.owner() != now.owner()) {
                // A square taken over (a hit, a capture): its old pieces left and new ones came.
                lost[square] = before;
                gained[square] = after;
            } else {
                lost[square] = Math.max(0, before - after);
                gained[square] = Math.max(0, after - before);
            }
        }
        List<Transfer> transfers = new ArrayList<>();
        if (lastFrom >= 0 && lastFrom < cells && lost[lastFrom] > 0) {
            // The move's own pieces land on its target first, then on the other squares that gained.
            if (lastTo >= 0 && lastTo < cells) {
                carry(lastFrom, lastTo, lost, gained, 0, transfers);
            }
            for (int square = 0; square < cells; square++) {
                carry(lastFrom, square, lost, gained, 0, transfers);
            }
        }
        for (int from = 0; from < cells; from++) {
            for (int to = 0; to < cells && lost[from] > 0; to++) {
                carry(from, to, lost, gained, 1, transfers);
            }
        }
        return transfers;
    }

    /** Moves as many pieces as both squares allow from {@code from} to {@code to}. */
    private static void carry(int from, int to, int[] lost, int[] gained, int phase, List<Transfer> out) {
        int count = Math.min(lost[from], gained[to]);
        if (from != to && count > 0) {
            lost[from] -= count;
            gained[to] -= count;
            out.add(new Transfer(from, to, count, phase));
        }
    }
}
