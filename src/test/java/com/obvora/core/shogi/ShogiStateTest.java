/*
 * Exercises the Shogi state through three tests. `opened` plays one pawn move per side so that the
 * two bishops face each other along a diagonal. The tests check that the bot returns a legal move,
 * that captured pieces go to the hand unpromoted and can be dropped (with an encode/decode round
 * trip), and a decoded position covering the drop rules, forced promotion and a mating drop. Drops
 * are built by `drop`, which puts a negative marker in front of the target square.
 */
package com.obvora.core.shogi;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ShogiStateTest {

    /** Both bishop diagonals opened: ONE's bishop on 10 sees TWO's on 70. */
    private static ShogiState opened() {
        return ShogiState.initial().apply(Move.of(20, 29)).apply(Move.of(60, 51));
    }

    /**
     * A drop move's path starts with -2 - k, where k picks the hand piece: k = 0 gives -2 for a
     * pawn, and k = 5 gives -7 for a bishop. In these tests 2 is the knight, 4 the gold and 6 the
     * rook.
     */
    private static Move drop(int k, int to) {
        return new Move(List.of(-2 - k, to), null);
    }

    @Test
    void botPlaysALegalMove() {
        ShogiState state = opened();
        Move move = ShogiBot.BOT.choose(state, Player.ONE, BotLevel.NORMAL, new Rng(1), Budget.nodes(300));
        assertTrue(state.isLegal(move));
    }

    @Test
    void capturedPiecesGoToHandUnpromotedAndAreDropped() {
        ShogiState state = opened();
        // The "horse" promotion token turns the bishop into a promoted piece as it captures on 70.
        Move promote = new Move(List.of(10, 70), "horse");
        assertTrue(state.isLegal(Move.of(10, 70)), "promotion is optional");
        state = state.apply(promote);
        assertEquals(new Piece("horse", Player.ONE), state.pieceAt(70));
        assertEquals(1, state.handCount(Player.ONE, "bishop"));
        // TWO's piece on 78 takes the horse on 70.
        state = state.apply(Move.of(78, 70));
        assertEquals(1, state.handCount(Player.TWO, "bishop"), "the horse returns to hand as a bishop");
        // An encode/decode round trip must give back an equal state, hand counts included.
        assertEquals(state, ShogiState.decode(state.encode()));
        Move bishopDrop = drop(5, 40);
        assertTrue(ShogiState.isDrop(bishopDrop));
        assertEquals("bishop", ShogiState.dropType(bishopDrop));
        state = state.apply(bishopDrop);
        assertEquals(0, state.handCount(Player.ONE, "bishop"));
        ShogiState last = state;
        assertThrows(IllegalArgumentException.class, () -> last.apply(drop(6, 41)), "no rook in hand");
    }

    @Test
    void dropRestrictionsForcedPromotionAndMate() {
        // TWO's king in the corner (80), hemmed in by its lance (79) and pawn (70); ONE's gold on
        // 62 guards 71. ONE holds a pawn, a knight and a gold.
        ShogiState state = ShogiState.decode("K......../........./........./P......../"
                + "........./........./........G/.P.....p./.......lk PNG 1");
        List<Move> legal = state.legalMoves();
        assertTrue(legal.contains(drop(0, 38)));
        assertFalse(legal.contains(drop(0, 36)), "second pawn on a file");
        assertFalse(legal.contains(drop(0, 76)), "pawn on the last rank");
        assertFalse(legal.contains(drop(0, 71)), "pawn drop that mates");
        assertTrue(legal.contains(drop(2, 56)));
        assertFalse(legal.contains(drop(2, 65)), "knight that could never move");
        // The pawn on 64 may reach 73 only with the "tokin" promotion token.
        assertTrue(legal.contains(new Move(List.of(64, 73), "tokin")));
        assertFalse(legal.contains(Move.of(64, 73)), "pawn must promote on the last rank");

        // Dropping the gold (k = 4) on 71 gives check with no legal reply.
        ShogiState mated = state.apply(drop(4, 71));
        assertTrue(mated.inCheck());
        assertTrue(mated.legalMoves().isEmpty(), "70-61 would leave the king in check");
        assertEquals(GameStatus.ONE_WINS, mated.status());
    }
}
