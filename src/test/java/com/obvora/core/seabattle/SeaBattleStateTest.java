/*
 * Exercises the Sea Battle state through three tests. `laid` drives ten placements through setup
 * so that both fleets stand in fixed rows. The tests then check ship placement rules, that the bot
 * picks a legal move both in setup and from a seat's view, and the shooting phase. The shooting
 * test covers the shot and hit bitmasks, a view that hides the other fleet, and a full run of
 * shots that ends with ONE winning.
 */
package com.obvora.core.seabattle;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SeaBattleStateTest {

    /** Both fleets laid along rows 0, 2, 4, 6 and 8 from column 0. */
    private static SeaBattleState laid() {
        SeaBattleState state = SeaBattleState.initial();
        // `i % 5 * 20` cycles through squares 0, 20, 40, 60 and 80 twice, one start square per
        // ship, with five for each fleet.
        for (int i = 0; i < 10; i++) {
            state = state.apply(Move.place(i % 5 * 20));
        }
        return state;
    }

    @Test
    void botLaysAndShootsFromItsView() {
        SeaBattleState setup = SeaBattleState.initial().apply(Move.place(0));
        assertTrue(setup.isLegal(SeaBattleBot.BOT.choose(setup, Player.ONE, BotLevel.NORMAL, new Rng(1), Budget.nodes(1))));
        SeaBattleState play = laid().apply(Move.place(0));
        var view = play.viewFor(Set.of(Player.TWO));
        assertTrue(play.isLegal(SeaBattleBot.BOT.choose(view, Player.TWO, BotLevel.NORMAL, new Rng(1), Budget.nodes(1))));
    }

    @Test
    void overlappingOrOverhangingShipRefused() {
        SeaBattleState state = SeaBattleState.initial().apply(Move.place(0));
        // With one ship laid, the next ship to place has length 4.
        assertEquals(4, state.nextShipLength());
        // A vertical ship from square 2 runs into the ship already laid from square 0.
        assertThrows(IllegalArgumentException.class, () -> state.apply(Move.place(2, "v")));
        // A horizontal ship of length 4 starting at column 7 would need columns 7 to 10, so it
        // runs off the row.
        assertThrows(IllegalArgumentException.class, () -> state.apply(Move.place(7)));
        assertTrue(state.isLegal(Move.place(12, "v")));
    }

    @Test
    void hitsHiddenFleetAndTheWin() {
        // ONE's shot on square 0 hits TWO's ship there; TWO's shot on 99 lands in row 9, where no
        // ship was laid, so TWO's hit mask stays zero.
        SeaBattleState state = laid().apply(Move.place(0)).apply(Move.place(99));
        assertTrue(state.hitMask(Player.ONE).testBit(0));
        assertTrue(state.shotMask(Player.TWO).testBit(99));
        assertEquals(BigInteger.ZERO, state.hitMask(Player.TWO));

        // ONE's view still reports that TWO has placed five ships but hides their cells, and
        // applying a move to the view throws.
        SeaBattleState view = (SeaBattleState) state.viewFor(Set.of(Player.ONE));
        assertEquals(state.legalMoves(), view.legalMoves());
        assertTrue(view.fleetCells(Player.TWO, 0).isEmpty());
        assertEquals(5, view.placedShips(Player.TWO));
        assertThrows(IllegalStateException.class, () -> view.apply(Move.place(1)));

        // ONE shoots each cell of TWO's fleet that it has not yet shot, and TWO answers each time
        // on squares counting down from 98.
        int miss = 98;
        for (int ship = 0; ship < 5; ship++) {
            for (int cell : state.fleetCells(Player.TWO, ship)) {
                if (!state.shotMask(Player.ONE).testBit(cell)) {
                    assertFalse(state.status().isOver());
                    state = state.apply(Move.place(cell));
                    // TWO does not reply once ONE's shot has ended the game.
                    state = state.status().isOver() ? state : state.apply(Move.place(miss--));
                }
            }
        }
        assertEquals(GameStatus.ONE_WINS, state.status());
        assertTrue(state.legalMoves().isEmpty());
    }
}
