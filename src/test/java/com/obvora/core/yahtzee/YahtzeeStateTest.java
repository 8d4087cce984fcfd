/*
 * Exercises the Yahtzee state and bot. Tests play a full bot game over 26 turns, check rolling,
 * holding and scoring moves and the seed hidden from views, cover joker and bonus scoring on built
 * score sheets, and check a shared win on equal totals. Sheets hold 13 boxes, with -1 marking an
 * open box (`open`). `fives` builds a one-seat state right after a roll of five equal dice, and
 * `boxes` lists the scoring boxes offered.
 */
package com.obvora.core.yahtzee;

import static com.obvora.core.yahtzee.YahtzeeCategory.*;
import static org.junit.jupiter.api.Assertions.*;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class YahtzeeStateTest {

    @Test
    void botsPlayAWholeGame() {
        YahtzeeState state = YahtzeeState.initial(2, 7);
        Rng rng = new Rng(1);
        while (!state.status().isOver()) {
            BotLevel level = state.toMove() == Player.ONE ? BotLevel.NORMAL : BotLevel.EASY;
            state = state.apply(YahtzeeBot.BOT.choose(state, state.toMove(), level, rng, Budget.nodes(100)));
        }
        // Two seats filling 13 boxes each gives 26 turns.
        assertEquals(26, state.round());
        assertTrue(state.total(Player.ONE) > 100 && state.total(Player.TWO) > 100);
    }

    @Test
    void rollsHoldAndWrite() {
        YahtzeeState start = YahtzeeState.initial(2, 3);
        // A turn must begin with a roll; scoring before any roll is refused.
        assertEquals(List.of(Move.ROLL), start.legalMoves());
        assertThrows(IllegalArgumentException.class, () -> start.apply(Move.place(12, "score:chance")));
        YahtzeeState first = start.apply(Move.ROLL);
        assertFalse(Arrays.equals(first.dice(), YahtzeeState.initial(2, 4).apply(Move.ROLL).dice()));
        // 45 moves: one more roll, 31 (= 2^5 - 1) hold choices and 13 boxes.
        assertEquals(1 + 31 + 13, first.legalMoves().size());
        // A view hides the seed that decides the rolls, so it refuses to roll.
        Set<Player> one = Set.of(Player.ONE);
        // Views of seeds 3 and 4 encode the same, because the seed is hidden.
        assertEquals(start.viewFor(one).encode(), YahtzeeState.initial(2, 4).viewFor(one).encode());
        assertThrows(IllegalStateException.class, () -> first.viewFor(one).apply(Move.ROLL));
        // Hold mask 5 (binary 101) keeps dice 0 and 2 through both rerolls.
        YahtzeeState third = first.apply(Move.place(5, "hold:5")).apply(Move.ROLL).apply(Move.ROLL);
        assertEquals(3, third.rolls());
        assertEquals(first.die(0), third.die(0));
        assertEquals(first.die(2), third.die(2));
        // After the third roll only the 13 scoring moves remain.
        assertEquals(13, third.legalMoves().size());
        YahtzeeState next = third.apply(Move.place(12, "score:chance"));
        assertEquals(Arrays.stream(third.dice()).sum(), next.score(Player.ONE, CHANCE));
        // ONES is still open, shown as -1.
        assertEquals(-1, next.score(Player.ONE, ONES));
        assertEquals(List.of(Player.TWO, 1, 0, 0), List.of(next.toMove(), next.round(), next.rolls(), next.heldMask()));
    }

    @Test
    void jokerRuleAndBonuses() {
        int[] sheet = open();
        sheet[YAHTZEE.index()] = 50;
        sheet[SIXES.index()] = 18;
        YahtzeeState joker = fives(6, sheet);
        // With YAHTZEE already scored at 50 and SIXES filled, five sixes act as a joker and may
        // take any open lower box.
        assertEquals(List.of(THREE_OF_A_KIND, FOUR_OF_A_KIND, FULL_HOUSE, SMALL_STRAIGHT, LARGE_STRAIGHT, CHANCE),
                boxes(joker));
        assertEquals(List.of(30, 25, 30, 40), List.of(joker.scoreFor(FOUR_OF_A_KIND), joker.scoreFor(FULL_HOUSE),
                joker.scoreFor(SMALL_STRAIGHT), joker.scoreFor(LARGE_STRAIGHT)));
        // 18 in sixes + 50 + 40 for the large straight + a 100 bonus for the extra Yahtzee = 208.
        assertEquals(18 + 50 + 40 + 100, joker.apply(Move.place(10, "score:large_straight")).total(Player.ONE));

        // With FOURS open, five fours may only go in FOURS.
        assertEquals(List.of(FOURS), boxes(fives(4, sheet)));
        sheet[YAHTZEE.index()] = 0;
        // With YAHTZEE scored as 0 there is no 100 bonus: 18 + 25.
        assertEquals(18 + 25, fives(6, sheet).apply(Move.place(8, "score:full_house")).total(Player.ONE));
        for (int box = 6; box < 13; box++) {
            sheet[box] = Math.max(sheet[box], 0);
        }
        // Once every lower box is filled and SIXES too, only the open upper boxes remain.
        assertEquals(List.of(ONES, TWOS, THREES, FOURS, FIVES), boxes(fives(6, sheet)));

        int[] upper = open();
        System.arraycopy(new int[] {3, 6, 9, 12, 15}, 0, upper, 0, 5);
        YahtzeeState bonus = fives(6, upper).apply(Move.place(5, "score:sixes"));
        // 3 + 6 + 9 + 12 + 15 + 30 = 75 reaches the upper bonus threshold, so the total is 75 + 35
        // = 110.
        assertEquals(List.of(75, 110), List.of(bonus.upperTotal(Player.ONE), bonus.total(Player.ONE)));
    }

    @Test
    void tiedTotalsShareTheWin() {
        int[] sheet = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // At turn 26, identical sheets give equal totals, so both seats win and no moves remain.
        YahtzeeState end = new YahtzeeState(2, 26, 0, new int[] {1, 1, 1, 1, 1}, 0,
                new int[][] {sheet, sheet.clone()}, new int[2], 0, null);
        assertEquals(Set.of(Player.ONE, Player.TWO), end.status().winners());
        assertTrue(end.legalMoves().isEmpty());
    }

    private static int[] open() {
        int[] sheet = new int[13];
        Arrays.fill(sheet, -1);
        return sheet;
    }

    /** A one-seat game after its first roll, the dice five of {@code face}. */
    private static YahtzeeState fives(int face, int[] sheet) {
        // The number of filled boxes becomes the state's round.
        int filled = (int) Arrays.stream(sheet).filter(s -> s >= 0).count();
        return new YahtzeeState(1, filled, 1, new int[] {face, face, face, face, face}, 0,
                new int[][] {sheet.clone()}, new int[1], 0, null);
    }

    private static List<YahtzeeCategory> boxes(YahtzeeState state) {
        // Keeps only scoring moves and maps each one's `to()` to its box.
        return state.legalMoves().stream().filter(m -> m.promotion() != null && m.promotion().startsWith("score:"))
                .map(m -> YahtzeeCategory.values()[m.to()]).toList();
    }
}
