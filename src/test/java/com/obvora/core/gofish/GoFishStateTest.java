/*
 * Checks Go Fish asks, fishing, empty-hand turns, the end by books, and views that hide hands.
 * Each position is built directly from card ids per hand, a stock, book owners by rank and the
 * seat to move, then moves are applied and books, hands, hand sizes and the last ask are read
 * back.
 */
package com.obvora.core.gofish;

import static org.junit.jupiter.api.Assertions.*;

import com.obvora.core.cards.Card;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class GoFishStateTest {

    // Ids: aces 0, 13, 26, 39; 5C 4, 5D 17; 9C 8; KC 12.
    @Test
    void anAskTakesTheRankAndBooksElseGoFish() {
        GoFishState state = new GoFishState(new int[][] {{0, 4, 13}, {8, 26, 39}}, new int[] {17, 12}, owners(false),
                Player.ONE, null);
        // ONE asks TWO for aces. Taking 26 and 39 completes all four with 0 and 13, so rank 1 goes
        // to ONE's books and ONE keeps the turn.
        state = state.apply(Move.place(0, "2"));
        assertEquals(List.of(1), state.books(Player.ONE));
        assertEquals(List.of(Card.of(4)), state.hand(Player.ONE));
        assertEquals(List.of(Player.ONE, 1), List.of(state.toMove(), state.handSize(Player.TWO)));
        assertEquals(new GoFishState.Ask(Player.ONE, Player.TWO, 1), state.lastAsk());
        // TWO holds no five, so ONE fishes 17, the 5D; drawing the asked rank keeps the turn with
        // ONE.
        state = state.apply(Move.place(4, "2"));
        assertEquals(List.of(Player.ONE, 2), List.of(state.toMove(), state.handSize(Player.ONE)));
        // A second ask for fives fishes 12, the KC, which is not the asked rank, so the turn
        // passes to TWO.
        GoFishState fished = state.apply(Move.place(4, "2"));
        assertEquals(List.of(Player.TWO, 3), List.of(fished.toMove(), fished.handSize(Player.ONE)));
        // An ask for aces is refused here; TWO now holds only the 9C.
        assertThrows(IllegalArgumentException.class, () -> fished.apply(Move.place(0, "1")));
    }

    @Test
    void aSeatWithNoCardsDrawsOrPasses() {
        // With an empty hand the only move is to draw from the stock; when the stock is empty too,
        // PASS hands the turn on.
        GoFishState empty = new GoFishState(new int[][] {{}, {8, 4}}, new int[] {17}, owners(false), Player.ONE, null);
        assertEquals(List.of(GoFishState.DRAW), empty.legalMoves());
        GoFishState drawn = empty.apply(GoFishState.DRAW);
        assertEquals(List.of(Player.ONE, 1), List.of(drawn.toMove(), drawn.handSize(Player.ONE)));
        assertEquals(Player.TWO, new GoFishState(new int[][] {{}, {8, 4}}, new int[0], owners(false), Player.ONE, null)
                .apply(Move.PASS).toMove());
    }

    @Test
    void lastBookEndsTheGameMostBooksWin() {
        // Six books each are already down, so the aces are the last rank. TWO takes ONE's two aces
        // and wins seven books to six.
        GoFishState state = new GoFishState(new int[][] {{0, 13}, {26, 39}}, new int[0], owners(true), Player.TWO, null)
                .apply(Move.place(26, "1"));
        assertEquals(Set.of(Player.TWO), state.status().winners());
        assertTrue(state.legalMoves().isEmpty());
    }

    @Test
    void dealAndViewHideOtherHands() {
        GoFishState four = GoFishState.initial(4, 3);
        assertEquals(5, four.handSize(Player.FOUR));
        GoFishState view = four.viewFor(Set.of(Player.ONE));
        assertEquals(List.of(), view.hand(Player.TWO));
        assertEquals(5, view.handSize(Player.TWO));
        assertEquals(four.legalMoves(), view.legalMoves());
        assertNotEquals(four.hand(Player.ONE), GoFishState.initial(4, 4).hand(Player.ONE));
    }

    /** No books down, or every rank but aces: even ranks ONE's, odd ranks TWO's. */
    private static int[] owners(boolean down) {
        int[] owners = new int[14];
        // Indices 0 and 1 stay -1 either way; with down set, rank 6 gives 0 and rank 7 gives 1.
        Arrays.setAll(owners, rank -> down && rank > 1 ? rank % 2 : -1);
        return owners;
    }
}
