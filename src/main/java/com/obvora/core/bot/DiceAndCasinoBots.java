/*
 * Adds the dice and casino games' opponents to the game-id table that Bots builds once; each
 * offers Easy and Normal and answers at once, never showing as thinking.
 */
package com.obvora.core.bot;

import com.obvora.core.blackjack.BlackjackBot;
import com.obvora.core.farkle.FarkleBot;
import com.obvora.core.poker.PokerBot;
import com.obvora.core.truco.TrucoBot;
import com.obvora.core.yahtzee.YahtzeeBot;

import java.util.Map;

final class DiceAndCasinoBots {

    private DiceAndCasinoBots() {}

    /**
     * Each put throws if the id is already taken, so none of these ids may appear in another
     * registrar.
     */
    static void register(Map<String, Bots.Entry> byGame) {
        Bots.put(byGame, "yahtzee",
                new Bots.Entry(YahtzeeBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "farkle",
                new Bots.Entry(FarkleBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "blackjack",
                new Bots.Entry(BlackjackBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "poker",
                new Bots.Entry(PokerBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "truco",
                new Bots.Entry(TrucoBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
    }
}
