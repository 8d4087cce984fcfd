package com.obvora.core.bot;

import com.obvora.core.crazyeights.CrazyEightsBot;
import com.obvora.core.cribbage.CribbageBot;
import com.obvora.core.dominoes.DominoesBot;
import com.obvora.core.game.Move;
import com.obvora.core.ginrummy.GinRummyBot;
import com.obvora.core.gofish.GoFishBot;
import com.obvora.core.hearts.HeartsBot;
import com.obvora.core.mahjong.MahjongBot;
import com.obvora.core.mahjong.MahjongRules;
import com.obvora.core.president.PresidentBot;
import com.obvora.core.rng.Rng;
import com.obvora.core.spades.SpadesBot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

public final class CardGameBots {

    /** In ten, how often an Easy player skips its best move. */
    private static final int EASY_SLIPS = 4;

    private CardGameBots() {}

    static void register(Map<String, Bots.Entry> byGame) {
        Bots.put(byGame, "crazy_eights",
                new Bots.Entry(CrazyEightsBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "go_fish",
                new Bots.Entry(GoFishBot.BOT, List.of(BotLevel.EASY), Bots.AT_ONCE));
        Bots.put(byGame, "president",
                new Bots.Entry(PresidentBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "dominoes",
                new Bots.Entry(DominoesBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "hearts",
                new Bots.Entry(HeartsBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "spades",
                new Bots.Entry(SpadesBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "gin_rummy",
                new Bots.Entry(GinRummyBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, "cribbage",
                new Bots.Entry(CribbageBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
        Bots.put(byGame, MahjongRules.INSTANCE.id(),
                new Bots.Entry(MahjongBot.BOT, Bots.EASY_NORMAL, Bots.AT_ONCE));
    }

    /**
     * Picks among {@code moves} by {@code liking}: larger means "plays this
     * first". Easy sometimes takes the second or third best instead.
     *
     * <p>It only ever picks one of the moves offered.</p>
     */
    public static Move pick(List<Move> moves, ToDoubleFunction<Move> liking, BotLevel level, Rng rng) {
        // A predicate that never wins, so this is just the ranked pick.
        return pick(moves, liking, move -> false, level, rng);
    }

    /** {@link #pick(List, ToDoubleFunction, BotLevel, Rng)} with first refusal for moves that win. */
    public static Move pick(List<Move> moves, ToDoubleFunction<Move> liking, Predicate<Move> winning,
                            BotLevel level, Rng rng) {
        // Empty input is rejected here rather than indexing past the end below.
        if (moves.isEmpty()) {
            throw new IllegalArgumentException("Nothing to choose from");
        }
        List<Move> legal = new ArrayList<>(moves);
        double[] likes = new double[legal.size()];
        Integer[] order = new Integer[legal.size()];
        for (int i = 0; i < legal.size(); i++) {
            // liking is called exactly once per move.
            likes[i] = liking.applyAsDouble(legal.get(i));
            order[i] = i;
        }
        // Sorted by liking, highest first. Arrays.sort on objects is stable, so ties keep the
        // order the moves were offered in.
        Arrays.sort(order, Comparator.comparingDouble(i -> -likes[i]));

        // A winning move is taken at once, the best-liked one first, at every level.
        for (int i : order) {
            // Winning moves are checked in liking order, so the best-liked winner is taken, at
            // every level.
            if (winning.test(legal.get(i))) {
                return legal.get(i);
            }
        }
        int index = 0;
        // Easy does not always play its best: now and then it takes the second or third choice.
        if (level == BotLevel.EASY && legal.size() > 1 && rng.nextInt(10) < EASY_SLIPS) {
            // 1 + nextInt(2) is 1 or 2, clipped to the last index. With two moves it always takes
            // the second.
            index = Math.min(legal.size() - 1, 1 + rng.nextInt(2));
        }
        return legal.get(order[index]);
    }
}
