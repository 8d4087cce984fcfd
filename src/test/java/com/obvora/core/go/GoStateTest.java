package com.obvora.core.go;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GoStateTest {

    /** Plays the points in turn from the empty 9x9 board; -1 passes. */
    private static GoState play(int... points) {
        GoState state = GoState.initial(GoRules.NINE);
        for (int point : points) {
            state = state.apply(point < 0 ? Move.PASS : Move.place(point));
        }
        return state;
    }

    /** Black surrounds White's stone 40 on three sides; its last liberty is 49. */
    private static final int[] ATARI = {31, 40, 39, 0, 41, 8};

    @Test
    void botCapturesTheStoneInAtari() {
        GoState state = play(ATARI);
        Move move = GoBot.BOT.choose(state, Player.ONE, BotLevel.NORMAL, new Rng(1), Budget.nodes(100));
        assertEquals(Move.place(49), move);
    }

    @Test
    void captureAndSuicide() {
        GoState state = play(ATARI).apply(Move.place(49));
        assertNull(state.pieceAt(40));
        // 40 is now an empty point ringed by Black: a White stone there has no liberty.
        assertFalse(state.isLegal(Move.place(40)));
        assertThrows(IllegalArgumentException.class, () -> state.apply(Move.place(40)));
    }

    @Test
    void koBarsTheImmediateRetakeOnly() {
        // Black takes White's stone at 10 with 11, a lone stone left with one liberty at 10.
        GoState ko = play(1, 2, 9, 12, 19, 20, 80, 10, 11);
        assertNull(ko.pieceAt(10));
        assertFalse(ko.isLegal(Move.place(10)));
        assertThrows(IllegalArgumentException.class, () -> ko.apply(Move.place(10)));
        GoState later = ko.apply(Move.place(78)).apply(Move.place(70)).apply(Move.place(10));
        assertNull(later.pieceAt(11));
    }

    @Test
    void twoPassesEndAndAreaWithKomiDecides() {
        GoState state = play(1, -1, 9);
        assertEquals(0, state.passes());
        assertFalse(state.status().isOver());
        state = state.apply(Move.place(40)).apply(Move.PASS).apply(Move.PASS);
        // Black: two stones and the corner point they enclose; the open region touches both colours.
        assertEquals(3, state.area(Player.ONE));
        assertEquals(1, state.area(Player.TWO));
        // 6 against 2 + 13: komi gives White the game.
        assertEquals(GameStatus.TWO_WINS, state.status());
        assertTrue(state.legalMoves().isEmpty());
    }
}
