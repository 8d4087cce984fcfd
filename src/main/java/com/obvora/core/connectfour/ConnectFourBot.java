package com.obvora.core.connectfour;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Evaluation and move ordering for a {@link SearchBot} playing Connect Four.
 *
 * <p>The evaluation scores every four-cell window on the board: a window holding
 * only one side's discs is worth more the more discs it holds, and a window with
 * discs of both sides is worth nothing.
 */
public final class ConnectFourBot implements SearchBot.Evaluation {

    /** The search bot using this evaluation. */
    public static final SearchBot BOT = new SearchBot(new ConnectFourBot());

    /** Reward for an open run of n same-coloured discs, indexed by n. */
    private static final int[] OPEN_ROW = {0, 1, 8, 40};

    /**
     * CENTRE is 7 / 2 = 3, the middle of columns 0 to 6.
     */
    private static final int CENTRE = ConnectFourState.WIDTH / 2;

    private ConnectFourBot() {
    }

    @Override
    public int evaluate(GameState position, Player perspective) {
        // Map every cell onto the evaluating side's frame once, so the window
        // arithmetic below is linear (+1 mine, -1 theirs, 0 empty), and score the
        // open lines in each direction.
        int[] frame = new int[ConnectFourState.WIDTH * ConnectFourState.HEIGHT];
        for (int cell = 0; cell < frame.length; cell++) {
            Piece piece = position.pieceAt(cell);
            frame[cell] = piece == null ? 0 : piece.owner() == perspective ? 1 : -1;
        }
        int score = 0;
        for (int row = 0; row < ConnectFourState.HEIGHT; row++) {
            // Prefer the centre column slightly.
            score += 3 * frame[ConnectFourState.square(CENTRE, row)];
            // Every cell starts four windows. Windows that run off the board score 0, so each
            // on-board window is counted exactly once.
            for (int column = 0; column < ConnectFourState.WIDTH; column++) {
                score += row(frame, column, row, 1, 0)
                        + row(frame, column, row, 0, 1)
                        + row(frame, column, row, 1, 1)
                        + row(frame, column, row, 1, -1);
            }
        }
        return score;
    }

    /** The score of the four-cell window starting here in the given direction. */
    private static int row(int[] frame, int column, int row, int dx, int dy) {
        // Columns only need an upper check because dx is never negative. Rows need both checks
        // because dy can be -1.
        int endColumn = column + 3 * dx;
        int endRow = row + 3 * dy;
        if (endColumn >= ConnectFourState.WIDTH
                || endRow < 0 || endRow >= ConnectFourState.HEIGHT) {
            return 0;                             // window runs off the board
        }
        int mine = 0;
        int theirs = 0;
        for (int offset = 0; offset < 4; offset++) {
            int value = frame[ConnectFourState.square(
                    column + offset * dx, row + offset * dy)];
            if (value > 0) {
                mine++;
            } else if (value < 0) {
                theirs++;
            }
        }
        if (mine > 0 && theirs > 0) {
            return 0;                             // a dead line
        }
        // A window of four of one side scores the same 40 as three. An empty window scores 0
        // because OPEN_ROW[0] is 0; two of mine and none of theirs scores 8.
        return mine > 0 ? OPEN_ROW[Math.min(mine, 3)]
                : -OPEN_ROW[Math.min(theirs, 3)];
    }

    @Override
    public List<Move> candidates(GameState position) {
        // Consider the centre columns first, so alpha-beta cuts off sooner.
        List<Move> moves = new ArrayList<>(position.legalMoves());
        // The column is the square modulo WIDTH. The sort is stable, so the order is 3, 2, 4, 1,
        // 5, 0, 6.
        moves.sort(Comparator.comparingInt(move -> Math.abs(move.to() % ConnectFourState.WIDTH - CENTRE)));
        return moves;
    }
}
