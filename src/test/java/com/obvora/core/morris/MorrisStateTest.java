package com.obvora.core.morris;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MorrisStateTest {

    /** Places men alternately: ONE on 0 and 3, TWO on 8, 10 and 12 (a mill), ONE on 48: TWO to move. */
    private static MorrisState opening() {
        MorrisState state = MorrisState.initial();
        for (int point : new int[] {0, 8, 3, 10, 48, 12}) {
            state = state.apply(Move.place(point));
        }
        return state;
    }

    /** A 49-cell board with ONE's men on {@code one} and TWO's on {@code two}. */
    private static String board(int[] one, int[] two) {
        char[] cells = ".".repeat(49).toCharArray();
        for (int point : one) cells[point] = 'o';
        for (int point : two) cells[point] = 'x';
        return new String(cells);
    }

    @Test
    void aMillOwesARemovalOutsideMills() {
        MorrisState placed = opening();
        // TWO closed 8-10-12: it keeps the turn and takes one of ONE's men, none in a mill.
        assertTrue(placed.isRemoving());
        assertEquals(Player.TWO, placed.toMove());
        MorrisState removed = placed.apply(Move.place(48));
        assertNull(removed.pieceAt(48));
        assertEquals(Player.ONE, removed.toMove());

        // Once ONE has a mill and nothing outside it, men in the mill may be taken.
        MorrisState mill = MorrisState.decode(board(new int[] {0, 3, 6}, new int[] {8, 10, 26}) + " 2 0 0 1 0");
        assertEquals(3, mill.legalMoves().size());
    }

    @Test
    void fewerThanThreeMenLosesAndQuietPliesDraw() {
        String board = board(new int[] {0, 3, 6}, new int[] {42, 48});
        assertEquals(GameStatus.ONE_WINS, MorrisState.decode(board + " 1 0 0 0 0").status());
        assertEquals(GameStatus.DRAW, MorrisState.decode(board + " 1 0 0 0 100").status());
    }

    @Test
    void botTakesAMan() {
        MorrisState state = opening();
        Move move = MorrisBot.BOT.choose(state, Player.TWO, BotLevel.NORMAL, new Rng(4), Budget.nodes(3_000));
        assertTrue(List.of(Move.place(0), Move.place(3), Move.place(48)).contains(move));
    }
}
