package com.obvora.core.ginrummy;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GinRummyStateTest {

    private static List<Card> cards(int... ids) {
        return IntStream.of(ids).mapToObj(Card::of).toList();
    }

    /** ONE to discard from A23 clubs, 456 diamonds, 789 hearts, 2 and K of spades. */
    private static GinRummyState knocking(int[] scores) {
        // TWO: 10 of hearts, 4 and 5 of clubs (laid off), 567 spades, three kings, 9 of diamonds.
        return new GinRummyState(List.of(cards(0, 1, 2, 16, 17, 18, 32, 33, 34, 40, 51),
                cards(35, 3, 4, 43, 44, 45, 25, 12, 38, 21)), cards(5, 6, 7, 8, 9), cards(50),
                Player.ONE, 1, null, scores, Player.ONE, 7);
    }

    @Test
    void theFaceUpCardTakenMayNotBeDiscardedAtOnce() {
        GinRummyState deal = GinRummyState.initial(3);
        assertEquals(10, deal.hand(Player.TWO).size());
        assertNotEquals(deal.hand(Player.ONE), GinRummyState.initial(4).hand(Player.ONE));
        Card top = deal.discardPile().get(0);
        assertEquals(List.of(Move.place(top.id()), GinRummyState.DRAW), deal.legalMoves());
        GinRummyState took = deal.apply(Move.place(top.id()));
        assertEquals(1, took.phase());
        assertTrue(took.discardPile().isEmpty());
        assertThrows(IllegalArgumentException.class, () -> took.apply(Move.place(top.id(), "discard")));
        GinRummyState drew = deal.apply(GinRummyState.DRAW);
        assertTrue(drew.isLegal(Move.place(drew.hand(Player.ONE).get(10).id(), "discard")));
    }

    @Test
    void aKnockScoresTheDeadwoodDifferenceAfterLayOffs() {
        GinRummyState state = knocking(new int[] {95, 0});
        // Deadwood 2 or 10 after the discard may knock; nothing leaves gin.
        assertTrue(state.isLegal(Move.place(51, "knock")) && state.isLegal(Move.place(40, "knock")));
        assertFalse(state.isLegal(Move.place(0, "knock")) || state.isLegal(Move.place(51, "gin")));
        // TWO lays off 10h, 4c and then 5c, leaving the 9 of diamonds: 9 - 2 = 7 points, game over.
        GinRummyState won = state.apply(Move.place(51, "knock"));
        assertEquals(102, won.score(Player.ONE));
        assertEquals(GameStatus.ONE_WINS, won.status());
        assertTrue(won.legalMoves().isEmpty());
        // The 5 of hearts goes on 678 of hearts, not on the three fives, so the 4 follows: 20 - 2.
        assertEquals(18, new GinRummyState(List.of(cards(4, 17, 43, 31, 32, 33, 0, 1, 2, 14, 51),
                cards(30, 29, 12, 25, 38, 11, 24, 37, 10, 23)), cards(5, 6, 7, 8, 9), cards(50), Player.ONE, 1, null,
                new int[2], Player.ONE, 7).apply(Move.place(51, "knock")).score(Player.ONE));
    }

    @Test
    void anUndercutPaysTheDefenderAndGinPaysABonus() {
        // Knocking with the king kept: 10 against 9 is an undercut, 1 + 25 to TWO.
        GinRummyState next = knocking(new int[2]).apply(Move.place(40, "knock"));
        assertEquals(26, next.score(Player.TWO));
        assertEquals(0, next.score(Player.ONE));
        assertEquals(0, next.phase());
        assertEquals(Player.TWO, next.toMove());
        assertEquals(10, next.hand(Player.ONE).size());
        // With the 10 of hearts instead of the 2 of spades ONE goes gin; TWO may lay off nothing: 28 + 25.
        GinRummyState gin = new GinRummyState(List.of(cards(0, 1, 2, 16, 17, 18, 32, 33, 34, 35, 51),
                cards(40, 3, 4, 43, 44, 45, 25, 12, 38, 21)), cards(5, 6, 7, 8, 9), cards(50),
                Player.ONE, 1, null, new int[2], Player.ONE, 7).apply(Move.place(51, "gin"));
        assertEquals(2 + 4 + 5 + 9 + 25, gin.score(Player.ONE));
    }

    @Test
    void aViewHidesTheOtherHandTheStockAndTheSeedButKeepsTheMovesToMake() {
        GinRummyState full = GinRummyState.initial(3).apply(GinRummyState.DRAW);
        GinRummyState view = full.viewFor(Set.of(Player.ONE));
        assertEquals(full.legalMoves(), view.legalMoves());
        assertEquals(Collections.nCopies(10, GinRummyState.HIDDEN), view.hand(Player.TWO));
        assertEquals(10 + 30, view.encode().chars().filter(c -> c == '?').count());
        assertTrue(view.encode().endsWith(" | 0 | V1"));
        assertNotEquals(view.encode(), full.viewFor(Set.of(Player.TWO)).encode());
        assertEquals(List.of(), full.viewFor(Set.of(Player.TWO)).legalMoves());
    }
}
