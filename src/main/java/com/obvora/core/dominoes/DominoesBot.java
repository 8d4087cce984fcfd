package com.obvora.core.dominoes;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Heuristic dominoes bot: scores each tile play on its pips, whether it is a double, and how many tiles left
 * in hand can still follow on the chain's new ends.
 */
public final class DominoesBot implements Bot {

    /** Shared instance. */
    public static final DominoesBot BOT = new DominoesBot();

    private DominoesBot() {
    }

    @Override
    public Move choose(GameState state, Player player, BotLevel level, Rng rng, Budget budget) {
        DominoesState d = (DominoesState) state;
        List<Move> legal = d.legalMoves();
        List<Move> play = new ArrayList<>();
        for (var m : legal) {
            if (m.isSingle()) {
                play.add(m);
            }
        }
        // With no tile to play, take the first legal move.
        if (play.isEmpty()) {
            return legal.get(0);
        }
        List<Integer> hand = d.hand(player);
        return CardGameBots.pick(play, m -> {
            DominoesState.Tile t = d.tile(m.from());
            List<DominoesState.OrientedTile> chain = d.chain();
            int left;
            int right;
            // The first tile of an empty chain supplies both ends itself.
            if (chain.isEmpty()) {
                left = t.a();
                right = t.b();
            } else if ("L".equals(m.promotion())) {
                // The tile's half that matches the current left end is joined, so the other half
                // becomes the new left end. For example, left end 3 and tile (3,5) give a new left
                // end of 5.
                left = t.a() == Lists.first(chain).left() ? t.b() : t.a();
                right = Lists.last(chain).right();
            } else {
                // The same rule applies at the right end. A double leaves that end's number
                // unchanged.
                left = Lists.first(chain).left();
                right = t.a() == Lists.last(chain).right() ? t.b() : t.a();
            }
            // Heavy tiles and doubles are shed first; plays that leave follow-ups in hand score higher.
            int givenAway = 3 * t.pips();
            // Example: tile (6,6) with two follow-ups scores 3*12 + 6 + 4*2 = 50.
            int wellKept = (t.a() == t.b() ? 6 : 0) + 4 * followUps(d, hand, t.id(), left, right);
            return givenAway + wellKept;
        }, m -> hand.size() == 1, level, rng);
    }

    private static int followUps(DominoesState d, List<Integer> hand, int played, int left, int right) {
        int n = 0;
        for (int id : hand) {
            // The played tile is skipped so it does not count as its own follow-up.
            if (id == played) {
                continue;
            }
            DominoesState.Tile tile = d.tile(id);
            // A tile is counted once even if it matches both ends.
            if (tile.a() == left || tile.b() == left || tile.a() == right || tile.b() == right) {
                n++;
            }
        }
        return n;
    }
}
