/*
 * Checks FarkleState scoring, turn flow and the end game. Moves are place(mask, "roll" or "bank"),
 * where bit i of the mask keeps die i. States are built from a seat count, the mover, banked
 * scores, the turn score, the dice, an active-dice mask, a final-turn marker (-1 before anyone
 * reaches the target), a seed and a trailing null.
 */
package com.obvora.core.farkle;

import static com.obvora.core.farkle.FarkleState.scoreDice;
import static org.junit.jupiter.api.Assertions.*;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class FarkleStateTest {

    @Test
    void botsPlayAWholeGame() {
        // Seats at different bot levels play until status reports the game over; the leader must
        // then hold at least TARGET.
        FarkleState state = FarkleState.initial(2, 5);
        Rng rng = new Rng(2);
        while (!state.status().isOver()) {
            BotLevel level = state.toMove() == Player.ONE ? BotLevel.NORMAL : BotLevel.EASY;
            state = state.apply(FarkleBot.BOT.choose(state, state.toMove(), level, rng, Budget.nodes(100)));
        }
        assertTrue(Math.max(state.score(Player.ONE), state.score(Player.TWO)) >= FarkleState.TARGET);
    }

    @Test
    void scoringTable() {
        int[] d = {1, 5, 2, 2, 2, 3};
        // The 1 alone scores 100, the 5 scores 50 and the three 2s score 200. All three plus the 1
        // and 5 score 350. The lone 3 scores nothing, and adding it to the 1 (0b100001) makes the
        // whole selection worth 0.
        assertEquals(List.of(100, 50, 200, 350, 0, 0), List.of(scoreDice(d, 0b1), scoreDice(d, 0b10),
                scoreDice(d, 0b11100), scoreDice(d, 0b11111), scoreDice(d, 0b100000), scoreDice(d, 0b100001)));
        // Four of a kind, six of a kind, a 1-to-6 straight and three pairs each score as a whole
        // set.
        assertEquals(2000, scoreDice(new int[] {1, 1, 1, 1, 4, 4}, 0b1111));
        assertEquals(2400, scoreDice(new int[] {3, 3, 3, 3, 3, 3}, 0b111111));
        assertEquals(1500, scoreDice(new int[] {4, 2, 6, 1, 3, 5}, 0b111111));
        assertEquals(750, scoreDice(new int[] {2, 4, 4, 6, 2, 6}, 0b111111));
    }

    @Test
    void keepsRollOnAndAFarkleLosesTheTurn() {
        // Keeping all six dice with three 1s and three 5s scores 1500, and since every die scored,
        // all six come back active (mask 63).
        FarkleState hot = at(new int[] {0, 0}, 0, 1, 1, 1, 5, 5, 5).apply(Move.place(63, "roll"));
        assertEquals(List.of(1500, 63), List.of(hot.turnScore(), hot.activeDiceMask()));
        // Tries seeds until the reroll of the one remaining die scores nothing. Each try first
        // checks that keeping the 1 and four 5s gave 1100 and left only die 5 active.
        for (long seed = 0; ; seed++) {
            FarkleState rolled = new FarkleState(2, Player.ONE, new int[2], 0, new int[] {1, 5, 5, 5, 5, 2},
                    63, -1, seed, null).apply(Move.place(0b11111, "roll"));
            assertEquals(List.of(1100, 0b100000), List.of(rolled.turnScore(), rolled.activeDiceMask()));
            if (rolled.legalMoves().equals(List.of(Move.PASS))) {
                // Passing after a farkle loses the 1100 turn score: TWO moves next with an empty
                // turn and all dice active.
                FarkleState next = rolled.apply(Move.PASS);
                assertEquals(List.of(Player.TWO, 0, 0, 63), List.of(next.toMove(), next.score(Player.ONE),
                        next.turnScore(), next.activeDiceMask()));
                return;
            }
        }
    }

    @Test
    void entryNeedsFiveHundredInOneTurn() {
        // With nothing banked and 0 this turn, banking 100 would stay under 500, so only rolling
        // on is offered.
        assertEquals(List.of(Move.place(1, "roll")), at(new int[] {0, 0}, 0, 1, 2, 3, 4, 6, 6).legalMoves());
        // 400 + 100 reaches 500, so banking becomes legal.
        assertTrue(at(new int[] {0, 0}, 400, 1, 2, 3, 4, 6, 6).isLegal(Move.place(1, "bank")));
        FarkleState entered = at(new int[] {500, 0}, 0, 1, 2, 3, 4, 6, 6);
        // Once entered, banking the 1 adds 100 to the 500.
        assertEquals(600, entered.apply(Move.place(1, "bank")).score(Player.ONE));
        // Mask 2 selects the 2, which scores nothing, so apply refuses it.
        assertThrows(IllegalArgumentException.class, () -> entered.apply(Move.place(2, "bank")));
        // A view hides the seed that decides the throws, so it refuses every move.
        FarkleState view = new FarkleState(2, Player.ONE, new int[] {500, 0}, 0, entered.dice(), 63, -1, 7, null)
                .viewFor(Set.of(Player.ONE));
        // The seed-7 view encodes exactly like the seed-0 state's view and lists the same moves,
        // so nothing that depends on the seed shows through.
        assertEquals(List.of(entered.viewFor(Set.of(Player.ONE)).encode(), entered.legalMoves()),
                List.of(view.encode(), view.legalMoves()));
        assertThrows(IllegalStateException.class, () -> view.apply(Move.place(1, "bank")));
    }

    @Test
    void reachingTheTargetGivesEveryOtherSeatOneLastTurn() {
        // Banking 100 on 9900 reaches the target, and finalStarter records seat 0 as the seat that
        // did it.
        FarkleState state = new FarkleState(3, Player.ONE, new int[] {9_900, 0, 0}, 0, new int[] {1, 2, 3, 4, 6, 6},
                63, -1, 9, null).apply(Move.place(1, "bank"));
        assertEquals(0, state.finalStarter());
        int turns = 0;
        while (!state.status().isOver()) {
            Player mover = state.toMove();
            List<Move> legal = state.legalMoves();
            // Each seat banks when it can and otherwise takes the first legal move; turns counts
            // the changes of mover.
            state = state.apply(legal.stream().filter(m -> "bank".equals(m.promotion())).findFirst().orElse(legal.get(0)));
            turns += state.toMove() != mover ? 1 : 0;
        }
        // Two changes of mover, for TWO's and THREE's last turns, and then the game ends with ONE
        // still ahead.
        assertEquals(2, turns);
        assertEquals(Set.of(Player.ONE), state.status().winners());
    }

    /**
     * Builds a state with ONE to move, all six dice active, no final-turn marker and seed 0.
     */
    private static FarkleState at(int[] scores, int turnScore, int... dice) {
        return new FarkleState(scores.length, Player.ONE, scores, turnScore, dice, 63, -1, 0, null);
    }
}
