/*
 * Checks that five in a row on the 15-wide board wins and ends play, that occupied points are
 * refused, and that the bot finds the winning point. Points are numbered row times 15 plus column.
 */
package com.obvora.core.gomoku;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GomokuStateTest {

    /** ONE holds four in a row on row 7 (columns 3 to 6), TWO four scattered stones; ONE to move. */
    private static GameState fourInARow() {
        GameState state = GomokuState.initial();
        int[] two = {0, 2, 4, 224};
        for (int i = 0; i < 4; i++) {
            // ONE fills 108 to 111 while TWO answers on 0, 2, 4 and 224, all far from that row.
            state = state.apply(Move.place(7 * 15 + 3 + i)).apply(Move.place(two[i]));
        }
        return state;
    }

    @Test
    void fiveInARowWinsAndEndsPlay() {
        GameState won = fourInARow().apply(Move.place(7 * 15 + 7));
        assertEquals(GameStatus.ONE_WINS, won.status());
        assertThrows(IllegalArgumentException.class, () -> won.apply(Move.place(100)));
        // An occupied point is refused.
        assertThrows(IllegalArgumentException.class, () -> fourInARow().apply(Move.place(0)));
    }

    @Test
    void botCompletesFive() {
        GameState state = fourInARow();
        // Either 107 or 112 completes five, so the test checks the resulting status rather than
        // the exact point.
        Move move = GomokuBot.BOT.choose(state, Player.ONE, BotLevel.NORMAL, new Rng(2), Budget.nodes(5_000));
        assertEquals(GameStatus.ONE_WINS, state.apply(move).status());
    }
}
