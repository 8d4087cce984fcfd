/*
 * Tests how many ticks BotTiming.delayTicks holds a bot move on screen, either from the new state
 * alone or from the states before and after plus two ints. Quiet moves wait the MIN_TICKS floor, a
 * blackjack result waits CONTINUE_TICKS, and sowing, dice rolls and carrom replays add time for
 * their animation.
 */
package com.obvora.core.bot;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.connectfour.ConnectFourState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.mancala.MancalaState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BotTimingTest {

    @Test
    void aQuietMoveWaitsTheFloor() {
        GameState before = ConnectFourState.initial();
        assertEquals(BotTiming.MIN_TICKS, BotTiming.delayTicks(before.apply(Move.place(3))));
        assertEquals(BotTiming.MIN_TICKS, BotTiming.delayTicks(before, before.apply(Move.place(3)), 3, 3));
    }

    @Test
    void aResultScreenWaitsForReading() {
        BlackjackState state = BlackjackState.initial(1, 5L).apply(BlackjackState.betMove(10));
        // Stands on every hand until the round leaves the PLAYER phase, ending at the result
        // screen.
        while (state.phase() == BlackjackState.Phase.PLAYER) {
            state = state.apply(BlackjackState.actionMove("stand"));
        }
        assertEquals(BlackjackState.Phase.RESULT, state.phase());
        assertEquals(BotTiming.CONTINUE_TICKS, BotTiming.delayTicks(state));
    }

    @Test
    void aSowingWithACaptureWaitsForBothPhases() {
        MancalaState before = MancalaState.decode("1 - 1,1,1,2,0,0 0 1,1,1,1,1,3 0");
        // Two phases of 200 ms: the sowing, then the captured stones, plus six ticks.
        assertEquals(8 + 6, BotTiming.delayTicks(before, before.apply(Move.place(4)), 4, 4));
    }

    @Test
    void aBackgammonRollWaitsForTheDice() {
        BackgammonState before = BackgammonState.initial(3L);
        assertEquals(29 + 6, BotTiming.delayTicks(before, before.apply(Move.ROLL), -1, -1));
    }

    @Test
    void aCarromShotWaitsForItsReplay() {
        CarromState start = CarromState.initial();
        CarromState shot = start.apply(start.legalMoves().get(0));
        int frames = shot.replayFrames().size();
        // The replay lasts 80 ms per frame after the first, plus 120 ms, and at least 900 ms. For
        // example, 20 frames give 19 × 80 + 120 = 1640 ms.
        long millis = Math.max(900, (frames - 1) * 80L + 120);
        // Milliseconds are rounded up to 50 ms ticks, so 1640 ms makes 33, and MIN_TICKS is added
        // on top.
        assertEquals((int) ((millis + 49) / 50) + BotTiming.MIN_TICKS, BotTiming.delayTicks(shot));
    }
}
