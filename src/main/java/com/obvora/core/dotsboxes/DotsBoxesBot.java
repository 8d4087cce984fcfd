package com.obvora.core.dotsboxes;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Heuristic Dots and Boxes search bot: completing captures outrank safe lines, and giving a box its third
 * edge is deferred until no safe edge remains.
 */
public final class DotsBoxesBot implements SearchBot.Evaluation {

    /** Shared search instance. */
    public static final SearchBot BOT = new SearchBot(new DotsBoxesBot());

    /**
     * The grid is 9 by 9 cells, so 4 rows of 4 boxes fill the 16 slots of BOXES.
     */
    private static final int SIZE = 9;
    /** Cells of the boxes, which occupy the odd-odd cells of the grid. */
    private static final int[] BOXES = new int[16];

    static {
        int n = 0;
        for (int r = 1; r < SIZE; r += 2) {
            for (int c = 1; c < SIZE; c += 2) {
                // Flat index is r * SIZE + c. For example, box (1,1) is 10 and box (7,7) is 70.
                BOXES[n++] = r * SIZE + c;
            }
        }
    }

    private DotsBoxesBot() {
    }

    @Override
    public int evaluate(GameState state, Player side) {
        DotsBoxesState d = (DotsBoxesState) state;
        // Each box of score lead is worth 100.
        int lead = 100 * (d.score(side) - d.score(side.other()));
        // Unclaimed three-edge boxes favour the side to move, who can take them.
        int spare = 0;
        for (int box : BOXES) {
            if (state.pieceAt(box) == null && sides(state, box) == 3) {
                spare++;
            }
        }
        // A spare box counts 80, less than a claimed box's 100, because it is not yet taken.
        int store = spare * 80 * (state.toMove() == side ? 1 : -1);
        return lead + store;
    }

    private static int sides(GameState state, int box) {
        int n = 0;
        // Boxes sit at odd-odd cells, so all four neighbouring edge cells are inside the grid.
        for (int edge : new int[]{box - 1, box + 1, box - SIZE, box + SIZE}) {
            if (state.pieceAt(edge) != null) {
                n++;
            }
        }
        return n;
    }

    /** The boxes the edge borders (one on the rim, two otherwise). */
    private static List<Integer> beside(int edge) {
        int c = edge % SIZE;
        int r = edge / SIZE;
        List<Integer> out = new ArrayList<>(2);
        // An edge in an odd column and even row lies between the boxes above and below it. A rim
        // edge has only one of them.
        if ((c & 1) == 1) { // horizontal edge
            if (r > 0) {
                out.add(edge - SIZE);
            }
            if (r < SIZE - 1) {
                out.add(edge + SIZE);
            }
        } else {
            if (c > 0) {
                out.add(edge - 1);
            }
            if (c < SIZE - 1) {
                out.add(edge + 1);
            }
        }
        return out;
    }

    /** Closing edges first, safe edges next; giving a box its third side waits until it cannot be avoided. */
    @Override
    public List<Move> candidates(GameState state) {
        List<Move> capture = new ArrayList<>();
        List<Move> safe = new ArrayList<>();
        List<Move> gives = new ArrayList<>();
        for (Move move : state.legalMoves()) {
            int worst = 0;
            for (int box : beside(move.to())) {
                worst = Math.max(worst, sides(state, box));
            }
            (worst == 3 ? capture : worst == 2 ? gives : safe).add(move);
        }
        // The capture list is reused as the result, in the order captures, safe edges, then giving
        // edges.
        capture.addAll(safe);
        capture.addAll(gives);
        return capture;
    }

    @Override
    public List<Move> noisy(GameState state) {
        // Only the first capturing edge is returned. An empty list means the position is quiet.
        for (Move move : state.legalMoves()) {
            for (int box : beside(move.to())) {
                if (sides(state, box) == 3) {
                    return List.of(move);
                }
            }
        }
        return List.of();
    }
}
