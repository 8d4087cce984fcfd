/*
 * Chooses a Go Fish ask by giving each distinct (rank, target) ask a weighted random key and
 * adding a large adjustment from the most recent ask. The weight is how many cards of that rank
 * the seat holds times the target's hand size, and the key u^(1/weight) is the known weighted
 * random sampling key. CardGameBots.pick makes the final choice among the asks from these values,
 * using the level.
 */
package com.obvora.core.gofish;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GoFishBot implements Bot {
  public static final GoFishBot BOT = new GoFishBot();

  private GoFishBot() {}

  @Override
  public Move choose(
      GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
    GoFishState state = (GoFishState) view;
    List<Move> legal = state.legalMoves();
    List<Move> asks = new ArrayList<>();
    Set<String> asked = new HashSet<>();
    for (Move move : legal) {
      // Different cards of the same rank aimed at the same target count as one ask; moves that are
      // not single moves are left out.
      if (move.isSingle() && asked.add(Card.of(move.to()).rank() + ":" + move.promotion())) {
        asks.add(move);
      }
    }
    // With no ask available, the first legal move is played.
    if (asks.isEmpty()) return legal.get(0);
    // Indexed directly by card rank.
    int[] held = new int[14];
    for (Card card : state.hand(seat)) held[card.rank()]++;
    double[] keys = new double[asks.size()];
    for (int i = 0; i < keys.length; i++) {
      Move move = asks.get(i);
      double weight = held[Card.of(move.to()).rank()]
          * state.handSize(Player.fromCode(move.promotion().charAt(0)));
      // u lies in (0, 1] and is never zero.
      double u = (rng.nextInt(1 << 30) + 1) / 1_073_741_824.0;
      // A larger weight pushes the key toward 1: with u=0.25, weight 1 gives 0.25 and weight 2
      // gives 0.5.
      keys[i] = Math.pow(u, 1.0 / weight);
    }
    // Random keys stay within [0, 1], so any ±1000 from known outweighs them.
    return CardGameBots.pick(asks, move -> keys[asks.indexOf(move)] + known(state, seat, move),
        level, rng);
  }

  /**
   * Adds 1000 when the most recent ask was for this rank, was made by this target and not by the
   * seat, and the target has no book of that rank. Subtracts 1000 when that target was the one
   * just asked for this rank. Otherwise it adds nothing.
   */
  private static double known(GoFishState state, Player seat, Move move) {
    int rank = Card.of(move.to()).rank();
    Player target = Player.fromCode(move.promotion().charAt(0));
    double score = 0;
    GoFishState.Ask last = state.lastAsk();
    if (last != null && last.rank() == rank) {
      if (last.asker() == target && last.asker() != seat && !state.books(target).contains(rank)) {
        score += 1_000;
      } else if (last.target() == target) score -= 1_000;
    }
    return score;
  }
}
