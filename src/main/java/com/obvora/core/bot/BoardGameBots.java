package com.obvora.core.bot;

import com.obvora.core.backgammon.BackgammonBot;
import com.obvora.core.carrom.CarromBot;
import com.obvora.core.chinesecheckers.ChineseCheckersBot;
import com.obvora.core.go.GoBot;
import com.obvora.core.go.GoRules;
import com.obvora.core.ludo.LudoBot;
import com.obvora.core.seabattle.SeaBattleBot;
import com.obvora.core.shogi.ShogiBot;

import java.util.Map;
import java.util.Set;

/**
 * Opponents for the board games, the race and territory games among them.
 *
 * <p>Kept out of {@link Bots} so that file does not grow with every new game.</p>
 */
final class BoardGameBots {

    /** Backgammon shows as thinking at Normal only; shogi and carrom at both levels. */
    private static final Set<BotLevel> NORMAL_THINKS = Set.of(BotLevel.NORMAL);
    private static final Set<BotLevel> BOTH_THINK = Set.of(BotLevel.EASY, BotLevel.NORMAL);

    private BoardGameBots() {}

    /**
     * Each game id may be registered only once across all the registrars. Bots.put throws
     * IllegalStateException on a second entry, so a clash fails when Bots first loads.
     */
    static void register(Map<String, Bots.Entry> byGame) {
        Bots.put(byGame, "backgammon",
                new Bots.Entry(BackgammonBot.BOT, Bots.EASY_NORMAL, NORMAL_THINKS));
        Bots.put(byGame, "ludo",
                new Bots.Entry(LudoBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "chinese_checkers",
                new Bots.Entry(ChineseCheckersBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        // All three Go board sizes share one bot, each under its own rules id, with the same
        // levels and none shown as thinking.
        for (GoRules rules : new GoRules[]{GoRules.NINE, GoRules.THIRTEEN, GoRules.NINETEEN}) {
            Bots.put(byGame, rules.id(),
                    new Bots.Entry(GoBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        }
        // BOTH_THINK means shogi and carrom show as thinking even at Easy, unlike backgammon.
        Bots.put(byGame, "shogi", new Bots.Entry(ShogiBot.BOT, Bots.EASY_NORMAL, BOTH_THINK));
        Bots.put(byGame, "carrom", new Bots.Entry(CarromBot.BOT, Bots.EASY_NORMAL, BOTH_THINK));
        Bots.put(byGame, "sea_battle",
                new Bots.Entry(SeaBattleBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
    }
}
