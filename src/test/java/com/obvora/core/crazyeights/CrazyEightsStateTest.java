/*
 * Exercises CrazyEightsState built directly from hands, a draw pile, the top card id, the suit in
 * force, the mover and a final zero field, using the ids listed below. The tests cover naming a
 * suit with an eight, drawing when nothing fits, a blocked game ending after a round of passes,
 * and dealing and hiding hands in a view.
 */
package com.obvora.core.crazyeights;

import static org.junit.jupiter.api.Assertions.*;

import com.obvora.core.cards.Suit;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CrazyEightsStateTest {

    // Ids: 8C 7, 5C 4, 5H 30, KS 51, 2H 27, 3C 2, 9S 47.
    @Test
    void eightNamesTheSuitNoPlayDraws() {
        CrazyEightsState state = new CrazyEightsState(new int[][] {{7, 30, 51}, {2, 27, 47}}, new int[] {0},
                4, Suit.CLUBS, Player.ONE, 0);
        // An eight plays on anything and gives one move per suit to name, listed before 5H, which
        // matches the 5 on top. KS matches neither the rank nor clubs.
        assertEquals(List.of(Move.place(7, "clubs"), Move.place(7, "diamonds"), Move.place(7, "hearts"),
                Move.place(7, "spades"), Move.place(30)), state.legalMoves());
        CrazyEightsState named = state.apply(Move.place(7, "hearts"));
        // With hearts named only TWO's 2H fits; the 3C would have matched the old clubs suit and
        // is refused.
        assertEquals(List.of(Move.place(27)), named.legalMoves());
        assertThrows(IllegalArgumentException.class, () -> named.apply(Move.place(2)));
        state = named.apply(Move.place(27)).apply(Move.place(30));
        // TWO's 3C and 9S fit neither the 5H nor hearts, so drawing is the only move.
        assertEquals(List.of(CrazyEightsState.DRAW), state.legalMoves());
        state = state.apply(CrazyEightsState.DRAW);
        assertEquals(Player.TWO, state.toMove());
        assertEquals(3, state.hand(Player.TWO).size());
        // The drawn card (id 0) does not fit either, so TWO keeps the turn with three cards and
        // may only pass.
        assertEquals(List.of(Move.PASS), state.legalMoves());
    }

    @Test
    void emptyHandWinsAndARoundOfPassesBlocks() {
        CrazyEightsState last = new CrazyEightsState(new int[][] {{30}, {2, 47}}, new int[0], 4, Suit.CLUBS,
                Player.ONE, 0);
        // Playing the last card ends the game with ONE as the sole winner.
        assertEquals(Set.of(Player.ONE), last.apply(Move.place(30)).status().winners());
        // With an empty draw pile ONE's KS cannot follow 5H, and after one pass from each seat the
        // game is blocked, with ONE named the winner.
        CrazyEightsState blocked = new CrazyEightsState(new int[][] {{51}, {2, 47}}, new int[0], 30, Suit.HEARTS,
                Player.ONE, 0).apply(Move.PASS).apply(Move.PASS);
        assertEquals(Set.of(Player.ONE), blocked.status().winners());
        assertTrue(blocked.legalMoves().isEmpty());
    }

    @Test
    void dealAndViewHideOtherHands() {
        CrazyEightsState two = CrazyEightsState.initial(2, 1);
        CrazyEightsState view = two.viewFor(Set.of(Player.ONE));
        // Two seats get seven cards each and three seats get five each; a different seed deals ONE
        // a different hand.
        assertEquals(List.of(7, 7), List.of(two.hand(Player.ONE).size(), two.hand(Player.TWO).size()));
        // The view keeps only ONE's hand and returns TWO's as empty, yet ONE's legal moves stay
        // the same.
        assertEquals(List.of(), view.hand(Player.TWO));
        assertEquals(two.legalMoves(), view.legalMoves());
        assertEquals(5, CrazyEightsState.initial(3, 1).hand(Player.THREE).size());
        assertNotEquals(two.hand(Player.ONE), CrazyEightsState.initial(2, 2).hand(Player.ONE));
    }
}
