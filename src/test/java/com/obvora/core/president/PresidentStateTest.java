/*
 * Exercises the President card game state through three tests, each checked only through its
 * public moves and hands. Two tests build exact positions with the constructor: one covers trick
 * play with sets, and one covers the card exchange that follows a finished hand. The third plays a
 * seeded five-seat game to its end, each move chosen through the mover's own view. The `sizes`
 * helper turns a state into a list of hand sizes, so several counts can be compared in one
 * assertion.
 */
package com.obvora.core.president;

import static org.junit.jupiter.api.Assertions.*;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class PresidentStateTest {

    // Ids: 5s 4, 17, 30; QC 11; 6s 5, 18; 9C 8; 2C 1; JC 10.
    @Test
    void aSetIsBeatenOnlyByAHigherSetOfItsCount() {
        PresidentState state = new PresidentState(0, Player.ONE, new int[][] {{4, 11, 17, 30}, {1, 5, 8, 18}, {20},
                {21}}, new int[0], new int[0], 0, 0, new int[4], 0);
        // The expected 8 fits ONE's hand of three fives and the queen: four single cards, three
        // different pairs of fives and one triple.
        assertEquals(8, state.legalMoves().size());
        state = state.apply(new Move(List.of(4, 17), null));
        // After a pair of fives, TWO's only pair is its sixes (5, 18); its 9C and 2C are singles
        // and cannot answer a pair, so the choice is that pair or a pass.
        assertEquals(List.of(new Move(List.of(5, 18), null), Move.PASS), state.legalMoves());
        state = state.apply(state.legalMoves().get(0));
        // THREE and FOUR hold one card each, and ONE is left with a queen and a five, so none of
        // them can beat the pair of sixes and each may only pass.
        for (int pass = 0; pass < 3; pass++) {
            assertEquals(List.of(Move.PASS), state.legalMoves());
            state = state.apply(Move.PASS);
        }
        // Three passes close the trick, so its winner, TWO, leads a fresh one and may play any
        // single card it still holds.
        assertEquals(Player.TWO, state.toMove());
        assertEquals(List.of(Move.place(8), Move.place(1)), state.legalMoves());
    }

    @Test
    void losersGiveTheirBestWinnersTheirChoice() {
        // ONE goes out by playing its only card, which ends the hand and opens the exchange phase
        // (phase 1) with new hand sizes of 12, 15, 14 and 11.
        PresidentState state = new PresidentState(0, Player.ONE, new int[][] {{10}, {}, {}, {5, 18, 30}},
                new int[] {1, 2}, new int[0], 0, 0, new int[4], 5).apply(Move.place(10));
        assertEquals(List.of(1, Player.TWO, List.of(12, 15, 14, 11)),
                List.of(state.phase(), state.toMove(), sizes(state, 4)));
        // Finds the strongest power in FOUR's hand, so the next line can check that TWO received
        // at least two cards at least that strong.
        int best = state.hand(Player.FOUR).stream().mapToInt(c -> PresidentState.power(c.id())).max().orElseThrow();
        assertTrue(state.hand(Player.TWO).stream().filter(c -> PresidentState.power(c.id()) >= best).count() >= 2);
        // TWO's first legal move hands a card back, and its `from()` is the id of the card that
        // lands in FOUR's hand.
        Move back = state.legalMoves().get(0);
        state = state.apply(back);
        assertTrue(state.hand(Player.FOUR).contains(Card.of(back.from())));
        assertEquals(List.of(1, Player.THREE, 1),
                List.of(state.phase(), state.toMove(), state.legalMoves().get(0).path().size()));
        // THREE's one-card return completes the exchange: play resumes in phase 0 with every hand
        // at 13 of the 52 cards.
        state = state.apply(state.legalMoves().get(0));
        assertEquals(List.of(0, List.of(13, 13, 13, 13)), List.of(state.phase(), sizes(state, 4)));
        assertTrue(state.hand(state.toMove()).contains(Card.of(2)));
    }

    @Test
    void fiveHandsPlayOutEachSeatSeeingItsHand() {
        // 52 cards dealt to five seats gives two hands of 11 and three of 10.
        GameState state = PresidentState.initial(5, 7);
        assertEquals(List.of(11, 11, 10, 10, 10), sizes((PresidentState) state, 5));
        assertNotEquals(state.encode(), PresidentState.initial(5, 8).encode());
        for (int moves = 0; !state.status().isOver(); moves++) {
            // At each step the mover's view must offer exactly the real legal moves, while the
            // next seat's hand shows as empty.
            PresidentState view = (PresidentState) state.viewFor(Set.of(state.toMove()));
            assertEquals(state.legalMoves(), view.legalMoves());
            assertEquals(List.of(), view.hand(Player.of((state.toMove().ordinal() + 1) % 5)));
            state = state.apply(state.legalMoves().get(0));
            // The 5000-move cap turns an endless loop into a failure instead of a hang.
            assertTrue(moves < 5000);
        }
        assertFalse(state.status().winners().isEmpty());
    }

    /**
     * Lists the hand size of seats 0 to players - 1, in seat order.
     */
    private static List<Integer> sizes(PresidentState state, int players) {
        return IntStream.range(0, players).mapToObj(s -> state.hand(Player.of(s)).size()).toList();
    }
}
