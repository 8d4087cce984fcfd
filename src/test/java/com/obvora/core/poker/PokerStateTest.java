package com.obvora.core.poker;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static com.obvora.core.game.Player.*;
import static org.junit.jupiter.api.Assertions.*;

class PokerStateTest {

    private static Move act(String word) {
        return new Move(List.of(), word);
    }

    private static PokerState play(PokerState s, String... words) {
        for (String word : words) s = s.apply(act(word));
        return s;
    }

    @Test
    void botPlaysAndSeesOnlyItsCards() {
        PokerState s = play(PokerState.initial(3, 7), "call");
        PokerState view = s.viewFor(Set.of(s.toMove()));
        assertTrue(view.holeCards(ONE).isEmpty());
        assertEquals(s.legalMoves(), view.legalMoves());
        assertTrue(s.isLegal(PokerBot.BOT.choose(view, s.toMove(), BotLevel.EASY, new Rng(3), Budget.nodes(10))));
    }

    @Test
    void blindsAndBetting() {
        PokerState s = PokerState.initial(3, 1);
        assertEquals(List.of(0, 5, 10), s.currentBets()); // button ONE, blinds TWO and THREE
        assertEquals(ONE, s.toMove());
        assertEquals(List.of(act("fold"), act("call"), act("raise:20"), act("raise:22"), act("raise:35"),
                act("all_in")), s.legalMoves());
        PokerState heads = PokerState.initial(2, 1);
        assertEquals(List.of(5, 10), heads.currentBets()); // heads-up the button posts the small blind
        heads = play(heads, "call");
        assertEquals(TWO, heads.toMove()); // the big blind's option
        assertTrue(heads.isLegal(act("check")));
        assertFalse(heads.isLegal(act("fold")));
        heads = play(heads, "check");
        assertEquals(3, heads.board().size());
        assertEquals(TWO, heads.toMove()); // on the flop the seat after the button opens
        assertThrows(IllegalArgumentException.class, () -> PokerState.initial(2, 1).apply(act("check")));
    }

    @Test
    void anAllInShortOfAFullRaiseDoesNotReopenTheBetting() {
        // Hand 2: TWO on the button, ONE the big blind. ONE has called, and facing TWO's full raise
        // to 187 may raise again: to 748, a raise of 561.
        PokerState s = play(PokerState.initial(3, 5), "fold", "fold", "next_hand", "raise:35", "raise:75", "call",
                "raise:187", "call");
        assertTrue(s.isLegal(act("raise:748")));
        // TWO moves in for 995, 247 more, and THREE calls: ONE, who has acted, may only call or fold.
        s = play(s, "raise:748", "all_in", "call");
        assertEquals(ONE, s.toMove());
        assertEquals(List.of(act("fold"), act("call")), s.legalMoves());
    }

    @Test
    void foldEndsTheHand() {
        PokerState s = play(PokerState.initial(2, 4), "fold");
        assertEquals(PokerState.Phase.SHOWDOWN, s.phase());
        assertEquals(995, s.chipStack(ONE));
        assertEquals(1005, s.chipStack(TWO));
        assertTrue(s.viewFor(Set.of(ONE)).holeCards(TWO).isEmpty()); // the winner shows nothing
        s = play(s, "next_hand");
        assertEquals(List.of(10, 5), s.currentBets()); // the button moved to TWO
    }

    @Test
    void showdownSplitsTies() {
        for (long seed = 0; seed < 100; seed++) {
            PokerState s = play(PokerState.initial(2, seed), "call", "check");
            while (s.phase() != PokerState.Phase.SHOWDOWN) s = play(s, "check");
            assertEquals(2, s.viewFor(Set.of(ONE)).holeCards(TWO).size()); // shown down
            if (s.chipStack(ONE) == s.chipStack(TWO)) {
                assertEquals(1000, s.chipStack(ONE));
                return;
            }
            assertEquals(Set.of(990, 1010), Set.of(s.chipStack(ONE), s.chipStack(TWO)));
        }
        fail("no tied showdown");
    }

    @Test
    void sidePotGoesOnlyToThoseWhoCoveredIt() {
        for (long seed = 0; seed < 100; seed++) {
            // THREE takes the blinds: stacks 1000, 995, 1005. Then TWO moves in for 995, THREE
            // (small blind) for 1005, ONE (big blind) calls with its 1000.
            PokerState s = play(PokerState.initial(3, seed), "fold", "fold", "next_hand", "all_in", "all_in",
                    "call");
            assertEquals(PokerState.Phase.SHOWDOWN, s.phase());
            assertEquals(3000, s.chipStack(ONE) + s.chipStack(TWO) + s.chipStack(THREE));
            assertTrue(s.chipStack(THREE) >= 5); // the 5 nobody called comes back
            if (s.chipStack(TWO) == 2985) { // TWO won the main pot; the 10 of the side pot went elsewhere
                assertEquals(15, s.chipStack(ONE) + s.chipStack(THREE));
                assertFalse(s.status().isOver());
                return;
            }
        }
        fail("no deal where TWO wins the main pot");
    }

    @Test
    void gameEndsWhenOneSeatHoldsEveryChip() {
        PokerState s = play(PokerState.initial(2, 2), "all_in", "call");
        assertEquals(PokerState.Phase.SHOWDOWN, s.phase());
        Player winner = s.chipStack(ONE) == 2000 ? ONE : TWO;
        assertEquals(2000, s.chipStack(winner));
        assertEquals(Set.of(winner), s.status().winners());
        assertTrue(s.legalMoves().isEmpty());
    }
}
