/*
 * Tests one blackjack round from bet to settlement: betting, the hidden hole card, hit and bust,
 * standing, doubling, splitting, naturals, the dealer's drawing rule, and a ten-round game.
 * Because deals depend only on the seed, dealt scans seeds 0 to 999 with a 100 bet and returns the
 * first deal that has the wanted feature. The tests then check chip stacks against 1000 before the
 * bet, or 900 once it is placed. dealerPlayed checks that the dealer stopped as soon as it reached
 * 17.
 */
package com.obvora.core.blackjack;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.cards.Card;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import static com.obvora.core.blackjack.BlackjackState.Phase.*;
import static com.obvora.core.blackjack.BlackjackState.actionMove;
import static org.junit.jupiter.api.Assertions.*;

class BlackjackStateTest {

    private static final Player ONE = Player.ONE;

    /** The first one-seat deal, after a bet of 100, that {@code wanted} accepts. */
    private static BlackjackState dealt(Predicate<BlackjackState> wanted) {
        // When no seed qualifies, fail throws; its generic return only satisfies the compiler.
        for (long seed = 0; seed < 1000; seed++) {
            BlackjackState s = BlackjackState.initial(1, seed).apply(BlackjackState.betMove(100));
            if (wanted.test(s)) return s;
        }
        return fail("no such deal");
    }

    private static boolean pair(BlackjackState s, boolean aces) {
        List<Card> c = s.hands(ONE).get(0);
        // The PLAYER phase excludes deals already settled, such as naturals. The aces flag
        // requires both cards to be aces, or forbids aces.
        return s.phase() == PLAYER && c.get(0).rank() == c.get(1).rank() && (c.get(0).rank() == 1) == aces;
    }

    /** The dealer drew to 17 and stood on it, and the round is settled. */
    private static void dealerPlayed(BlackjackState s) {
        List<Card> d = s.dealerCards();
        assertEquals(RESULT, s.phase());
        assertTrue(BlackjackState.total(d) >= 17);
        // Either the dealer kept its first two cards, or its total before the last card was below
        // 17, so it never drew past 17.
        assertTrue(d.size() == 2 || BlackjackState.total(d.subList(0, d.size() - 1)) < 17);
    }

    private static boolean soft17(List<Card> d) {
        // Counting aces as 1 and faces as 10, a soft 17 sums to 7. For example ace and six sum to
        // 7 but total 17.
        return BlackjackState.total(d) == 17 && d.stream().mapToInt(c -> Math.min(c.rank(), 10)).sum() == 7;
    }

    @Test
    void botBetsAndPlays() {
        // Two seats, seed 5. ONE bets first, and the bot's bet must be BASE_BET.
        BlackjackState s = BlackjackState.initial(2, 5);
        s = s.apply(BlackjackBot.BOT.choose(s, ONE, BotLevel.NORMAL, new Rng(1), Budget.nodes(10)));
        assertEquals(BlackjackBot.BASE_BET, s.wager(ONE, 0));
        // The second seat's bet completes the betting, so the cards are dealt.
        s = s.apply(BlackjackState.betMove(20));
        assertEquals(PLAYER, s.phase());
        BlackjackState view = s.viewFor(Set.of(s.toMove()));
        // A move the bot picks from the mover's view must be legal in the full state.
        assertTrue(s.isLegal(BlackjackBot.BOT.choose(view, s.toMove(), BotLevel.EASY, new Rng(2), Budget.nodes(10))));
    }

    @Test
    void bettingAndHiddenHoleCard() {
        assertEquals(20, BlackjackState.initial(1, 3).legalMoves().size()); // 10 to 200 in tens
        BlackjackState s = dealt(t -> t.phase() == PLAYER);
        // The 100 bet leaves 900 of 1000.
        assertEquals(900, s.chipStack(ONE));
        BlackjackState view = s.viewFor(Set.of(ONE));
        // The view shows the dealer's upcard only.
        assertEquals(List.of(s.dealerUpcard()), view.dealerCards());
        assertEquals(s.legalMoves(), view.legalMoves());
    }

    @Test
    void bustAndDealerPlay() {
        // The hit is tried inside the predicate and then replayed on the returned deal. Dealing is
        // deterministic, so it draws the same busting card.
        BlackjackState s = dealt(t -> t.phase() == PLAYER && t.apply(actionMove("hit")).handTotal(ONE, 0) > 21)
                .apply(actionMove("hit"));
        assertEquals(100, s.wager(ONE, 0)); // kept after the bust
        // The bust loses the bet, so the stack stays at 900.
        assertEquals(900, s.chipStack(ONE));
        dealerPlayed(s);
        // The dealer stands on a soft 17 too: 17 with an ace counted as 11.
        BlackjackState stood = dealt(t -> t.phase() == PLAYER && soft17(t.apply(actionMove("stand")).dealerCards()))
                .apply(actionMove("stand"));
        dealerPlayed(stood);
        int mine = stood.handTotal(ONE, 0);
        // The dealer stands on 17. A higher player total wins 200 back (1100), 17 pushes and
        // returns 100 (1000), and less loses (900).
        assertEquals(mine > 17 ? 1100 : mine == 17 ? 1000 : 900, stood.chipStack(ONE));
    }

    @Test
    void doubleAndSplit() {
        // Any two cards that are not a pair, so a split is illegal.
        BlackjackState two = dealt(t -> t.phase() == PLAYER && !pair(t, false) && !pair(t, true));
        assertFalse(two.isLegal(actionMove("split")));
        BlackjackState d = two.apply(actionMove("double"));
        // Doubling doubles the wager and draws exactly one card.
        assertEquals(200, d.wager(ONE, 0));
        assertEquals(3, d.hands(ONE).get(0).size());
        dealerPlayed(d); // doubling takes one card and ends the hand
        BlackjackState pair = dealt(t -> pair(t, false));
        BlackjackState split = pair.apply(actionMove("split"));
        // The split takes a second 100 from 900.
        assertEquals(800, split.chipStack(ONE));
        // The pair's second card starts the second hand.
        assertEquals(pair.hands(ONE).get(0).get(1), split.hands(ONE).get(1).get(0));
        BlackjackState aces = dealt(t -> pair(t, true)).apply(actionMove("split"));
        // Split aces get one card each, so both hands hold two cards.
        assertEquals(List.of(2, 2), aces.hands(ONE).stream().map(List::size).toList());
        // Ace and ten after a split is not a natural.
        assertFalse(aces.handNatural(ONE, 0));
        dealerPlayed(aces); // one card each, then the dealer
        // The round is already settled, so a hit is rejected.
        assertThrows(IllegalArgumentException.class, () -> aces.apply(actionMove("hit")));
    }

    @Test
    void naturalPaysThreeToTwoAndTenRoundsEnd() {
        BlackjackState s = dealt(t -> t.handNatural(ONE, 0) && BlackjackState.total(t.dealerCards()) < 21);
        assertEquals(RESULT, s.phase());
        // A natural against a non-21 dealer pays 3 to 2: 900 + 100 back + 150 = 1150.
        assertEquals(1150, s.chipStack(ONE));
        BlackjackState dealerNatural = dealt(t -> t.dealerCards().size() == 2
                && BlackjackState.total(t.dealerCards()) == 21 && !t.handNatural(ONE, 0));
        assertEquals(RESULT, dealerNatural.phase()); // the round ends before anyone plays
        // A dealer natural ends the round and takes the 100.
        assertEquals(900, dealerNatural.chipStack(ONE));

        BlackjackState game = BlackjackState.initial(2, 9);
        while (!game.status().isOver()) game = game.apply(game.legalMoves().get(0));
        assertEquals(10, game.round());
        // ONE is among the winners exactly when its stack is at least TWO's, so a tie counts as a
        // win for ONE.
        assertEquals(game.chipStack(ONE) >= game.chipStack(Player.TWO), game.status().winners().contains(ONE));
    }
}
