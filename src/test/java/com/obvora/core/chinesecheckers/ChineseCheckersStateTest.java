/*
 * Checks ChineseCheckersState on a short run of bot-chosen moves, on chained hops, and on the win
 * when a goal camp fills. Holes are addressed through positionId of a (q, r) Position. A test
 * board is one char per hole ('.', '1' or '2') placed after the fixed header passed to decode.
 */
package com.obvora.core.chinesecheckers;

import static com.obvora.core.chinesecheckers.ChineseCheckersState.positionId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.chinesecheckers.ChineseCheckersState.Position;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ChineseCheckersStateTest {

    /**
     * Turns (q, r) coordinates into the hole index that decode, pieceAt and Move all use.
     */
    private static int id(int q, int r) {
        return positionId(new Position(q, r));
    }

    @Test
    void botPlaysLegalMoves() {
        ChineseCheckersState state = ChineseCheckersState.initial(3);
        Rng rng = new Rng(4);
        // Twelve plies make a whole number of rounds here, so the turn returns to ONE. The
        // one-node budget keeps the bot fast, and the shared rng keeps the run repeatable.
        for (int ply = 0; ply < 12; ply++) {
            // apply refuses any move that is not legal.
            state = state.apply(ChineseCheckersBot.BOT.choose(
                    state, state.toMove(), BotLevel.NORMAL, rng, Budget.nodes(1)));
        }
        assertEquals(Player.ONE, state.toMove());
    }

    @Test
    void hopsChainOverSingleMarbles() {
        char[] holes = new char[ChineseCheckersState.HOLES];
        Arrays.fill(holes, '.');
        holes[id(0, 0)] = '1';
        holes[id(1, 0)] = '2';
        // ONE sits at (0,0) and (3,0) with TWO's marble at (1,0) between them. One hop lands on
        // (2,0), then a second hop over ONE's own marble at (3,0) reaches (4,0).
        holes[id(3, 0)] = '1';
        ChineseCheckersState state = ChineseCheckersState.decode("2 1 " + new String(holes));
        Move chain = new Move(List.of(id(0, 0), id(2, 0), id(4, 0)), null);
        assertTrue(state.legalMoves().contains(chain));
        // No hop over an empty hole.
        assertThrows(IllegalArgumentException.class, () -> state.apply(Move.of(id(0, 0), id(0, 2))));
        ChineseCheckersState after = state.apply(chain);
        assertNull(after.pieceAt(id(0, 0)));
        assertEquals(Player.ONE, after.pieceAt(id(4, 0)).owner());
        assertEquals(Player.TWO, after.toMove());
    }

    @Test
    void aFullGoalCampHoldingAnOwnMarbleWins() {
        char[] holes = new char[ChineseCheckersState.HOLES];
        Arrays.fill(holes, '.');
        ChineseCheckersState empty = ChineseCheckersState.decode("2 1 " + new String(holes));
        // Fills ONE's goal camp with TWO's marbles, then empties (1,-5) and puts ONE's marble at
        // (1,-4), so a single step completes the camp.
        for (Position hole : empty.goalCamp(Player.ONE)) {
            holes[positionId(hole)] = '2';
        }
        holes[id(1, -5)] = '.';
        holes[id(1, -4)] = '1';
        ChineseCheckersState almost = ChineseCheckersState.decode("2 1 " + new String(holes));
        // With one hole still open the game goes on, even though TWO's marbles fill the rest of
        // the camp.
        assertEquals(GameStatus.IN_PROGRESS, almost.status());
        ChineseCheckersState won = almost.apply(Move.of(id(1, -4), id(1, -5)));
        assertEquals(GameStatus.ONE_WINS, won.status());
        // A won state offers no further moves.
        assertEquals(List.of(), won.legalMoves());
    }
}
