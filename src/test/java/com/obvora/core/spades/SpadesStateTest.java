/*
 * Exercises the Spades state. The helper `hand` bids and plays out a whole hand. At every card it
 * checks the lead and follow-suit rules, tracks trick winners itself, and finally recomputes each
 * team's score and bags from `before` and compares them with `info()`. In `info()`, entries 0 and
 * 1 are the team scores and entries 2 and 3 the team bags; team 0 is seats ONE and TWO, team 1 is
 * THREE and FOUR. The other tests cover the bid list, alternation between the teams, and what a
 * seat's view hides.
 */
package com.obvora.core.spades;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SpadesStateTest {

    /** Spades above the other suits, aces high. */
    private static final Comparator<Card> POWER =
            Comparator.comparingInt(c -> (c.suit() == Suit.SPADES ? 100 : 0) + (c.rank() == 1 ? 14 : c.rank()));

    /** Bids and plays a hand (a nil bidder ducks, others at random), checking each rule on the way. */
    private static SpadesState hand(SpadesState s, Rng rng, String... bids) {
        int[] before = s.info().stream().mapToInt(GameState.Info::value).toArray();
        // The bids are applied in move order, which need not match seat order.
        for (String bid : bids) s = s.apply(new Move(List.of(), "bid:" + bid));
        assertEquals(1, s.phase());
        int[] tricks = new int[4];
        int[] bid = {s.bid(Player.ONE), s.bid(Player.TWO), s.bid(Player.THREE), s.bid(Player.FOUR)};
        // Records only spades played during this call, so spades count as broken from the first
        // spade played in this hand.
        boolean broken = false;
        for (int n = 0; n < 52; n++) {
            List<Card> hand = s.hand(s.toMove());
            List<Card> legal = s.legalMoves().stream().map(m -> Card.of(m.to())).toList();
            List<Card> trick = new ArrayList<>(s.trick());
            Suit led = trick.isEmpty() ? null : trick.get(0).suit();
            if (led == null) {
                // When leading, spades may be led only once broken or when the hand holds nothing
                // else.
                boolean may = broken || hand.stream().allMatch(c -> c.suit() == Suit.SPADES);
                assertEquals(may && hand.stream().anyMatch(c -> c.suit() == Suit.SPADES),
                        legal.stream().anyMatch(c -> c.suit() == Suit.SPADES));
            } else if (hand.stream().anyMatch(c -> c.suit() == led)) {
                assertTrue(legal.stream().allMatch(c -> c.suit() == led));
            } else {
                // A player who is void in the led suit may play any card in hand.
                assertEquals(hand, legal);
            }
            // A nil bidder plays its lowest legal card by POWER; every other seat plays a random
            // legal card from the shared rng.
            Card card = bid[s.toMove().ordinal()] == 0 ? Collections.min(legal, POWER)
                    : legal.get(rng.nextInt(legal.size()));
            broken |= card.suit() == Suit.SPADES;
            trick.add(card);
            Player leader = s.trickLeader();
            s = s.apply(Move.place(card.id()));
            if (trick.size() == 4) {
                Card best = trick.get(0);
                // A card beats the current best only if it follows the best card's suit or is a
                // spade and has higher POWER; once a spade is best, only a higher spade can beat
                // it.
                for (Card c : trick) {
                    if ((c.suit() == best.suit() || c.suit() == Suit.SPADES) && POWER.compare(c, best) > 0) best = c;
                }
                // `seatAfter(leader, i)` names the seat that played the i-th card of the trick.
                Player taker = SpadesState.seatAfter(leader, trick.indexOf(best));
                tricks[taker.ordinal()]++;
                // After the 52nd card there is no next trick, so the new leader is checked only
                // before then.
                if (n < 51) assertEquals(taker, s.trickLeader());
            }
        }
        int[] after = s.info().stream().mapToInt(GameState.Info::value).toArray();
        for (int team = 0; team < 2; team++) {
            int score = before[team];
            int teamBid = 0;
            int won = 0;
            for (int seat = 2 * team; seat < 2 * team + 2; seat++) {
                // A nil bid scores +100 if its bidder took no trick and -100 otherwise, and its
                // tricks do not count toward the team's bid.
                if (bid[seat] == 0) score += tricks[seat] == 0 ? 100 : -100;
                teamBid += bid[seat];
                won += bid[seat] == 0 ? 0 : tricks[seat];
            }
            int bags = before[2 + team] + Math.max(0, won - teamBid);
            // Made: 10 per bid trick, plus 1 per overtrick, minus 100 for every 10 bags, with only
            // bags modulo 10 kept. Set: -10 per bid trick. Second hand: team 0 goes 124 to 52 with
            // bid 2 and 10 tricks, since 20 + 8 - 100 = -72, and 4 + 8 = 12 bags leaves 2.
            score += won < teamBid ? -10 * teamBid : 10 * teamBid + won - teamBid - bags / 10 * 100;
            assertEquals(score, after[team]);
            assertEquals(bags % 10, after[2 + team]);
        }
        return s;
    }

    @Test
    void biddingPlayAndScoring() {
        SpadesState s = SpadesState.initial(0);
        // 14 bids are offered: nil plus 1 through 13.
        assertEquals(14, s.legalMoves().size()); // bid:nil and bid:1 to bid:13
        assertThrows(IllegalArgumentException.class, () -> SpadesState.initial(0).apply(Move.place(0)));
        Rng rng = new Rng(0);
        // ONE's nil is made (+100, TWO 20 and 4 bags), FOUR's lost (-100) and THREE's 3 is set (-30).
        s = hand(s, rng, "nil", "3", "2", "nil"); // bid by ONE, THREE, TWO, FOUR
        // Team 0 gets 100 for the nil plus 24 for TWO's bid of 2 with 6 tricks; team 1 gets -30
        // for the set and -100 for the lost nil.
        assertEquals(List.of(124, -130), List.of(s.info().get(0).value(), s.info().get(1).value()));
        assertEquals(Player.THREE, s.toMove()); // the deal moved on round the table
        s = hand(s, rng, "1", "1", "1", "1");
        // ONE and TWO passed ten bags and lost 100.
        assertEquals(List.of(52, -109, 2, 1), s.info().stream().map(GameState.Info::value).toList());
    }

    @Test
    void partnersSitOppositeSoBidsAndCardsAlternateBetweenTheTeams() {
        SpadesState s = SpadesState.initial(3);
        // Four bids, then the first three cards of the trick: each time the other team moves next.
        for (int turn = 0; turn < 7; turn++) {
            Player mover = s.toMove();
            s = s.apply(s.legalMoves().get(0));
            // Seat ordinal / 2 is the team, so each move must pass to the other team.
            assertNotEquals(mover.ordinal() / 2, s.toMove().ordinal() / 2);
        }
    }

    @Test
    void aViewHidesTheOtherHandsAndTheSeedButKeepsTheMovesToMake() {
        SpadesState full = SpadesState.initial(5);
        while (full.phase() == 0) full = full.apply(full.legalMoves().get(3));
        SpadesState view = full.viewFor(Set.of(full.toMove()));
        assertEquals(full.legalMoves(), view.legalMoves());
        assertEquals(Collections.nCopies(13, SpadesState.HIDDEN), view.hand(Player.TWO));
        // Three hidden hands of 13 cards show as 39 '?' characters in the encoding.
        assertEquals(3 * 13, view.encode().chars().filter(c -> c == '?').count());
        assertTrue(view.encode().contains(" - 0 T") && view.encode().endsWith(" | V1"));
        assertNotEquals(view.encode(), full.viewFor(Set.of(Player.TWO)).encode());
        // A view for TWO in this position offers no moves.
        assertEquals(List.of(), full.viewFor(Set.of(Player.TWO)).legalMoves());
        assertThrows(IllegalStateException.class, () -> view.apply(view.legalMoves().get(0)));
    }
}
