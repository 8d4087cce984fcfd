package com.obvora.core.checkers;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * The Checkers brain: rank the position by material, crowned kings, how far the men have
 * pushed, and how close the kings are to the enemy; forcing captures are searched first.
 */
public final class CheckersBot implements SearchBot.Evaluation {

    /** The ready-made bot for Easy, Medium and Hard. */
    public static final SearchBot BOT = new SearchBot(new CheckersBot());

    /** Worth of a man. */
    private static final int MAN = 100;

    /** Worth of a king. */
    private static final int KING = 160;

    private CheckersBot() {
    }

    @Override
    public int evaluate(GameState view, Player seat) {
        int mine = 0;
        int theirs = 0;

        // Positional signal: men want to advance, kings to stay central.
        int position = 0;
        // Room for twelve squares per side, the count each side starts with. The guards below drop
        // any piece past the twelfth rather than overrun.
        int[] kings = new int[12];
        int kingCount = 0;
        int[] enemies = new int[12];
        int enemyCount = 0;

        for (int square = 0; square < 64; square++) {
            Piece piece = view.pieceAt(square);
            if (piece == null) {
                continue;
            }

            boolean king = CheckersState.KING.equals(piece.type());
            boolean own = piece.owner() == seat;
            int value = king ? KING : MAN;
            int placing = king ? centre(square) : advance(square, piece.owner());

            if (own) {
                mine += value;
                position += placing;
                if (king && kingCount < kings.length) {
                    kings[kingCount++] = square;
                }
            } else {
                // The enemy's placing counts against us.
                theirs += value;
                position -= placing;
                if (enemyCount < enemies.length) {
                    enemies[enemyCount++] = square;
                }
            }
        }

        int score = mine - theirs + position;

        // A material lead weighs more the emptier the board gets, so trading down while ahead pays.
        if (mine != theirs) {
            // The divisor is never zero here, because unequal totals mean at least one side has
            // material. Example: 300 against 200 adds 600*100/500 = 120, while 1000 against 900
            // adds only 31.
            score += 600 * (mine - theirs) / (mine + theirs);
        }

        // Ahead, hunt: close the distance to the nearest enemy piece. Small next to material and
        // position, it is just enough to walk a king toward the remaining enemy pieces.
        if (mine > theirs && enemyCount > 0) {
            for (int i = 0; i < kingCount; i++) {
                // No real distance on this board exceeds 7, so 14 is always replaced once an enemy
                // exists.
                int nearest = 14;
                for (int e = 0; e < enemyCount; e++) {
                    nearest = Math.min(nearest, distance(kings[i], enemies[e]));
                }
                // Example: a king seven squares from the nearest enemy costs 28.
                score -= 4 * nearest;
            }
        }

        return score;
    }

    /** How far a man has pushed toward the far side; a man still on its home rank keeps a small bonus. */
    private static int advance(int square, Player owner) {
        int rank = CheckersState.rank(square);
        int progress = owner == Player.ONE ? rank : 7 - rank;
        // Progress 0 scores 6, the same as progress 2. A ONE man on rank 5 scores 15.
        return progress == 0 ? 6 : 3 * progress;
    }

    /** A small nudge toward the centre, where a king covers most of the board. */
    private static int centre(int square) {
        int file = CheckersState.file(square);
        int rank = CheckersState.rank(square);
        int edge = Math.min(Math.min(file, 7 - file), Math.min(rank, 7 - rank));
        // edge runs from 0 to 3, so the bonus is 0 on the rim and 9 on the middle ranks and files.
        return 3 * edge;
    }

    /** King distance - the Chebyshev distance between two diagonal squares. */
    private static int distance(int a, int b) {
        return Math.max(
                Math.abs(CheckersState.file(a) - CheckersState.file(b)),
                Math.abs(CheckersState.rank(a) - CheckersState.rank(b)));
    }

    @Override
    public List<Move> candidates(GameState view) {
        List<Move> moves = view.legalMoves();
        // Captures are compulsory: search the longest chains first.
        if (moves.size() < 2 || !isCapture(moves.get(0))) {
            return moves;
        }
        List<Move> ordered = new ArrayList<>(moves);
        // Path size is landings plus one. List.sort is stable, so chains of equal length keep
        // their generation order.
        ordered.sort((a, b) -> Integer.compare(b.path().size(), a.path().size()));
        return ordered;
    }

    @Override
    public List<Move> noisy(GameState view) {
        // Quiescence: a capture can be launched - or cashed in - on any ply, so the leaf keeps
        // widening it. A quiet leaf stands pat.
        List<Move> moves = view.legalMoves();
        return !moves.isEmpty() && isCapture(moves.get(0)) ? candidates(view) : List.of();
    }

    /** Whether {@code move} takes a piece: the first leg of its path jumps two rows. */
    private static boolean isCapture(Move move) {
        // A plain step changes rank by 1 and a jump by 2; path.get(1) is the first landing.
        return move.path().size() >= 2
                && Math.abs(CheckersState.rank(move.path().get(1)) - CheckersState.rank(move.from())) == 2;
    }
}
