/*
 * Tests backgammon rules on small hand-built positions and on short games from a seed. The covered
 * rules are entering from the bar with a hit, bearing off only once every man is home, playing
 * both dice or else the larger, and a seat view that hides the seed but keeps the legal moves. The
 * position helper writes a text encoding that decode reads back, so every built position has ONE
 * to move with the given dice. One test has the bot play a whole turn from ONE's view.
 */
package com.obvora.core.backgammon;

import static com.obvora.core.backgammon.BackgammonState.squareOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class BackgammonStateTest {

    /**
     * Square numbers the tests pass to Move.of as ONE's bar and ONE's bear-off tray; points go
     * through squareOf instead.
     */
    private static final int ONE_BAR = 6;
    private static final int ONE_TRAY = 13;

    /** ONE to play {@code dice}; pairs of (point, men), ONE positive, TWO negative. */
    private static BackgammonState position(String bars, String trays, String dice, int... pairs) {
        // Slot 0 is never written. If a point is listed twice, the later pair overwrites the
        // earlier one.
        int[] board = new int[25];
        for (int i = 0; i < pairs.length; i += 2) {
            board[pairs[i]] = pairs[i + 1];
        }
        // The 24 counts are joined in point order 1 to 24, so point 1 comes first.
        String points = String.join(",",
                IntStream.rangeClosed(1, 24).mapToObj(p -> Integer.toString(board[p])).toList());
        // Fields split on spaces: mover, points, two bar counts, two tray counts, then 7 in field
        // 6, which is where the view test finds the seed, then the dice, then F.
        return BackgammonState.decode("1 " + points + " " + bars + " " + trays + " 7 " + dice + " F");
    }

    @Test
    void botPlaysATurnFromAView() {
        // Rolling at once gives ONE a rolled turn, so the loop below starts in the middle of play.
        BackgammonState state = BackgammonState.initial(3).apply(Move.ROLL);
        Rng rng = new Rng(1);
        int played = 0;
        // Each choice is made from ONE's view only and then applied to the full state, until the
        // turn passes.
        while (state.toMove() == Player.ONE) {
            assertTrue(state.isRolled());
            state = state.apply(BackgammonBot.BOT.choose(state.viewFor(Set.of(Player.ONE)),
                    Player.ONE, BotLevel.NORMAL, rng, Budget.nodes(300)));
            played++;
        }
        // Both dice of this seed's roll are played, so at least two moves are made.
        assertTrue(played >= 2);
        // After the turn passes, the next player can only roll.
        assertEquals(List.of(Move.ROLL), state.legalMoves());
    }

    @Test
    void entersFromTheBarHittingAndNotOntoAClosedPoint() {
        // ONE has one man on the bar and rolls 6 and 4, entering at 25 minus the die: the 4 lands
        // on 21, TWO's blot, and the 6 lands on 19, held by two.
        BackgammonState state = position("1 0", "0 0", "64", 6, 14, 1, -12, 19, -2, 21, -1);
        // The 6 would enter on 19, held by two; nothing else moves while a man is on the bar.
        assertEquals(List.of(Move.of(ONE_BAR, squareOf(21))), state.legalMoves());
        assertThrows(IllegalArgumentException.class,
                () -> state.apply(Move.of(ONE_BAR, squareOf(19))));
        BackgammonState entered = state.apply(Move.of(ONE_BAR, squareOf(21)));
        // The hit blot goes to TWO's bar.
        assertEquals(1, entered.onBar(Player.TWO));
        assertEquals(Player.ONE, entered.pieceAt(squareOf(21)).owner());
        // The 6 is still to play, so ONE keeps the move.
        assertEquals(Player.ONE, entered.toMove());
        // The men on 6 cannot bear off with the 6 while the entered man is out on 21, so only 21
        // to 15 is legal.
        assertEquals(List.of(Move.of(squareOf(21), squareOf(15))), entered.legalMoves());
        // TWO's blot was 4 pips from home; on the bar it counts 25.
        assertEquals(25 - 4, entered.pipCount(Player.TWO) - state.pipCount(Player.TWO));
    }

    @Test
    void bearsOffOnlyWithAllMenHome() {
        // ONE has men on 5 and 3 and a roll of 6 and 2. The 2 plays 5 to 3 or 3 to 1, and 3 may
        // not bear off with the 6 while 5 is occupied.
        BackgammonState home = position("0 0", "12 0", "62", 5, 2, 3, 1, 12, -15);
        // A 6 bears off from the rearmost point only.
        assertEquals(Set.of(Move.of(squareOf(5), ONE_TRAY), Move.of(squareOf(5), squareOf(3)),
                Move.of(squareOf(3), squareOf(1))), Set.copyOf(home.legalMoves()));
        // The man on 7 is outside home, so the 2 cannot bear off from 2 and must move 7 to 5.
        BackgammonState outside = position("0 0", "13 0", "2", 7, 1, 2, 1, 12, -15);
        assertEquals(List.of(Move.of(squareOf(7), squareOf(5))), outside.legalMoves());
        BackgammonState last = position("0 0", "14 0", "31", 1, 1, 12, -15);
        // Bearing off the fifteenth man ends the game.
        BackgammonState won = last.apply(Move.of(squareOf(1), ONE_TRAY));
        assertEquals(GameStatus.ONE_WINS, won.status());
        assertEquals(List.of(), won.legalMoves());
    }

    @Test
    void bothDiceMustBePlayedAndTheLargerWhenOnlyOneCan() {
        // 8 -> 2 with the 6 would leave the 3 unplayable (24 -> 21 is closed).
        BackgammonState both = position("0 0", "0 0", "63", 24, 1, 8, 1, 1, 13, 21, -2, 12, -13);
        assertEquals(Set.of(Move.of(squareOf(24), squareOf(18)), Move.of(squareOf(8), squareOf(5))),
                Set.copyOf(both.legalMoves()));
        // Either die closes the other out on 13, so the 6 must be played.
        BackgammonState one = position("0 0", "0 0", "65", 24, 1, 1, 14, 13, -2, 12, -13);
        assertEquals(List.of(Move.of(squareOf(24), squareOf(18))), one.legalMoves());
        // After the 6, the 5 has no legal play, so the turn goes to TWO, not yet rolled.
        BackgammonState passed = one.apply(Move.of(squareOf(24), squareOf(18)));
        assertEquals(Player.TWO, passed.toMove());
        assertTrue(!passed.isRolled());
    }

    @Test
    void viewHidesTheSeedAndKeepsTheMoves() {
        BackgammonState rolled = BackgammonState.initial(5).apply(Move.ROLL);
        BackgammonState view = rolled.viewFor(Set.of(Player.ONE));
        String[] fields = view.encode().split(" ");
        // In the view, field 6, the seed, reads 0, while the full rolled state keeps a non-zero
        // seed.
        assertEquals("0", fields[6]);
        assertTrue(!fields[8].equals("F") && !rolled.encode().split(" ")[6].equals("0"));
        assertEquals(rolled.legalMoves(), view.legalMoves());
        // A view survives an encode and decode round trip.
        assertEquals(view, BackgammonState.decode(view.encode()));
        // The same seed always gives the same roll.
        assertEquals(rolled, BackgammonState.initial(5).apply(Move.ROLL));
        Set<String> rolls = new HashSet<>();
        // Field 7 holds the dice. Ten seeds giving more than one roll shows that the seed drives
        // the dice.
        for (long seed = 0; seed < 10; seed++) {
            rolls.add(BackgammonState.initial(seed).apply(Move.ROLL).encode().split(" ")[7]);
        }
        assertTrue(rolls.size() > 1);
    }
}
