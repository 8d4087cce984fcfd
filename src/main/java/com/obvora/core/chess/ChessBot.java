package com.obvora.core.chess;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The chess brain: material, with small bonuses for advanced pawns, central knights and
 * bishops, and pawns sheltering the king. Captures and promotions are searched first, and
 * quiescence follows the captures so exchanges are settled before a position is scored.
 */
public final class ChessBot implements SearchBot.Evaluation {

    /** The ready-made bot for Easy, Normal and Hard. */
    public static final SearchBot BOT = new SearchBot(new ChessBot());

    private ChessBot() {
    }

    /** Material with the pawn at 100; the king is never traded, so it counts 0. */
    static int value(String type) {
        return switch (type) {
            case ChessState.PAWN -> 100;
            case ChessState.KNIGHT -> 320;
            case ChessState.BISHOP -> 330;
            case ChessState.ROOK -> 500;
            case ChessState.QUEEN -> 900;
            default -> 0;
        };
    }

    @Override
    public int evaluate(GameState state, Player seat) {
        // Built from ONE's side and negated for TWO at the end.
        int score = 0;
        for (int square = 0; square < 64; square++) {
            Piece piece = state.pieceAt(square);
            if (piece == null) {
                continue;
            }
            int worth = value(piece.type()) + placing(state, piece, square);
            score += piece.owner() == Player.ONE ? worth : -worth;
        }
        return seat == Player.ONE ? score : -score;
    }

    /** The positional part of a piece's worth; small next to any material difference. */
    private static int placing(GameState state, Piece piece, int square) {
        int file = ChessState.file(square);
        int rank = ChessState.rank(square);
        // Ranks counted from the owner's side: a White pawn on its home rank has advanced 0.
        int ahead = piece.owner() == Player.ONE ? rank : 7 - rank;
        // 0 on the rim, 3 on the four centre squares.
        int edge = Math.min(Math.min(file, 7 - file), Math.min(rank, 7 - rank));
        return switch (piece.type()) {
            // A pawn one step from promotion gains 25.
            case ChessState.PAWN -> 5 * (ahead - 1);
            // A knight on the rim covers half the squares it covers in the centre.
            case ChessState.KNIGHT -> 6 * edge;
            case ChessState.BISHOP -> 3 * edge;
            case ChessState.KING -> shelter(state, piece.owner(), file, rank);
            default -> 0;
        };
    }

    /** 10 for each own pawn on the three squares just in front of the king. */
    private static int shelter(GameState state, Player owner, int file, int rank) {
        int front = rank + (owner == Player.ONE ? 1 : -1);
        if (front < 0 || front > 7) {
            return 0;
        }
        int shelter = 0;
        for (int f = Math.max(0, file - 1); f <= Math.min(7, file + 1); f++) {
            Piece guard = state.pieceAt(front * 8 + f);
            if (guard != null && guard.owner() == owner && ChessState.PAWN.equals(guard.type())) {
                shelter += 10;
            }
        }
        return shelter;
    }

    @Override
    public List<Move> candidates(GameState state) {
        // Every legal move stays; only the order changes. The sort is stable, so quiet moves keep
        // their generation order.
        List<Move> moves = new ArrayList<>(state.legalMoves());
        moves.sort(Comparator.comparingInt(move -> -order(state, move)));
        return moves;
    }

    @Override
    public List<Move> noisy(GameState state) {
        List<Move> captures = new ArrayList<>();
        for (Move move : state.legalMoves()) {
            if (victim(state, move) != null) {
                captures.add(move);
            }
        }
        captures.sort(Comparator.comparingInt(move -> -order(state, move)));
        return captures;
    }

    /**
     * Captures first, most valuable victim then least valuable attacker, then promotions by the
     * new piece's worth, then quiet moves at 0. Pawn takes queen scores 1000 + 9000 - 10 = 9990;
     * the cheapest capture, queen takes pawn, 1000 + 1000 - 90 = 1910, still above any plain
     * promotion.
     */
    private static int order(GameState state, Move move) {
        int score = 0;
        String victim = victim(state, move);
        if (victim != null) {
            score = 1000 + 10 * value(victim) - value(state.pieceAt(move.from()).type()) / 10;
        }
        if (move.promotion() != null) {
            score += value(move.promotion());
        }
        return score;
    }

    /** The type a legal move takes, or null; a pawn moving to another file always takes one. */
    private static String victim(GameState state, Move move) {
        Piece target = state.pieceAt(move.to());
        if (target != null) {
            return target.type();
        }
        // En passant: the diagonal step lands on an empty square and takes a pawn.
        boolean pawn = ChessState.PAWN.equals(state.pieceAt(move.from()).type());
        return pawn && ChessState.file(move.from()) != ChessState.file(move.to()) ? ChessState.PAWN : null;
    }
}
