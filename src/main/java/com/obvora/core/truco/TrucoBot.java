package com.obvora.core.truco;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.spanish.SpanishCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The Truco bot. Truco and envido decisions come from Monte-Carlo estimates over sampled deals,
 * card play from the per-card equity of the same samples, and flor answers from a separate flor
 * sampler. At a match point it first looks for a card or an envido acceptance that wins the game.
 */
public final class TrucoBot implements Bot {
  public static final TrucoBot BOT = new TrucoBot();

  private TrucoBot() {}

  // ── Tuning constants ──
  // Easy sometimes plays a near-tied card (SLIP_*) instead of the best one, and sometimes gives
  // a near-tied answer (EASY_ANSWER_MARGIN).

  /** Monte-Carlo samples per decision. */
  static final int SAMPLES = 48;
  /** Hand equity at which the bot calls truco. */
  private static final double CALL_TRUCO = 0.66;

  /** Truco equity at which the bot answers a truco with the next level. */
  private static final double RAISE = 0.78;
  /** Envido equity thresholds for envido, real envido and falta envido. */
  private static final double OPEN_ENVIDO = 0.60, OPEN_REAL = 0.80, OPEN_FALTA = 0.93;
  /** Extra margin over the pot odds before accepting. */
  private static final double CAUTION = 0.15;

  /** Bluff chances in percent for calling truco and envido with a weak hand. */
  private static final int BLUFF_TRUCO = 8, BLUFF_ENVIDO = 5;

  /**
   * Flor equity thresholds: raising to contraflor or contraflor al resto, and accepting a
   * contraflor or a contraflor al resto.
   */
  private static final double FLOR_CONTRA = 0.70, FLOR_RESTO = 0.90,
      ACCEPT_CONTRA = 0.45, ACCEPT_RESTO = 0.65;
  /** Limits of the flor sampler: deals drawn and rival flors counted. */
  private static final int FLOR_DRAWS = 3000, FLOR_SAMPLES = 64;

  /** Easy's chance in tenths of a slip, and the equity margin within which it may slip. */
  private static final int EASY_SLIPS = 4;
  private static final double SLIP_MARGIN = 0.25;
  /** Easy may give another answer whose estimated value is within this many points. */
  private static final double EASY_ANSWER_MARGIN = 1.0;

  // ── Entry point ──

  @Override
  public Move choose(GameState s, Player me, BotLevel level, Rng rng, Budget budget) {
    List<Move> moves = s.legalMoves();
    if (moves.isEmpty()) throw new IllegalStateException("No legal move for " + me);
    // With a single legal move, or with a state that is not a Truco state, there is nothing to
    // weigh.
    if (moves.size() == 1 || !(s instanceof TrucoState view)) return moves.get(0);
    List<TrucoState.Bet> pending = view.pendingBets();
    TrucoState.Bet bet = pending.isEmpty() ? null : pending.get(pending.size() - 1);

    // A pending flor is answered before the match-point checks and before sampling.
    if (bet != null && bet.kind() == TrucoState.BetKind.FLOR) return flor(view, me, bet, moves, rng);

    // At a match point, take a card or an envido acceptance that wins the game outright.
    Move decisive = bet == null
        ? matchCard(view, me, moves)
        : bet.kind() == TrucoState.BetKind.ENVIDO && envidoWinsMatch(view, me, find(moves, "quiero"))
          ? find(moves, "quiero") : null;
    // A decisive move skips sampling entirely.
    if (decisive != null) return decisive;
    Odds odds = new Odds(view, me, rng);

    // Envido may be opened with nothing pending or in answer to a truco.
    Move openEnvido = bet == null || bet.kind() == TrucoState.BetKind.TRUCO
        ? openEnvido(moves, odds.envido, rng) : null;
    if (openEnvido != null) return openEnvido;

    if (bet == null) {
      Move call = trucoCall(moves);
      // Call with a strong hand, or now and then as a bluff with a weak one.
      if (call != null && (odds.hand >= CALL_TRUCO
          || odds.hand < 0.35 && rng.nextInt(100) < BLUFF_TRUCO)) return call;
      return card(odds, level, rng);
    }

    // A price is on the table: equity for truco, the envido equity for an envido call.
    double equity = bet.kind() == TrucoState.BetKind.TRUCO ? odds.hand : odds.envido;
    return answer(view, moves, bet, equity, level, rng);
  }

  /** The envido call for an equity band, with an occasional bluff on a weak envido. */
  private static Move openEnvido(List<Move> moves, double equity, Rng rng) {
    if (find(moves, "envido") == null) return null;
    if (equity >= OPEN_FALTA && find(moves, "falta") != null) return find(moves, "falta");
    if (equity >= OPEN_REAL && find(moves, "real") != null) return find(moves, "real");
    if (equity >= OPEN_ENVIDO || equity < 0.3 && rng.nextInt(100) < BLUFF_ENVIDO)
      return find(moves, "envido");
    return null;
  }

  private static Move trucoCall(List<Move> moves) {
    for (Move move : moves)
      if (move.path().isEmpty() && TrucoRuleset.trucoLevel(String.valueOf(move.promotion())) > 0)
        return move;
    return null;
  }

  /** The card-play decision: flat sampling, cards in descending estimated equity. */
  private static Move card(Odds odds, BotLevel level, Rng rng) {
    Integer[] order = new Integer[odds.cards.size()];
    for (int i = 0; i < order.length; i++) order[i] = i;
    Arrays.sort(order,
        (a, b) -> Double.compare(odds.byCard[b], odds.byCard[a]));

    int pick = 0;
    // EASY_SLIPS is 4 in ten, which gives Easy a 40% chance to consider a slip.
    if (level == BotLevel.EASY && order.length > 1
        && rng.nextInt(10) < EASY_SLIPS) {
      // The slip is the 2nd or 3rd best card, capped at the last card, and is taken only if its
      // equity is within SLIP_MARGIN of the best.
      int slip = Math.min(order.length - 1, 1 + rng.nextInt(2));
      if (odds.byCard[order[0]] - odds.byCard[order[slip]] <= SLIP_MARGIN) pick = slip;
    }
    return Move.place(odds.cards.get(order[pick]).id());
  }

  /** Truco and envido answers: raise on strong equity, otherwise a pot odds comparison. */
  private static Move answer(TrucoState view, List<Move> moves,
      TrucoState.Bet bet, double equity, BotLevel level, Rng rng) {
    Move quiero = find(moves, "quiero"), noquiero = find(moves, "noquiero");
    int callPoints = points(view.stake(quiero), view.target());
    int foldPoints = points(view.stake(noquiero), view.target());
    // The raise on offer: the next truco level, or an envido escalation (falta first only with
    // strong equity).
    Move raise = null;
    if (bet.kind() == TrucoState.BetKind.TRUCO) raise = trucoCall(moves);
    else {
      // Falta is tried first only with very strong equity; otherwise real, then envido, and falta
      // as the last option.
      List<String> order = List.of(equity >= OPEN_FALTA ? "falta" : "", "real", "envido", "falta");
      for (String token : order) if (raise == null && find(moves, token) != null)
        raise = find(moves, token);
    }
    Move answer;
    // Accepting wins or loses callPoints, so its value is (2e - 1) * callPoints, while folding
    // costs foldPoints. Accepting is better when e > (callPoints - foldPoints) / (2 * callPoints).
    // For example, with call 3 and fold 1 that is 1/3, and CAUTION lifts it to about 0.48. A falta
    // raise is taken only at OPEN_FALTA.
    if (raise != null && equity >= (bet.kind() == TrucoState.BetKind.TRUCO ? RAISE : OPEN_REAL)
        && (!"falta".equals(raise.promotion()) || equity >= OPEN_FALTA)) answer = raise;
    else answer = equity > (double) (callPoints - foldPoints) / (2 * callPoints) + CAUTION
        ? quiero : noquiero;

    // Other levels, and Easy 60% of the time, keep the computed answer.
    if (level != BotLevel.EASY || rng.nextInt(10) >= EASY_SLIPS) return answer;
    // Easy's occasional near-tied answer: the best-valued alternative, if it is close enough.
    List<Move> alts = new ArrayList<>();
    List<Double> values = new ArrayList<>();
    for (Move alt : List.of(quiero, noquiero))
      if (!alt.equals(answer)) {
        alts.add(alt);
        // Alternatives use the same values: (2e - 1) * callPoints for accepting and -foldPoints
        // for folding.
        values.add(alt == quiero ? (2 * equity - 1) * callPoints : -foldPoints);
      }
    if (raise != null && !raise.equals(answer)) {
      alts.add(raise);
      values.add((2 * equity - 1) * points(view.stake(raise), view.target()));
    }
    // A chosen raise is valued like an accept.
    double answerValue = answer == noquiero ? -foldPoints : (2 * equity - 1) * callPoints;
    int slip = 0;
    for (int i = 1; i < alts.size(); i++) if (values.get(i) > values.get(slip)) slip = i;
    // The best alternative replaces the answer only if it is worth at most EASY_ANSWER_MARGIN
    // points less.
    return answerValue - values.get(slip) <= EASY_ANSWER_MARGIN ? alts.get(slip) : answer;
  }

  /** Answers a pending flor: raise, accept or back down by the flor equity. */
  private static Move flor(TrucoState view, Player me, TrucoState.Bet bet, List<Move> moves, Rng rng) {
    double equity = florChance(view, me, rng);
    // Against flor: contraresto at FLOR_RESTO, contraflor at FLOR_CONTRA, otherwise answer with
    // flor. Against contraflor: raise to contraresto or accept at ACCEPT_CONTRA, otherwise achico.
    // Against contraresto: accept only at ACCEPT_RESTO.
    Move accept = switch (bet.token()) {
      case "flor" -> equity >= FLOR_RESTO && find(moves, "contraresto") != null
          ? find(moves, "contraresto") : equity >= FLOR_CONTRA && find(moves, "contraflor") != null
          ? find(moves, "contraflor") : find(moves, "flor");
      case "contraflor" -> equity >= FLOR_RESTO && find(moves, "contraresto") != null
          ? find(moves, "contraresto") : equity >= ACCEPT_CONTRA
          ? find(moves, "quiero") : find(moves, "achico");
      default -> equity >= ACCEPT_RESTO ? find(moves, "quiero") : find(moves, "achico");
    };
    // Fall back to the first legal move when the chosen one is not offered.
    return accept != null ? accept : moves.get(0);
  }

  /**
   * Chance that this seat's flor beats a rival flor drawn from the unseen cards; 0 without a flor,
   * 0.5 when no rival flor was sampled.
   */
  static double florChance(TrucoState view, Player me, Rng rng) {
    TrucoRuleset ruleset = view.ruleset();
    SpanishCard muestra = view.muestra();
    int mine = ruleset.flor(dealt(view, me), muestra);
    // A negative flor value means this seat has no flor.
    if (mine < 0) return 0;
    // Card ids are assumed to lie in 0 to 39.
    boolean[] seen = new boolean[40];
    for (SpanishCard card : view.hand(me)) seen[card.id()] = true;
    for (SpanishCard card : view.playCards()) seen[card.id()] = true;
    if (muestra != null) seen[muestra.id()] = true;
    List<SpanishCard> unseen = new ArrayList<>();
    for (SpanishCard card : ruleset.deck()) if (!seen[card.id()]) unseen.add(card);
    double wins = 0;
    int valid = 0;
    // Stops after FLOR_DRAWS draws or FLOR_SAMPLES rival flors, whichever comes first. Fewer than
    // 3 unseen cards means no draws at all.
    for (int sample = 0; sample < FLOR_DRAWS && valid < FLOR_SAMPLES && unseen.size() >= 3; sample++) {
      // A partial Fisher-Yates shuffle: the first three slots become a uniform random 3-card draw
      // from the unseen cards.
      for (int i = 0; i < 3; i++) {
        int other = i + rng.nextInt(unseen.size() - i);
        SpanishCard swap = unseen.get(i);
        unseen.set(i, unseen.get(other));
        unseen.set(other, swap);
      }
      SpanishCard a = unseen.get(0), b = unseen.get(1), c = unseen.get(2);
      // Draws with neither three cards of a suit nor a pieza are skipped without asking the
      // ruleset for a flor.
      boolean feasible = (a.suit() == b.suit() && b.suit() == c.suit())
          || ruleset.isPieza(a, muestra) || ruleset.isPieza(b, muestra)
          || ruleset.isPieza(c, muestra);
      if (!feasible) continue;
      int theirs = ruleset.flor(List.of(a, b, c), muestra);
      if (theirs < 0) continue;
      valid++;
      // A flor tie counts as half a win.
      wins += mine > theirs ? 1 : mine == theirs ? 0.5 : 0;
    }
    return valid == 0 ? 0.5 : wins / valid;
  }

  // ── The match point ──

  /**
   * At a match point, as the last player of the trick: the weakest legal card whose trick decides
   * the hand for this side, or {@code null}.
   */
  static Move matchCard(TrucoState view, Player me, List<Move> moves) {
    int team = view.team(me);
    int level = view.trucoLevel();
    // Below level 4, only when the accepted truco stake would win the game.
    if (level != 4 && !wins(view, team, view.ruleset().trucoAccepted(level))) return null;
    int players = view.players();
    List<Player> playSeats = view.playSeats();
    // Rounds down to the start of the current trick. For example, with 4 players and 6 cards
    // played, the trick starts at card 4 and holds cards 4 and 5.
    int trickStart = playSeats.size() / players * players;
    List<Player> trickSeats = new ArrayList<>(playSeats.subList(trickStart, playSeats.size()));
    List<SpanishCard> trickCards = new ArrayList<>(view.playCards().subList(trickStart,
        playSeats.size()));
    // This only applies when this seat is the last to play in the trick, so the trick result is
    // fully known.
    if (trickSeats.size() != players - 1) return null;
    int[] strength = new int[40];
    for (SpanishCard card : view.ruleset().deck())
      strength[card.id()] = view.ruleset().strength(card, view.muestra());
    List<SpanishCard> ours = new ArrayList<>(view.hand(me));
    // Weakest first, so the first card that decides the hand is the cheapest one.
    ours.sort(Comparator.comparingInt(card -> strength[card.id()]));
    for (SpanishCard candidate : ours) {
      trickSeats.add(me);
      trickCards.add(candidate);
      Player trickWinner = Odds.trickWinner(strength, players, trickSeats, trickCards);
      trickSeats.remove(trickSeats.size() - 1);
      trickCards.remove(trickCards.size() - 1);
      List<Player> winners = new ArrayList<>(view.trickWinners());
      winners.add(trickWinner);
      Move move = Move.place(candidate.id());
      // Only a candidate that is also among the legal moves is returned.
      if (Odds.decide(winners, view.mano(), players) == team && moves.contains(move)) return move;
    }
    return null;
  }

  /**
   * Whether accepting the envido wins the game and this seat's envido cannot be beaten by the best
   * envido the cards outside this side could form (ties go to the seat earlier in hand order).
   */
  static boolean envidoWinsMatch(TrucoState view, Player me, Move answer) {
    if (answer == null || !wins(view, view.team(me), view.stake(answer))) return false;
    TrucoRuleset ruleset = view.ruleset();
    SpanishCard muestra = view.muestra();
    int mine = ruleset.envido(dealt(view, me), muestra);
    boolean[] known = new boolean[40];
    view.hand(me).forEach(card -> known[card.id()] = true);
    // Teammates' played cards count as known. Rival played cards stay in the pool, so the rival
    // envido below is the best any outside cards could form.
    for (int i = 0; i < view.playSeats().size(); i++)
      if (view.team(view.playSeats().get(i)) == view.team(me))
        known[view.playCards().get(i).id()] = true;
    if (muestra != null) known[muestra.id()] = true;
    List<SpanishCard> unseen = new ArrayList<>();
    for (SpanishCard card : ruleset.deck()) if (!known[card.id()]) unseen.add(card);
    int theirs = ruleset.envido(unseen, muestra);
    if (mine != theirs) return mine > theirs;
    // On an envido tie, walk from mano. This seat wins if it is reached before any rival seat;
    // teammates are passed over.
    Player seat = view.mano();
    for (int i = 0; i < view.players(); i++, seat = TrucoState.next(seat, view.players())) {
      if (seat == me) return true;
      if (view.team(seat) != view.team(me)) return false;
    }
    return false;
  }

  /**
   * Whether winning {@code points} decides the game for {@code team}. In Valencian, reaching the
   * target must also win the last cama needed.
   */
  private static boolean wins(TrucoState view, int team, int points) {
    if (points == -1) return true; // a stake of -1 is worth the whole game
    if (view.score(team) + points < view.target()) return false;
    // In Valencian, reaching the target is not enough; this win must also complete the last cama
    // needed.
    return view.ruleset() != TrucoRuleset.VALENCIAN || view.camas(team) + 1 >= view.camasToWin();
  }

  /** The prize for a stake: a stake of -1 counts as twice the target, any other at least 1. */
  private static int points(int declaredPoints, int target) {
    // A stake of -1 is worth the whole game. Valuing it at twice the target makes its accept
    // threshold approach 0.5 + CAUTION.
    if (declaredPoints == -1) return 2 * target;
    // The floor of 1 keeps the pot-odds division in answer from dividing by zero.
    return Math.max(1, declaredPoints);
  }

  private static Move find(List<Move> moves, String token) {
    for (Move move : moves)
      if (move.path().isEmpty() && token.equals(move.promotion())) return move;
    return null;
  }

  private static List<SpanishCard> dealt(TrucoState view, Player seat) {
    List<SpanishCard> cards = new ArrayList<>(view.hand(seat));
    List<Player> seats = view.playSeats();
    for (int i = 0; i < seats.size(); i++) if (seats.get(i) == seat) cards.add(view.playCards().get(i));
    return cards;
  }

  /**
   * Per-card and hand equity in the card game, plus envido equity, for one seat, estimated from
   * one batch of sampled deals.
   */
  private static final class Odds {
    final List<SpanishCard> cards;
    /** Share of sampled deals won when playing each card now (only on this seat's card turn). */
    final double[] byCard;
    /** Estimated chance of winning the hand's tricks. */
    double hand;
    /** Estimated chance of holding the best envido. */
    double envido;

    private final TrucoState view;
    private final int numberOfPlayers, side;
    private final int[] strength = new int[40];

    Odds(TrucoState view, Player me, Rng rng) {
      this.view = view;
      this.numberOfPlayers = view.players();
      this.side = view.team(me);
      TrucoRuleset ruleset = view.ruleset();
      SpanishCard muestra = view.muestra();
      for (SpanishCard card : ruleset.deck()) strength[card.id()] =
          ruleset.strength(card, muestra);

      this.cards = new ArrayList<>(view.hand(me));
      cards.sort(Comparator.comparingInt(card -> strength[card.id()]));
      // Per-card equity is only measured on this seat's card turn. Otherwise byCard stays empty
      // and the hand equity comes from a full play-out.
      boolean mine = view.cardTurn() == me;
      byCard = new double[mine ? cards.size() : 0];

      boolean[] known = new boolean[40];
      for (SpanishCard card : cards) known[card.id()] = true;
      for (SpanishCard card : view.playCards()) known[card.id()] = true;
      if (muestra != null) known[muestra.id()] = true;
      List<SpanishCard> unseen = new ArrayList<>();
      for (SpanishCard card : ruleset.deck()) if (!known[card.id()]) unseen.add(card);
      List<List<SpanishCard>> playedCards = new ArrayList<>();
      for (int i = 0; i < numberOfPlayers; i++) playedCards.add(new ArrayList<>());
      // Played cards are kept per seat because a seat's envido counts the cards it has already
      // played.
      for (int i = 0; i < view.playSeats().size(); i++)
        playedCards.get(view.playSeats().get(i).ordinal()).add(view.playCards().get(i));

      int handWins = 0, envidoWins = 0;
      for (int sample = 0; sample < SAMPLES; sample++) {
        // Deal: own hand as real, everyone else sampled with their true hand sizes.
        List<List<SpanishCard>> dealt = new ArrayList<>();
        // at is shared across seats, so each sampled hand takes distinct cards from the front of
        // the partly reshuffled pool. Hands come out short if the pool runs out.
        int at = 0;
        for (int i = 0; i < numberOfPlayers; i++) {
          Player other = Player.of(i);
          if (other == me) {
            dealt.add(new ArrayList<>(cards));
          } else {
            List<SpanishCard> hand = new ArrayList<>();
            for (int k = 0; k < view.handSize(other) && at < unseen.size(); k++, at++) {
              int swap = at + rng.nextInt(unseen.size() - at);
              SpanishCard swapper = unseen.get(at);
              unseen.set(at, unseen.get(swap));
              unseen.set(swap, swapper);
              hand.add(unseen.get(at));
            }
            dealt.add(hand);
          }
        }

        if (mine) {
          // Every card is tried on the same sampled deal, so the differences between cards come
          // from the card and not from the deal.
          for (int i = 0; i < cards.size(); i++)
            if (playOut(dealt, cards.get(i))) byCard[i]++;
        } else if (playOut(dealt, null)) handWins++;
        if (envidoWon(ruleset, muestra, dealt, playedCards)) envidoWins++;
      }
      for (int i = 0; i < byCard.length; i++) byCard[i] /= SAMPLES;
      double hand = 0;
      // The hand equity is that of the best card to play.
      for (double h : byCard) hand = Math.max(hand, h);
      this.hand = mine ? hand : handWins / (double) SAMPLES;
      this.envido = envidoWins / (double) SAMPLES;
    }

    /** Whether this side holds the best envido of the deal; earlier seats in hand order win ties. */
    private boolean envidoWon(TrucoRuleset ruleset, SpanishCard muestra,
        List<List<SpanishCard>> dealt, List<List<SpanishCard>> playedCards) {
      Player seat = view.mano(), best = null;
      // Strict > with a start of -1 keeps the earlier seat, counted from mano, on envido ties.
      int bestPoints = -1;
      for (int i = 0; i < numberOfPlayers; i++, seat = TrucoState.next(seat, numberOfPlayers)) {
        List<SpanishCard> known = new ArrayList<>(dealt.get(seat.ordinal()));
        known.addAll(playedCards.get(seat.ordinal()));
        int points = ruleset.envido(known, muestra);
        if (points > bestPoints) { best = seat; bestPoints = points; }
      }
      return best != null && TrucoState.team(best, numberOfPlayers) == side;
    }

    /**
     * Whether {@code side} wins this sampled deal, playing the rest of the hand with the
     * {@link #pick} policy; {@code myCard}, if given, is the first card played.
     */
    private boolean playOut(List<List<SpanishCard>> dealt, SpanishCard myCard) {
      List<List<SpanishCard>> hands = new ArrayList<>();
      for (List<SpanishCard> hand : dealt) hands.add(new ArrayList<>(hand));

      List<Player> playSeats = view.playSeats();
      int trickStart = playSeats.size() / numberOfPlayers * numberOfPlayers;
      List<Player> trickSeats = new ArrayList<>(playSeats.subList(trickStart, playSeats.size()));
      List<SpanishCard> trickCards = new ArrayList<>(view.playCards().subList(trickStart,
          playSeats.size()));
      List<Player> trickWinners = new ArrayList<>(view.trickWinners());
      Player turn = view.cardTurn();
      Player leader = view.trickLeader();
      SpanishCard preset = myCard;

      while (true) {
        List<SpanishCard> hand = hands.get(turn.ordinal());
        // A seat that runs out of cards before the hand is decided counts as a loss for this side.
        if (hand.isEmpty()) return false;
        SpanishCard card = preset != null ? preset : pick(hand, turn, trickSeats, trickCards);
        preset = null;
        hand.remove(card);
        trickSeats.add(turn);
        trickCards.add(card);
        if (trickSeats.size() < numberOfPlayers) {
          turn = TrucoState.next(turn, numberOfPlayers);
          continue;
        }
        Player trickWinner = trickWinner(strength, numberOfPlayers, trickSeats, trickCards);
        trickWinners.add(trickWinner);
        int decision = decide(trickWinners, view.mano(), numberOfPlayers);
        if (decision >= 0) return decision == side;
        // After a tied trick the same leader leads again.
        if (trickWinner != null) leader = trickWinner;
        turn = leader;
        trickSeats.clear();
        trickCards.clear();
      }
    }

    /**
     * Simulation play policy: lead high; play low when the own team already wins the trick;
     * otherwise the cheapest card that beats the trick, or low.
     */
    private SpanishCard pick(List<SpanishCard> hand, Player me, List<Player> trickSeats,
        List<SpanishCard> trickCards) {
      SpanishCard low = hand.get(0), high = hand.get(0);
      for (SpanishCard card : hand) {
        if (strength[card.id()] < strength[low.id()]) low = card;
        if (strength[card.id()] > strength[high.id()]) high = card;
      }
      if (trickCards.isEmpty()) return high;
      int leaderStrength = -1, leaderSide = -1;
      for (int i = 0; i < trickCards.size(); i++) {
        int s = strength[trickCards.get(i).id()];
        int team = TrucoState.team(trickSeats.get(i), numberOfPlayers);
        if (s > leaderStrength) { leaderStrength = s; leaderSide = team; }
        else if (s == leaderStrength && team != leaderSide) leaderSide = -1;
      }
      if (leaderSide == TrucoState.team(me, numberOfPlayers)) return low;
      SpanishCard cheapest = null;
      // Only a strictly stronger card beats the trick; if there is none, the lowest card is
      // discarded.
      for (SpanishCard card : hand) if (strength[card.id()] > leaderStrength
          && (cheapest == null || strength[card.id()] < strength[cheapest.id()])) cheapest = card;
      return cheapest != null ? cheapest : low;
    }

    /** The seat winning the trick, or {@code null} when the strongest cards of both teams tie. */
    private static Player trickWinner(int[] strength, int numberOfPlayers, List<Player> seats,
        List<SpanishCard> cards) {
      int best = -1;
      for (SpanishCard card : cards) best = Math.max(best, strength[card.id()]);
      Player winner = null;
      for (int i = 0; i < seats.size(); i++) if (strength[cards.get(i).id()] == best)
        if (winner == null) winner = seats.get(i);
        else if (TrucoState.team(seats.get(i), numberOfPlayers) != TrucoState.team(winner, numberOfPlayers)) return null;
      return winner;
    }

    /**
     * The team that has won the hand from the trick winners so far ({@code null} marks a tied
     * trick), or {@code -1} while it is still open.
     */
    private static int decide(List<Player> winners, Player mano, int numberOfPlayers) {
      int[] teams = new int[winners.size()];
      for (int i = 0; i < teams.length; i++) teams[i] = winners.get(i) == null ? -1 : TrucoState.team(winners.get(i), numberOfPlayers);
      // With two tricks: a tied first trick lets the second decide, and if both tie the hand stays
      // open. A tied second trick goes to the first trick's winner. Otherwise the hand is decided
      // only if the same team won both.
      if (teams.length == 2) {
        if (teams[0] == -1) return teams[1];
        return teams[1] == -1 || teams[1] == teams[0] ? teams[0] : -1;
      }
      if (teams.length == 3) {
        // With three tricks: a tied first trick lets the third decide, or mano's team if the third
        // also ties. A tied third trick goes to the first trick's winner; otherwise the third
        // trick's winner takes the hand.
        if (teams[0] == -1) return teams[2] != -1 ? teams[2] : TrucoState.team(mano, numberOfPlayers);
        return teams[2] == -1 ? teams[0] : teams[2];
      }
      // With fewer than two tricks the hand is always open.
      return -1;
    }
  }
}
