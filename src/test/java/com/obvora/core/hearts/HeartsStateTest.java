/*
 * Plays whole Hearts hands through a helper that recomputes, at every play, the rule the legal
 * list must obey. On top of it the tests check the passing cycle, a shoot-the-moon score, the
 * finish at 100 and what a seat's view hides. Each hand first runs the pass phase to its end by
 * taking the first offered pass each time, then makes 52 plays chosen by a caller-supplied picker.
 */
package com.obvora.core.hearts;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import static com.obvora.core.game.Player.ONE;
import static org.junit.jupiter.api.Assertions.*;

class HeartsStateTest {

    /**
     * Ranks aces above kings: rank 1 counts as 14, so an ace beats a king at 13.
     */
    private static final Comparator<Card> POWER = Comparator.comparingInt(c -> c.rank() == 1 ? 14 : c.rank());

    private static List<Card> legal(HeartsState s) {
        // Each move's target is a card id, read back as a Card.
        return s.legalMoves().stream().map(m -> Card.of(m.to())).toList();
    }

    private static boolean heart(Card c) {
        return c.suit() == Suit.HEARTS;
    }

    private static List<Integer> scores(HeartsState s) {
        return s.info().stream().map(GameState.Info::value).toList();
    }

    /** Passes the three lowest cards, then plays a hand by {@code pick}, checking each play's rules. */
    private static HeartsState hand(HeartsState s, Function<HeartsState, Card> pick) {
        while (s.isPassing()) s = s.apply(s.legalMoves().get(0));
        // Set once any heart is played; it decides whether a later lead may be a heart.
        boolean broken = false;
        // 52 plays: four seats of 13 cards each.
        for (int n = 0; n < 52; n++) {
            List<Card> hand = s.hand(s.toMove());
            List<Card> legal = legal(s);
            Suit led = s.suitLed();
            if (n == 0) {
                assertEquals(List.of(HeartsState.TWO_OF_CLUBS), legal);
            } else if (s.trickComplete()) { // the winner leads; hearts only once broken
                // A heart lead is allowed once hearts are broken, or when the leader holds nothing
                // else. The legal list holds a heart only if that is so and the hand has a heart.
                boolean may = broken || hand.stream().allMatch(HeartsStateTest::heart);
                assertEquals(may && hand.stream().anyMatch(HeartsStateTest::heart),
                        legal.stream().anyMatch(HeartsStateTest::heart));
            } else if (hand.stream().anyMatch(c -> c.suit() == led)) {
                assertTrue(legal.stream().allMatch(c -> c.suit() == led));
            } else if (n < 4 && hand.stream().anyMatch(c -> HeartsState.pointsOf(c) == 0)) {
                assertEquals(hand.stream().filter(c -> HeartsState.pointsOf(c) == 0).toList(), legal);
            } else {
                assertEquals(hand, legal);
            }
            Card card = pick.apply(s);
            broken |= heart(card);
            s = s.apply(Move.place(card.id()));
        }
        return s;
    }

    @Test
    void passingGoesLeftRightAcrossThenNone() {
        HeartsState s = HeartsState.initial(24); // FOUR has no club for the first trick
        List<Card> c = s.hand(ONE);
        // 286 is the number of ways to choose three of 13 cards: 13 times 12 times 11, over 6.
        assertEquals(286, s.legalMoves().size());
        assertThrows(IllegalArgumentException.class, () -> HeartsState.initial(24).apply(Move.place(0)));
        assertEquals(HeartsState.passMove(c.get(0), c.get(1), c.get(2)), HeartsState.passMove(c.get(2), c.get(0), c.get(1)));
        // Shifts 1, 3 and 2 send ONE's three lowest cards to TWO, FOUR and THREE; shift 0 is the
        // fourth hand, which has no pass.
        for (int shift : new int[] {1, 3, 2, 0}) {
            assertEquals(shift != 0, s.isPassing());
            List<Card> given = s.hand(ONE).subList(0, 3);
            HeartsState passed = s;
            while (passed.isPassing()) passed = passed.apply(passed.legalMoves().get(0));
            assertTrue(passed.hand(Player.of(shift)).containsAll(given));
            s = hand(s, t -> legal(t).get(0));
        }
    }

    @Test
    void shootingTheMoonAndTheEnd() {
        // ONE plays high and the others duck, shedding points when void: ONE takes all 26.
        HeartsState s = hand(HeartsState.initial(114), t -> {
            List<Card> legal = legal(t);
            if (t.toMove() == ONE) return Collections.max(legal, POWER);
            // Following a lead while the first legal card is off the led suit means the seat is
            // void and may shed anything, so it dumps the card with the most points.
            if (!t.trickComplete() && !t.trick().isEmpty() && legal.get(0).suit() != t.suitLed()) {
                return Collections.max(legal, Comparator.comparingInt(HeartsState::pointsOf));
            }
            return Collections.min(legal, POWER);
        });
        // Taking all 26 points scores 0 for ONE and 26 for each other seat.
        assertEquals(List.of(0, 26, 26, 26), scores(s));
        Rng rng = new Rng(1);
        while (!s.status().isOver()) s = hand(s, t -> legal(t).get(rng.nextInt(legal(t).size())));
        List<Integer> scores = scores(s);
        assertTrue(Collections.max(scores) >= 100);
        for (int seat = 0; seat < 4; seat++) {
            // Every seat tied on the lowest score wins, and only those seats.
            assertEquals(scores.get(seat).equals(Collections.min(scores)), s.status().winners().contains(Player.of(seat)));
        }
        assertTrue(s.legalMoves().isEmpty());
    }

    @Test
    void aViewHidesTheOtherHandsTheirPassesAndTheSeedButKeepsTheMovesToMake() {
        HeartsState full = HeartsState.initial(5);
        full = full.apply(full.legalMoves().get(0));
        HeartsState view = full.viewFor(Set.of(Player.TWO));
        assertEquals(full.legalMoves(), view.legalMoves());
        assertEquals(Collections.nCopies(13, HeartsState.HIDDEN), view.hand(ONE));
        // Three hands of 13 and ONE's chosen pass; seed 0.
        assertEquals(3 * 13 + 3, view.encode().chars().filter(c -> c == '?').count());
        assertTrue(view.encode().contains(" - 0 T") && view.encode().endsWith(" | V2"));
        assertNotEquals(view.encode(), full.viewFor(Set.of(Player.THREE)).encode());
        assertEquals(List.of(), full.viewFor(Set.of(Player.THREE)).legalMoves());
        // A view offers the same moves but refuses to be played on.
        assertThrows(IllegalStateException.class, () -> view.apply(view.legalMoves().get(0)));
    }
}
