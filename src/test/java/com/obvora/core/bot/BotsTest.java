/*
 * Tests the Bots registry and its choice wrapper. Every game in PlayBots.OPENINGS has a bot of its
 * own and plays from seat views, under a small budget, with no fallback. The requested levels fold
 * down to what each game offers. A bot that throws or returns an illegal move is replaced by a
 * legal move, and the fault is handed back. isSeatView accepts only the view made for that seat.
 */
package com.obvora.core.bot;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.connectfour.ConnectFourState;
import com.obvora.core.example.PlayBots;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.go.GoRules;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BotsTest {

    /** Rules of a game that has no bot of its own. */
    private static GameRules unregistered(int players) {
        // Rules whose id has no registered bot, so the registry answers with RandomBot.
        return new GameRules() {
            public String id() { return "tic_tac_toe"; }
            public int maxPlayers() { return players; }
            public int width() { return 3; }
            public int height() { return 3; }
        };
    }

    @Test
    void everyRegisteredGamePlaysThroughItsOwnBotWithoutFallback() {
        for (var game : PlayBots.OPENINGS.entrySet()) {
            // Each opening maps a seed to a starting state.
            GameState state = game.getValue().apply(7L);
            assertEquals(game.getKey(), state.rules().id());
            assertNotSame(RandomBot.INSTANCE, Bots.forGame(state.rules()), game.getKey());
            Rng rng = new Rng(7);
            // The 400-ply cap ends the loop even for a game that would run longer.
            for (int ply = 0; ply < 400 && !state.status().isOver(); ply++) {
                Player seat = state.toMove();
                GameState view = state.viewFor(Set.of(seat));
                Bots.Choice choice = Bots.choose(state.rules(), view, seat, BotLevel.NORMAL, rng, Budget.nodes(60));
                // The message is a supplier, so the view is encoded only if the check fails.
                assertNull(choice.fault(), () -> game.getKey() + " fell back at " + view.encode());
                state = state.apply(choice.move());
            }
        }
    }

    @Test
    void levelsFoldToWhatTheGameOffers() {
        GameRules search = ConnectFourState.initial().rules();
        // Connect Four offers every level, but only HARD searches.
        assertEquals(Bots.ALL_LEVELS, Bots.levels(search));
        assertTrue(Bots.thinks(search, BotLevel.HARD));
        assertFalse(Bots.thinks(search, BotLevel.EASY));

        // Go nine has no HARD, so HARD folds to NORMAL, and NORMAL does not search.
        assertEquals(BotLevel.NORMAL, Bots.effectiveLevel(GoRules.NINE, BotLevel.HARD));
        assertFalse(Bots.thinks(GoRules.NINE, BotLevel.NORMAL));

        GameRules goFish = PlayBots.OPENINGS.get("go_fish").apply(1L).rules();
        assertEquals(List.of(BotLevel.EASY), Bots.levels(goFish));
        assertEquals(BotLevel.EASY, Bots.effectiveLevel(goFish, BotLevel.HARD));

        // An unknown two-player game still gets EASY through RandomBot, but a one-player one gets
        // no levels.
        assertEquals(List.of(BotLevel.EASY), Bots.levels(unregistered(2)));
        assertSame(RandomBot.INSTANCE, Bots.forGame(unregistered(2)));
        assertFalse(Bots.thinks(unregistered(2), BotLevel.HARD));
        assertEquals(List.of(), Bots.levels(unregistered(1)));
    }

    @Test
    void aFailingOrIllegalBotIsReplacedByALegalMoveAndTheFaultHandedBack() {
        GameState state = ConnectFourState.initial();
        RuntimeException boom = new IllegalStateException("boom");
        Bot throwing = (view, seat, level, rng, budget) -> { throw boom; };
        Bots.Choice thrown = Bots.chooseWith(throwing, state.rules(), state, Player.ONE, BotLevel.NORMAL,
                new Rng(1), Budget.nodes(10));
        // The thrown exception comes back as the fault, and a legal move is played in its place.
        assertSame(boom, thrown.fault());
        assertTrue(state.isLegal(thrown.move()));

        // place(40) is never legal on the empty board, which forces the fallback.
        Bot illegal = (view, seat, level, rng, budget) -> Move.place(40);
        Bots.Choice replaced = Bots.chooseWith(illegal, state.rules(), state, Player.ONE, BotLevel.NORMAL,
                new Rng(1), Budget.nodes(10));
        assertTrue(replaced.fellBack());
        assertTrue(state.isLegal(replaced.move()));
    }

    @Test
    void aSeatViewIsThatSeatsAndNoOtherOnes() {
        GameState full = BackgammonState.initial(11L);
        Player seat = full.toMove();
        assertTrue(Bots.isSeatView(full, full.viewFor(Set.of(seat)), seat));
        // A view made for the other seat is rejected, and so is the full state itself.
        assertFalse(Bots.isSeatView(full, full.viewFor(Set.of(seat.other())), seat));
        assertFalse(Bots.isSeatView(full, full, seat));
    }
}
