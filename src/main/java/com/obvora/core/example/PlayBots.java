/*
 * Runs one game from the command line with a bot in every seat. It finds the opening by game id,
 * builds it from the seed, then loops until the status says the game is over or the ply cap is
 * reached. On each ply it asks Bots.choose for a move using only the mover's own view, prints the
 * move, and applies it to the full state. One Rng, seeded with the same value as the opening, is
 * shared by every call to Bots.choose.
 */
package com.obvora.core.example;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Bots;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.checkers.CheckersState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.connectfour.ConnectFourState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.dotsboxes.DotsBoxesState;
import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.go.GoRules;
import com.obvora.core.go.GoState;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.gomoku.GomokuState;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.ludo.LudoState;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.mancala.MancalaState;
import com.obvora.core.morris.MorrisState;
import com.obvora.core.poker.PokerState;
import com.obvora.core.president.PresidentState;
import com.obvora.core.reversi.ReversiState;
import com.obvora.core.rng.Rng;
import com.obvora.core.seabattle.SeaBattleState;
import com.obvora.core.shogi.ShogiState;
import com.obvora.core.spades.SpadesState;
import com.obvora.core.truco.TrucoRuleset;
import com.obvora.core.truco.TrucoState;
import com.obvora.core.yahtzee.YahtzeeState;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

/**
 * The server's part, in short: makes a game's opening and plays every seat with {@link Bots#choose},
 * each on its own view, applying the moves to the full game.
 *
 * <p>{@code java -cp target/classes com.obvora.core.example.PlayBots <game> <level> <seed>}
 */
public final class PlayBots {

    /** Plies after which a game is stopped, so the longest games end. */
    public static final int PLY_CAP = 3_000;

    /** The opening of every game with a bot, by its registry id, from a seed (two seats where seats vary). */
    public static final Map<String, LongFunction<GameState>> OPENINGS = new TreeMap<>(Map.ofEntries(
            Map.entry("chess", seed -> ChessState.initial()),
            Map.entry("checkers", seed -> CheckersState.initial()),
            Map.entry("connect_four", seed -> ConnectFourState.initial()),
            Map.entry("reversi", seed -> ReversiState.initial()),
            Map.entry("mancala", seed -> MancalaState.start()),
            Map.entry("gomoku", seed -> GomokuState.initial()),
            Map.entry("morris", seed -> MorrisState.initial()),
            Map.entry("dots_boxes", seed -> DotsBoxesState.initial()),
            Map.entry("backgammon", BackgammonState::initial),
            Map.entry("ludo", seed -> LudoState.initial(2, seed)),
            Map.entry("chinese_checkers", seed -> ChineseCheckersState.initial(2)),
            Map.entry("go_9", seed -> GoState.initial(GoRules.NINE)),
            Map.entry("go_13", seed -> GoState.initial(GoRules.THIRTEEN)),
            Map.entry("go_19", seed -> GoState.initial(GoRules.NINETEEN)),
            Map.entry("shogi", seed -> ShogiState.initial()),
            Map.entry("carrom", seed -> CarromState.initial()),
            Map.entry("sea_battle", seed -> SeaBattleState.initial()),
            Map.entry("yahtzee", seed -> YahtzeeState.initial(2, seed)),
            Map.entry("farkle", seed -> FarkleState.initial(2, seed)),
            Map.entry("blackjack", seed -> BlackjackState.initial(2, seed)),
            Map.entry("poker", seed -> PokerState.initial(2, seed)),
            Map.entry("truco", seed -> TrucoState.initial(TrucoRuleset.values()[0], 2, seed)),
            Map.entry("crazy_eights", seed -> CrazyEightsState.initial(2, seed)),
            Map.entry("go_fish", seed -> GoFishState.initial(2, seed)),
            Map.entry("president", seed -> PresidentState.initial(4, seed)),
            Map.entry("dominoes", seed -> DominoesState.initial(2, seed)),
            Map.entry("hearts", HeartsState::initial),
            Map.entry("spades", SpadesState::initial),
            Map.entry("gin_rummy", GinRummyState::initial),
            Map.entry("cribbage", CribbageState::initial),
            Map.entry("mahjong", MahjongState::initial)));

    /**
     * Only static members, so no instance is ever made.
     */
    private PlayBots() {}

    public static void main(String[] args) {
        // With any argument count other than three, or a game id the map lacks (TreeMap.get
        // returns null), opening stays null and the usage text is printed.
        LongFunction<GameState> opening = args.length == 3 ? OPENINGS.get(args[0]) : null;
        // An unknown level id gives an empty Optional, which also leads to the usage text.
        Optional<BotLevel> level = args.length == 3 ? BotLevel.byId(args[1]) : Optional.empty();
        if (opening == null || level.isEmpty()) {
            System.out.println("usage: PlayBots <game> <level> <seed>");
            // The keys of a TreeMap come in sorted order, so the games are listed alphabetically.
            System.out.println("games: " + String.join(" ", OPENINGS.keySet()));
            System.out.println("levels: " + Arrays.stream(BotLevel.values()).map(BotLevel::id)
                    .collect(Collectors.joining(" ")));
            return;
        }
        // This runs only after the game and level checks pass, so a seed that is not a whole
        // number ends main with a NumberFormatException rather than the usage text.
        long seed = Long.parseLong(args[2]);
        GameState state = opening.apply(seed);
        // A single generator serves the whole game, so each bot call draws on from where the
        // previous one stopped rather than restarting from the seed.
        Rng rng = new Rng(seed);
        int ply = 0;
        // ply counts moves already applied, so at most PLY_CAP moves are made: a game still
        // running after 3000 plies is stopped here.
        while (!state.status().isOver() && ply < PLY_CAP) {
            Player seat = state.toMove();
            // The bot sees only what this seat may see; for a game without hidden information the
            // default viewFor returns the state itself.
            Bots.Choice choice = Bots.choose(state.rules(), state.viewFor(Set.of(seat)), seat,
                    level.get(), rng, Bots.playBudget(level.get()));
            // A fallback is reported, but its move is still printed and played below.
            if (choice.fellBack()) {
                System.out.println("fault: " + choice.fault());
            }
            // Incrementing before printing numbers the moves from 1.
            System.out.println(++ply + ". " + seat + " " + choice.move());
            // The move goes to the full state, not the view: Farkle and Gin Rummy views throw
            // IllegalStateException on apply.
            state = state.apply(choice.move());
        }
        // A finished game with an empty winner set is a draw; a game cut off by the cap prints the
        // stop message instead of a result.
        System.out.println(state.status().isOver() ? "over, winners " + state.status().winners()
                : "stopped after " + PLY_CAP + " plies");
    }
}
