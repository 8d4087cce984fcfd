package com.obvora.core.bot;

import com.obvora.core.checkers.CheckersBot;
import com.obvora.core.chess.ChessBot;
import com.obvora.core.connectfour.ConnectFourBot;
import com.obvora.core.dotsboxes.DotsBoxesBot;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.gomoku.GomokuBot;
import com.obvora.core.mancala.MancalaBot;
import com.obvora.core.morris.MorrisBot;
import com.obvora.core.reversi.ReversiBot;
import com.obvora.core.rng.Rng;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The part that is the same for every game's opponent, so that the person who
 * adds one only has to write the thinking.
 *
 * <p>What is here, once and for all:</p>
 * <ul>
 *   <li><b>Registration.</b> Which games have a bot of their own and which
 *       levels each offers; every other multiplayer game gets {@link RandomBot}.</li>
 *   <li><b>A safety net.</b> {@link #choose} never lets a move through that the
 *       view does not allow: a bot that fails or answers illegally is replaced
 *       by a random legal move, and the fault is handed back.</li>
 *   <li><b>Levels.</b> {@link #effectiveLevel} folds a request down to the best
 *       level the game actually offers.</li>
 *   <li><b>A time budget.</b> A bot searches within the {@link Budget} it is handed.</li>
 * </ul>
 */
public final class Bots {

    /** Search time for Normal and Hard, in milliseconds. */
    public static final long NORMAL_MILLIS = 300;
    public static final long HARD_MILLIS = 1000;

    private static Map<String, Entry> byGame() {
        // Search games go in first. A registrar that reuses one of their ids therefore throws.
        Map<String, Entry> byGame = new HashMap<>(SEARCH_GAMES);
        BoardGameBots.register(byGame);
        DiceAndCasinoBots.register(byGame);
        CardGameBots.register(byGame);
        // Immutable copy, so the registry cannot change after startup.
        return Map.copyOf(byGame);
    }

    static void put(Map<String, Entry> byGame, String gameId, Entry entry) {
        // putIfAbsent keeps the first entry. The throw makes a duplicate id fail loudly instead of
        // one bot silently replacing another.
        if (byGame.putIfAbsent(gameId, entry) != null) {
            throw new IllegalStateException("two bots registered for " + gameId);
        }
    }

    /** One entry per opponent. */
    record Entry(Bot bot, List<BotLevel> levels, Set<BotLevel> thinking) {
    }

    /**
     * These lists are read by the registrars inside byGame(). They must stay declared above
     * BY_GAME, because static fields initialise in textual order.
     */
    static final List<BotLevel> ALL_LEVELS =
            List.of(BotLevel.EASY, BotLevel.NORMAL, BotLevel.HARD);
    /** The levels that search and show as thinking. */
    static final Set<BotLevel> SEARCHING = Set.of(BotLevel.NORMAL, BotLevel.HARD);

    static final List<BotLevel> EASY_NORMAL =
            List.of(BotLevel.EASY, BotLevel.NORMAL);
    /** Offers its levels but answers at once: no level shows as thinking. */
    static final Set<BotLevel> AT_ONCE = Set.of();

    /**
     * Must stay above BY_GAME: byGame() copies this map, and would see null if BY_GAME were
     * initialised first.
     */
    private static final Map<String, Entry> SEARCH_GAMES = Map.of(
            "chess", new Entry(ChessBot.BOT, ALL_LEVELS, SEARCHING),
            "checkers", new Entry(CheckersBot.BOT, ALL_LEVELS, SEARCHING),
            "connect_four", new Entry(ConnectFourBot.BOT, ALL_LEVELS, SEARCHING),
            "reversi", new Entry(ReversiBot.BOT, ALL_LEVELS, SEARCHING),
            "mancala", new Entry(MancalaBot.BOT, ALL_LEVELS, SEARCHING),
            "gomoku", new Entry(GomokuBot.BOT, ALL_LEVELS, SEARCHING),
            "morris", new Entry(MorrisBot.BOT, ALL_LEVELS, SEARCHING),
            "dots_boxes", new Entry(DotsBoxesBot.BOT, ALL_LEVELS, SEARCHING));

    /** Built once and never changed. */
    private static final Map<String, Entry> BY_GAME = byGame();

    /** Multiplayer games without a bot of their own: random moves, offered as Easy. */
    private static final List<BotLevel> RANDOM_LEVELS = List.of(BotLevel.EASY);

    private Bots() {}

    /** Whether the game has room for an opponent at all. */
    public static boolean offered(GameRules rules) {
        // Single-player games never get an opponent.
        return rules.maxPlayers() > 1;
    }

    /** What can be asked for: empty when there is no opposite side. */
    public static List<BotLevel> levels(GameRules rules) {
        if (!offered(rules)) {
            return List.of();
        }
        Entry entry = BY_GAME.get(rules.id());
        // Multiplayer games with no entry offer Easy only.
        return entry == null ? RANDOM_LEVELS : entry.levels();
    }

    /** What a request for {@code wanted} actually gets: the best level we have that it reaches. */
    public static BotLevel effectiveLevel(GameRules rules, BotLevel wanted) {
        // Starts at Easy, so an empty level list, or a request below every offered level, still
        // plays Easy. This relies on the level lists being in ascending order. For example, a game
        // offering Easy and Normal turns a request for Hard into Normal.
        BotLevel best = BotLevel.EASY;
        for (BotLevel level : levels(rules)) {
            if (level.ordinal() <= wanted.ordinal()) {
                best = level;
            }
        }
        return best;
    }

    /** Whether {@code wanted} is a distinct, deeper search and should show as thinking. */
    public static boolean thinks(GameRules rules, BotLevel wanted) {
        Entry entry = BY_GAME.get(rules.id());
        // Games played by RandomBot never show as thinking.
        return entry != null && entry.thinking().contains(effectiveLevel(rules, wanted));
    }

    /** How much thinking a level gets, for the seat that has asked for it. */
    public static Budget playBudget(BotLevel level) {
        // The deadline starts when the budget is made, so any time before the search starts counts
        // against it.
        return switch (level) {
            // A 0 ms deadline is already reached, so Easy's budget is spent at once.
            case EASY -> Budget.millis(0);
            case NORMAL -> Budget.millis(NORMAL_MILLIS);
            case HARD -> Budget.millis(HARD_MILLIS);
        };
    }

    /** The opponent for this game, or {@link RandomBot} when it has none of its own. */
    public static Bot forGame(GameRules rules) {
        Entry entry = BY_GAME.get(rules.id());
        return entry == null ? RandomBot.INSTANCE : entry.bot();
    }

    /**
     * A move, together with the fault it was saved from, if there was one.
     */
    public record Choice(Move move, RuntimeException fault) {
        public boolean fellBack() {
            return fault != null;
        }
    }

    /** Plays for {@code seat} in {@code view}, which is exactly that seat's and no other's. */
    public static Choice choose(GameRules rules, GameState view, Player seat,
                                BotLevel level, Rng rng, Budget budget) {
        return chooseWith(forGame(rules), rules, view, seat, level, rng, budget);
    }

    /** {@link #choose} with the bot supplied, so the safety around it can be tested on its own. */
    static Choice chooseWith(Bot bot, GameRules rules, GameState view, Player seat,
                             BotLevel level, Rng rng, Budget budget) {
        BotLevel playing = effectiveLevel(rules, level);
        // RandomBot is not wrapped. Its exception when there is no legal move reaches the caller,
        // and the same holds on both fallback paths.
        if (bot != RandomBot.INSTANCE) {
            try {
                Move move = bot.choose(view, seat, playing, rng, budget);
                // Legality is checked against the seat's view, the same one the bot was given.
                if (move == null || !view.isLegal(move)) {
                    // Not an answer we dare play. Say so, rather than quietly weaker.
                    return new Choice(RandomBot.INSTANCE.choose(view, seat, playing, rng, budget),
                            new IllegalStateException(rules.id()
                                    + " bot chose an illegal move " + move));
                }
                return new Choice(move, null);
            } catch (RuntimeException fault) {
                // Only RuntimeException is caught. Errors propagate to the caller, or to
                // BotExecutor.Job when run there.
                return new Choice(RandomBot.INSTANCE.choose(view, seat, playing, rng, budget), fault);
            }
        }
        return new Choice(RandomBot.INSTANCE.choose(view, seat, playing, rng, budget), null);
    }

    /**
     * Whether {@code view} is exactly what {@code seat} may see of {@code full}.
     */
    public static boolean isSeatView(GameState full, GameState view, Player seat) {
        // Compares encoded forms, so the view must match the seat's view exactly, not just in the
        // moves it allows.
        return view.encode().equals(full.viewFor(Set.of(seat)).encode());
    }
}
