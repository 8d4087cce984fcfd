/*
 * Exercises ChessState through move application, legality checks and game status. Positions come
 * either from `play`, which replays from-to square pairs from the opening, or from decoding a
 * FEN-like string whose last field is the quiet-move count. Each test then checks isLegal,
 * legalMoves, pieceAt, encode or status. Squares count from a1 = 0 along each rank, so e1 is 4 and
 * g1 is 6. The bot test fixes the Rng seed and node budget so the choice is repeatable.
 */
package com.obvora.core.chess;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChessStateTest {

    /**
     * Reads the squares as consecutive from-to pairs, so an odd-length array fails on squares[i +
     * 1]. apply throws IllegalArgumentException on an illegal move, as the castling test shows, so
     * a bad script fails at the step that broke.
     */
    private static ChessState play(ChessState state, int... squares) {
        for (int i = 0; i < squares.length; i += 2) {
            state = state.apply(Move.of(squares[i], squares[i + 1]));
        }
        return state;
    }

    @Test
    void botFindsTheFoolsMate() {
        // f3 e5 g4: the queen mates on h4.
        ChessState state = play(ChessState.initial(), 13, 21, 52, 36, 14, 30);
        // TWO is to move after three plies; with seed 1 and 3000 nodes it must find the mate in
        // one from d8 (59) to h4 (31).
        Move move = ChessBot.BOT.choose(state, Player.TWO, BotLevel.NORMAL, new Rng(1), Budget.nodes(3000));
        assertEquals(Move.of(59, 31), move);
        assertEquals(GameStatus.TWO_WINS, state.apply(move).status());
    }

    @Test
    void castlingNeedsRightsEmptySquaresAndNoCheckOnTheKingsPath() {
        ChessState both = ChessState.decode("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0");
        // Both sides of the king are clear and the rights field KQkq grants both, so e1-g1 and
        // e1-c1 are each legal.
        assertTrue(both.isLegal(Move.of(4, 6)) && both.isLegal(Move.of(4, 2)));
        ChessState castled = both.apply(Move.of(4, 6));
        assertEquals(new Piece(ChessState.ROOK, Player.ONE), castled.pieceAt(5));
        assertNull(castled.pieceAt(7));
        // The encoding shows the king on g1 and the rook on f1, TWO to move, only the kq rights
        // left, and the quiet count raised from 0 to 1.
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1", castled.encode());
        // A rook on f8 covers f1, which the king would cross; b1 attacked does not stop the long castle.
        ChessState crossed = ChessState.decode("1r2kr2/8/8/8/8/8/8/R3K2R w KQ - 0");
        assertFalse(crossed.isLegal(Move.of(4, 6)));
        assertTrue(crossed.isLegal(Move.of(4, 2)));
        // No castling out of check, nor once the rook has moved.
        ChessState checked = ChessState.decode("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0");
        assertFalse(checked.isLegal(Move.of(4, 6)) || checked.isLegal(Move.of(4, 2)));
        // The h1 rook goes to h2 and back while TWO's a8 rook visits a7 (56 to 48) and returns.
        // The board matches the start again, but ONE's king-side right is gone and the queen-side
        // right survives.
        ChessState moved = play(both, 7, 15, 56, 48, 15, 7, 48, 56);
        assertFalse(moved.isLegal(Move.of(4, 6)));
        assertTrue(moved.isLegal(Move.of(4, 2)));
        assertThrows(IllegalArgumentException.class, () -> moved.apply(Move.of(4, 6)));
    }

    @Test
    void enPassantTakesThePawnThatPassedOnlyAtOnce() {
        // e4 a6 e5 d5: exd6 takes the d5 pawn.
        ChessState state = play(ChessState.initial(), 12, 28, 48, 40, 28, 36, 51, 35);
        // 36 is e5 and 43 is d6. The pawn lands on the empty d6 and removes the d5 pawn (35)
        // beside it.
        ChessState taken = state.apply(Move.of(36, 43));
        assertNull(taken.pieceAt(35));
        assertEquals(new Piece(ChessState.PAWN, Player.ONE), taken.pieceAt(43));
        // After the quiet pair h2-h3 and h7-h6 (15-23, 55-47), the chance has lapsed and the same
        // capture is no longer legal.
        assertFalse(play(state, 15, 23, 55, 47).isLegal(Move.of(36, 43)));
    }

    @Test
    void aPawnOnTheLastRankMustPromote() {
        ChessState state = ChessState.decode("8/P6k/8/8/8/8/8/K7 w - - 0");
        // The a7 pawn can only reach a8, and each of the four promotion pieces gives its own move,
        // so filtering on from-square 48 counts exactly the promotions.
        List<Move> promotions = state.legalMoves().stream().filter(m -> m.from() == 48).toList();
        assertEquals(4, promotions.size());
        // A plain Move.of with no promotion piece is not legal for a pawn reaching the last rank.
        assertFalse(state.isLegal(Move.of(48, 56)));
        ChessState knight = state.apply(new Move(List.of(48, 56), ChessState.KNIGHT));
        assertEquals(new Piece(ChessState.KNIGHT, Player.ONE), knight.pieceAt(56));
    }

    @Test
    void mateLosesWhileStalemateAndTheFiftyMoveRuleDraw() {
        // The rook goes from a1 to a8 (0 to 56) against a king boxed in by its own pawns, and the
        // result is mate, a win for the mover.
        ChessState mate = ChessState.decode("6k1/5ppp/8/8/8/8/8/R5K1 w - - 0").apply(Move.of(0, 56));
        assertEquals(GameStatus.ONE_WINS, mate.status());
        assertTrue(mate.legalMoves().isEmpty());
        ChessState stalemate = ChessState.decode("7k/5Q2/6K1/8/8/8/8/8 b - - 0");
        assertEquals(GameStatus.DRAW, stalemate.status());
        // The quiet count is 99 before a rook move, so this move reaches the limit: the game is
        // drawn and no moves are left.
        ChessState fifty = ChessState.decode("7k/8/6K1/8/8/8/8/R7 w - - 99").apply(Move.of(0, 1));
        assertEquals(GameStatus.DRAW, fifty.status());
        assertTrue(fifty.legalMoves().isEmpty());
        assertEquals(GameStatus.IN_PROGRESS, ChessState.initial().status());
    }
}
