package com.obvora.core.checkers;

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

class CheckersStateTest {

    /** A board with the given pieces, '.' elsewhere. */
    private static CheckersState board(String mover, int quiet, Object... squaresAndPieces) {
        char[] cells = ".".repeat(64).toCharArray();
        for (int i = 0; i < squaresAndPieces.length; i += 2) {
            cells[(Integer) squaresAndPieces[i]] = (Character) squaresAndPieces[i + 1];
        }
        return CheckersState.decode(new String(cells) + " " + mover + " " + quiet);
    }

    @Test
    void captureIsCompulsoryChainsAndCrowns() {
        // ONE's man on a1 must jump b2 and d4 in one chain; the quiet step elsewhere is not offered.
        CheckersState state = board("1", 0, 0, 'm', 9, 'M', 27, 'M', 6, 'm', 63, 'M');
        assertEquals(List.of(new Move(List.of(0, 18, 36), null)), state.legalMoves());
        CheckersState after = state.apply(state.legalMoves().get(0));
        assertNull(after.pieceAt(9));
        assertNull(after.pieceAt(27));
        assertEquals(0, after.quietPlies());

        // A man reaching the far rank is crowned.
        CheckersState crowned = board("1", 5, 54, 'm', 0, 'M').apply(Move.of(54, 61));
        assertEquals(CheckersState.KING, crowned.pieceAt(61).type());
    }

    @Test
    void quietLimitDrawsAndNoMoveLoses() {
        assertEquals(GameStatus.DRAW, board("1", 80, 0, 'm', 63, 'M').status());
        // TWO's only man is blocked in the corner behind ONE's protected men.
        assertEquals(GameStatus.ONE_WINS, board("2", 0, 63, 'M', 54, 'm', 45, 'm').status());
    }

    @Test
    void botPlaysFromTheOpening() {
        CheckersState state = CheckersState.initial();
        Move move = CheckersBot.BOT.choose(state, Player.ONE, BotLevel.NORMAL, new Rng(3), Budget.nodes(3_000));
        assertTrue(state.isLegal(move));
    }
}
