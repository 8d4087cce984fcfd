package com.obvora.core.cribbage;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CribbageStateTest {

    private static List<Card> cards(int... ids) {
        return IntStream.of(ids).mapToObj(Card::of).toList();
    }

    /** Clubs of these ranks, then diamonds, hearts and spades in turn. */
    private static List<Card> ranks(int... ranks) {
        return IntStream.range(0, ranks.length).mapToObj(i -> new Card(ranks[i], Suit.values()[i % 4]))
                .toList();
    }

    @Test
    void peggingScoresFifteensThirtyOnesPairsAndRuns() {
        assertEquals(2, CribbageState.peggingScore(ranks(7, 8)));
        assertEquals(6, CribbageState.peggingScore(ranks(4, 4, 4)));
        assertEquals(3, CribbageState.peggingScore(ranks(3, 5, 4)));
        assertEquals(2 + 3, CribbageState.peggingScore(ranks(3, 4, 5, 3)));
        assertEquals(2, CribbageState.peggingScore(ranks(4, 3, 3)));
        assertEquals(2, CribbageState.peggingScore(ranks(10, 10, 5, 6)));
    }

    @Test
    void bothSeatsThrowTwoToTheCribAndAJackCutPaysTheDealer() {
        CribbageState deal = CribbageState.initial(9);
        assertEquals(Player.ONE, deal.toMove());
        assertEquals(6, deal.legalMoves().size());
        CribbageState state = deal.apply(deal.legalMoves().get(0)).apply(deal.legalMoves().get(1));
        assertEquals(Player.TWO, state.toMove());
        // Dealer TWO throws its last card with the jack of spades to be cut.
        CribbageState cut = new CribbageState(List.of(cards(0, 1, 2, 3), cards(13, 14, 15, 16, 17)),
                List.of(List.of(), List.of()), cards(4, 5, 6), Card.of(49), List.of(), new int[2], 1, Player.TWO, 0, 5)
                .apply(Move.place(17));
        assertEquals(1, cut.phase());
        assertEquals(Player.ONE, cut.toMove());
        assertEquals(2, cut.score(Player.TWO));
    }

    /** Pegging's last count: ONE holds Kc 9d Ah, TWO Qh 5s; the cut is the 5 of clubs. */
    private static CribbageState lastCount(int[] scores) {
        return new CribbageState(List.of(cards(12, 21, 26), cards(37, 43)),
                List.of(cards(12, 21, 26, 42), cards(37, 43, 15, 14)), cards(10, 32, 46, 18), Card.of(4),
                List.of(), scores, 1, Player.ONE, 1, 5);
    }

    @Test
    void aGoTheLastCardPointAndTheShow() {
        CribbageState state = lastCount(new int[2]).apply(Move.place(12)).apply(Move.place(43))
                .apply(Move.place(21));
        assertEquals(2, state.score(Player.TWO)); // fifteen
        assertEquals(24, state.runningTotal());
        assertEquals(List.of(Move.PASS), state.legalMoves());
        state = state.apply(Move.PASS).apply(Move.place(26));
        // Nobody can add to 25: the ace scores the last card and a new count starts.
        assertEquals(1, state.score(Player.ONE));
        assertTrue(state.pegging().isEmpty());
        state = state.apply(Move.place(37));
        // The queen is the last card (1), then the show: ONE 6, TWO 10, the crib 9 with his nob.
        assertEquals(1 + 6, state.score(Player.ONE));
        assertEquals(2 + 1 + 10 + 9, state.score(Player.TWO));
        assertEquals(0, state.dealer());
        assertEquals(0, state.phase());
        assertEquals(6, state.handSize(Player.TWO));
    }

    @Test
    void aCribFlushCountsOnlyWithTheCutOfItsSuit() {
        // The crib holds 2, 10, Q and K of clubs; dealer TWO plays the last card, then the show.
        for (Card cut : cards(34, 8)) { // the 9 of hearts, then of clubs
            CribbageState state = new CribbageState(List.of(List.of(), cards(40)),
                    List.of(cards(14, 16, 32, 45), cards(40, 18, 29, 50)), cards(1, 9, 11, 12), cut, List.of(),
                    new int[2], 1, Player.TWO, 1, 5).apply(Move.place(40));
            int crib = cut.suit() == Suit.CLUBS ? 5 : 0;
            assertEquals(1 + CribbageState.count(cards(40, 18, 29, 50), cut) + crib, state.score(Player.TWO));
        }
    }

    @Test
    void reachingTheGameWinsAtOnceEvenMidHand() {
        CribbageState state = lastCount(new int[] {0, 119}).apply(Move.place(12)).apply(Move.place(43));
        assertEquals(GameStatus.TWO_WINS, state.status());
        assertTrue(state.legalMoves().isEmpty());
    }

    @Test
    void aViewHidesTheOtherCardsTheCutAndTheSeedButKeepsTheMovesToMake() {
        CribbageState full = CribbageState.initial(9);
        CribbageState view = full.viewFor(Set.of(Player.ONE));
        assertEquals(full.legalMoves(), view.legalMoves());
        assertEquals(6, view.handSize(Player.TWO));
        // TWO's six and the cut; seed 0.
        assertEquals(7, view.encode().chars().filter(c -> c == '?').count());
        assertTrue(view.encode().endsWith(" | 0 | V1"));
        assertNotEquals(view.encode(), full.viewFor(Set.of(Player.TWO)).encode());
        assertEquals(List.of(), full.viewFor(Set.of(Player.TWO)).legalMoves());
        // In the pegging: TWO's two held, four kept and two thrown to the crib.
        String pegging = lastCount(new int[2]).viewFor(Set.of(Player.ONE)).encode();
        assertEquals(8, pegging.chars().filter(c -> c == '?').count());
    }
}
