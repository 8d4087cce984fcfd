/*
 * Scores Reversi positions for a generic search bot and orders its moves. evaluate converts the
 * state into a +1/-1/0 array from the evaluating player's side. Once twelve or fewer squares are
 * empty it returns the net disc count times 100; before that it adds square weights, softened next
 * to a taken corner, to eight points per unit of mobility difference. candidates puts high-weight
 * squares, corners first, at the front of the search.
 */
package com.obvora.core.reversi;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Reversi evaluation for {@link SearchBot}: square weights and mobility, exact disc count near the end. */
public final class ReversiBot implements SearchBot.Evaluation {

    /**
     * The evaluation has no instance fields, so this one object can serve every search.
     */
    public static final SearchBot BOT = new SearchBot(new ReversiBot());

    private static final int SIZE = 8;
    private static final int CELLS = SIZE * SIZE;
    private static final int[][] DIRECTIONS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    /** Classic square table: corners high, squares next to a corner bad, edges mildly good. */
    private static final int[] SQUARE = {
        100, -20, 10,  5,  5, 10, -20, 100,
        -20, -50, -2, -2, -2, -2, -50, -20,
         10,  -2,  1,  1,  1,  1,  -2,  10,
          5,  -2,  1,  0,  0,  1,  -2,   5,
          5,  -2,  1,  0,  0,  1,  -2,   5,
         10,  -2,  1,  1,  1,  1,  -2,  10,
        -20, -50, -2, -2, -2, -2, -50, -20,
        100, -20, 10,  5,  5, 10, -20, 100
    };

    private static final int[] CORNERS = {0, 7, 56, 63};

    /** Empty-square count at or below which evaluation turns to exact disc counting. */
    private static final int ENDGAME_EMPTIES = 12;

    private ReversiBot() {}

    @Override
    public int evaluate(GameState s, Player me) {
        int[] b = cells(s, me);
        int empty = 0, discs = 0;
        // cells gives +1 for our discs and -1 for theirs, so discs ends as our count minus theirs:
        // 30 against 25 gives 5.
        for (int c : b) { if (c == 0) empty++; discs += c; }

        // Endgame: weight every disc equally and score the exact count.
        if (empty <= ENDGAME_EMPTIES) return 100 * discs;

        int positional = 0;
        for (int i = 0; i < CELLS; i++) {
            // Multiplying by +1 or -1 adds the weight for our squares and subtracts it for the
            // opponent's.
            if (b[i] != 0) positional += b[i] * weight(b, i);
        }
        // Both sides' placements are counted on this board whoever is to move, so mobility does
        // not depend on the turn.
        int mobility = placements(b, 1) - placements(b, -1);
        return positional + 8 * mobility;
    }

    /** A negatively weighted square next to an occupied corner is no longer dangerous: it counts 5. */
    private static int weight(int[] b, int index) {
        int w = SQUARE[index];
        // Only negative weights change: index 9 (weight -50) with corner 0 taken by either side
        // has dx and dy both 1, so it scores 5.
        if (w < 0) {
            for (int corner : CORNERS) {
                int cx = corner % SIZE, cy = corner / SIZE;
                int dx = Math.abs(cx - index % SIZE), dy = Math.abs(cy - index / SIZE);
                if (b[corner] != 0 && dx <= 1 && dy <= 1) return 5;
            }
        }
        return w;
    }

    private static int[] cells(GameState s, Player me) {
        int[] b = new int[CELLS];
        for (int i = 0; i < CELLS; i++) {
            Piece p = s.pieceAt(i);
            b[i] = p == null ? 0 : (p.owner() == me ? 1 : -1);
        }
        return b;
    }

    private static int placements(int[] b, int mine) {
        int count = 0;
        for (int i = 0; i < CELLS; i++) if (b[i] == 0 && flanks(b, i, mine)) count++;
        return count;
    }

    private static boolean flanks(int[] b, int index, int mine) {
        int x = index % SIZE, y = index / SIZE;
        for (int[] d : DIRECTIONS) {
            int cx = x + d[0], cy = y + d[1], run = 0;
            // A direction counts only if at least one opponent disc is crossed and the run ends on
            // one of ours inside the board.
            while (cx >= 0 && cx < SIZE && cy >= 0 && cy < SIZE && b[cy * SIZE + cx] == -mine) {
                cx += d[0]; cy += d[1]; run++;
            }
            if (run > 0 && cx >= 0 && cx < SIZE && cy >= 0 && cy < SIZE && b[cy * SIZE + cx] == mine) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<Move> candidates(GameState state) {
        List<Move> moves = new ArrayList<>(state.legalMoves());
        // List.sort is stable, so equal weights keep legalMoves' order; a pass sorts with the
        // zero-weight squares.
        moves.sort(Comparator.comparingInt((Move m) -> m.isPass() ? 0 : -SQUARE[m.to()]));
        return moves;
    }
}
