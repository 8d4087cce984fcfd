/*
 * Tests carrom shots on hand-built positions in which ONE shoots from a striker at (0, SY). onLine
 * puts a disc on the straight line from the striker to a top pocket at (px, 0.94), so a full-power
 * shot aimed at that disc pots it. For px = 0.94 the disc lands at (0.658, 0.424). The covered
 * rules are potting and covering the queen, a striker foul returning a man, a board ending only
 * after the queen is covered, and the bot taking an open pot.
 */
package com.obvora.core.carrom;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.carrom.CarromState.Disc;
import com.obvora.core.carrom.CarromState.Shot;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.obvora.core.carrom.CarromState.*;
import static org.junit.jupiter.api.Assertions.*;

class CarromStateTest {

    private static final double SY = -0.78;

    /** ONE to shoot on the first board, with ONE on {@code points}. */
    private static CarromState at(int points, Player queen, boolean covered, Disc... discs) {
        // ONE is to move on board 0 with ONE's points set and TWO's at 0; the queen owner and
        // cover flag are passed through, and there is no last shot or replay.
        return new CarromState(List.of(discs), Player.ONE, 0, new int[] {points, 0}, queen, covered, null, List.of());
    }

    /** A disc 0.7 of the way from ONE's striker to the pocket at (px, 0.94). */
    private static Disc onLine(String kind, double px) {
        return new Disc(0.7 * px, SY + 0.7 * (0.94 - SY), kind);
    }

    /** ONE's shot straight at (x, y). */
    private static Move aim(double x, double y, double power) {
        // The angle is atan2 of the offset from the striker at x 0, so the shot goes straight at
        // the target.
        return new Move(List.of(), new Shot(0, Math.atan2(y - SY, x), power, 0).code());
    }

    private static Move at(Disc disc) {
        return aim(disc.x(), disc.y(), 1.0);
    }

    @Test
    void potsKeepTheTurnAndAnUncoveredQueenReturns() {
        Disc queen = onLine(QUEEN, 0.94);
        Disc man = onLine(WHITE, -0.94);
        CarromState start = at(0, null, false, queen, man, new Disc(-0.3, 0.6, WHITE), new Disc(0, 0.3, BLACK));
        // Potting the queen makes ONE its uncovered owner and keeps the turn.
        CarromState queenDown = start.apply(at(queen));
        assertEquals(Player.ONE, queenDown.queenOwner());
        assertFalse(queenDown.queenCovered());
        assertEquals(Player.ONE, queenDown.toMove());
        assertFalse(queenDown.replayFrames().isEmpty());

        // Potting a man right after covers the queen.
        CarromState covered = queenDown.apply(at(man));
        assertEquals(start.pocketed(Player.ONE) + 1, covered.pocketed(Player.ONE));
        assertTrue(covered.queenCovered());
        assertEquals(Player.ONE, covered.toMove());

        // A weak shot away from the pockets pots nothing, so the uncovered queen goes back on the
        // board and the turn passes.
        CarromState missed = queenDown.apply(aim(0, -1, 0.05));
        assertNull(missed.queenOwner());
        assertTrue(missed.discs().stream().anyMatch(d -> d.kind().equals(QUEEN)));
        assertEquals(Player.TWO, missed.toMove());
    }

    @Test
    void strikerFoulReturnsAManAndPassesTheTurn() {
        CarromState start = at(0, null, false,
                new Disc(-0.3, 0.6, WHITE), new Disc(0, 0.3, BLACK), new Disc(0.3, 0.6, QUEEN));
        // The striker is aimed at the corner at (0.94, -0.94) and falls in.
        CarromState foul = start.apply(aim(0.94, -0.94, 0.6));
        assertTrue(foul.lastShot().foul());
        assertEquals(Player.TWO, foul.toMove());
        assertEquals(start.pocketed(Player.ONE) - 1, foul.pocketed(Player.ONE));
        // The returned man is placed at the centre, (0, 0).
        assertTrue(foul.discs().contains(new Disc(0, 0, WHITE)));
        // A zero-power shot is rejected, and so is a shot whose first field is 1 for ONE.
        assertThrows(IllegalArgumentException.class, () -> start.apply(aim(0, 0, 0)));
        assertThrows(IllegalArgumentException.class,
                () -> start.apply(new Move(List.of(), new Shot(1, 0, 0.5, 0).code())));
    }

    @Test
    void lastManEndsTheBoardOnlyOnceTheQueenIsCovered() {
        Disc last = onLine(WHITE, 0.94);
        Disc[] blacks = {last, new Disc(0, 0.3, BLACK), new Disc(0.3, 0.6, BLACK)};
        // ONE holds the covered queen and pots its last white man, which finishes the board.
        CarromState won = at(10, Player.ONE, true, blacks).apply(at(last));
        assertTrue(won.lastShot().boardFinished());
        // Two black men left and the covered queen: 10 + 2 + 3.
        assertEquals(15, won.score(Player.ONE));
        // A new board is set out with 19 discs and TWO to shoot.
        assertEquals(19, won.discs().size());
        assertEquals(Player.TWO, won.toMove());
        // The same board started from 20 points ends the game with ONE winning.
        assertEquals(GameStatus.ONE_WINS, at(20, Player.ONE, true, blacks).apply(at(last)).status());

        // The last man goes down while the queen is still on the board, which is a foul and leaves
        // the board unfinished.
        CarromState early = at(0, null, false, last, new Disc(0, 0.3, BLACK), new Disc(-0.3, 0.6, QUEEN))
                .apply(at(last));
        assertTrue(early.lastShot().foul());
        assertFalse(early.lastShot().boardFinished());
        assertEquals(8, early.pocketed(Player.ONE));
        assertEquals(Player.TWO, early.toMove());
    }

    @Test
    void botTakesAnOpenPot() {
        // A full-power opening shot at 80 degrees, after which TWO is to move.
        CarromState state = CarromState.initial()
                .apply(new Move(List.of(), new Shot(0, Math.toRadians(80), 1.0, 0).code()));
        // TWO's bot must find a shot that pots one of its men.
        Move move = CarromBot.BOT.choose(state, Player.TWO, BotLevel.NORMAL, new Rng(1), Budget.nodes(26));
        CarromState after = state.apply(move);
        assertEquals(state.pocketed(Player.TWO) + 1, after.pocketed(Player.TWO));
        assertFalse(after.replayFrames().isEmpty());
    }
}
