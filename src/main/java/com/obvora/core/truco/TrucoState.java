package com.obvora.core.truco;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.spanish.SpanishCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A position in a game of truco for two or four seats, teams by seat parity (ONE and THREE against
 * TWO and FOUR).
 *
 * <p><b>A hand.</b> Each seat is dealt three cards (and in Uruguayan a muestra is turned up). Mano
 * leads the first trick and play goes round the table; the strongest card takes a trick, and when
 * the strongest cards of both teams are equal the trick is tied and its leader leads again. The hand
 * goes to the team that first takes two tricks, with these tie rules: a tied first trick lets the
 * second decide (the third, if the second ties too, and mano's team if all three tie); a tied second
 * or third trick goes to the first trick's winner. The hand is worth the accepted truco.
 *
 * <p><b>Calls.</b> Calls and answers are moves with an empty path and the token as the word. With
 * nothing pending the seat whose card turn it is may play a card or call; a call is answered by the
 * next seat, which is always on the other team.
 * <ul>
 *   <li>Truco ("truco", "retruco", "vale4", Valencian's "jocfora"): accepted ("quiero") the hand is
 *       worth {@link TrucoRuleset#trucoAccepted}; refused ("noquiero") the caller's team scores the
 *       level below and the hand ends; a raise accepts the call it answers. Only the team that
 *       accepted the last call may raise next.</li>
 *   <li>Envido ("envido" 2, "real" 3, "falta": the points the leading team lacks), sung in the first
 *       trick, with nothing pending or in answer to the first truco, while no truco is accepted; one
 *       "envido" may follow "envido", "real" any envido, "falta" anything. Accepted, the best envido
 *       (ties to the seat nearest mano) scores the sum; refused, the caller scores the calls below
 *       the last, or 1.</li>
 *   <li>Flor, where the ruleset has it: a seat holding one sings "flor" in the first trick, with
 *       nothing pending, in answer to a truco, or in answer to an envido, which it cancels; no envido
 *       follows a flor. With no flor on the other team it
 *       scores 3. Otherwise the first rival seat with a flor answers "flor" (each team scores 3),
 *       "contraflor" (the better flor takes 6) or "contraresto" (the better flor takes the points the
 *       leading team lacks); a raise is answered "quiero" or "achico", backing down gives the raiser
 *       4 over a flor and 6 over a contraflor.</li>
 * </ul>
 *
 * <p><b>Score.</b> A team reaching {@link #target()} wins a cama, the scores start again, and
 * {@link #camasToWin()} camas win the game (one cama outside Valencian); a stake of -1 wins the game
 * at once. A cama won mid-hand ends that hand. Each new hand moves mano one seat on.
 *
 * <p>Immutable: {@link #apply(Move)} builds a changed copy. The deal draws from the state's seed.
 */
public final class TrucoState implements GameState {

    /** The kinds of call that wait for an answer. */
    public enum BetKind { TRUCO, ENVIDO, FLOR }

    /** A call awaiting its answer: its kind and the last token called. */
    public record Bet(BetKind kind, String token) {
    }

    /** Cards dealt to each seat. */
    static final int HAND = 3;

    private static final List<String> ENVIDO_TOKENS = List.of("envido", "real", "falta");
    private static final List<String> FLOR_TOKENS = List.of("flor", "contraflor", "contraresto");

    private final TrucoRuleset ruleset;
    private final int players;
    // The fields below are changed only while apply builds a new state, never afterwards.
    /** Seed of the next deal; 0 in a view, which must not foretell deals. */
    private long seed;
    private Player mano;
    private Player cardTurn;
    private Player trickLeader;
    /** Cards in hand by seat; null for a seat a view hides. */
    private List<List<SpanishCard>> hands;
    private SpanishCard muestra;
    private List<Player> playSeats;
    private List<SpanishCard> playCards;
    /** Winner of each finished trick, null for a tied one. */
    private List<Player> trickWinners;
    private int[] score = new int[2];
    private final int[] camas;
    /** The accepted truco level, and the team that made that call (-1 before any). */
    private int trucoLevel;
    private int trucoOwner;
    /** A truco level awaiting an answer (0 for none) and its caller. */
    private int trucoCall;
    private Player trucoCaller;
    /** Envido calls awaiting an answer, and the seat that made the last. */
    private List<String> envidoCalls;
    private Player envidoCaller;
    /** Flor calls awaiting an answer; the singer and the rival flor answering it. */
    private List<String> florCalls;
    private Player florSinger;
    private Player florRival;
    /** Whether envido or flor was sung this hand: each hand has one. */
    private boolean sung;

    /** Cached legal moves; {@code null} until first asked. */
    private List<Move> legalMoves;

    private TrucoState(TrucoRuleset ruleset, int players, long seed) {
        this.ruleset = ruleset;
        this.players = players;
        this.seed = seed;
        this.camas = new int[2];
    }

    /** A deep copy, which apply then changes. */
    private TrucoState(TrucoState from) {
        ruleset = from.ruleset;
        players = from.players;
        seed = from.seed;
        mano = from.mano;
        cardTurn = from.cardTurn;
        trickLeader = from.trickLeader;
        hands = new ArrayList<>();
        for (List<SpanishCard> hand : from.hands) hands.add(hand == null ? null : new ArrayList<>(hand));
        muestra = from.muestra;
        playSeats = new ArrayList<>(from.playSeats);
        playCards = new ArrayList<>(from.playCards);
        trickWinners = new ArrayList<>(from.trickWinners);
        score = from.score.clone();
        camas = from.camas.clone();
        trucoLevel = from.trucoLevel;
        trucoOwner = from.trucoOwner;
        trucoCall = from.trucoCall;
        trucoCaller = from.trucoCaller;
        envidoCalls = new ArrayList<>(from.envidoCalls);
        envidoCaller = from.envidoCaller;
        florCalls = new ArrayList<>(from.florCalls);
        florSinger = from.florSinger;
        florRival = from.florRival;
        sung = from.sung;
    }

    /** The first hand of a game for two or four seats, dealt from {@code seed}, ONE mano. */
    public static TrucoState initial(TrucoRuleset ruleset, int players, long seed) {
        if (players != 2 && players != 4) throw new IllegalArgumentException("Truco is for 2 or 4: " + players);
        TrucoState state = new TrucoState(ruleset, players, seed);
        state.deal(Player.ONE);
        return state;
    }

    /** The team (0 or 1) of {@code seat} at a table of {@code players}: seats alternate teams. */
    public static int team(Player seat, int players) {
        if (seat.ordinal() >= players) throw new IllegalArgumentException(seat + " is not at a table of " + players);
        return seat.ordinal() % 2;
    }

    /** The seat after {@code seat} in playing order. */
    public static Player next(Player seat, int players) {
        return Player.of((seat.ordinal() + 1) % players);
    }

    public int team(Player seat) {
        return team(seat, players);
    }

    public int players() {
        return players;
    }

    public TrucoRuleset ruleset() {
        return ruleset;
    }

    /** The seat that leads the hand's first trick and wins ties of envido and of all three tricks. */
    public Player mano() {
        return mano;
    }

    /** The seat that plays the next card once no call is pending. */
    public Player cardTurn() {
        return cardTurn;
    }

    /** The seat that led, or leads, the current trick. */
    public Player trickLeader() {
        return trickLeader;
    }

    /** Seats of the cards played this hand, in order. */
    public List<Player> playSeats() {
        return Collections.unmodifiableList(playSeats);
    }

    /** Cards played this hand, in order; {@code playSeats().get(i)} played the i-th. */
    public List<SpanishCard> playCards() {
        return Collections.unmodifiableList(playCards);
    }

    /** The winner of each finished trick of this hand, null for a tied trick. */
    public List<Player> trickWinners() {
        return Collections.unmodifiableList(trickWinners);
    }

    /** The cards {@code seat} holds; empty for a seat this view hides. */
    public List<SpanishCard> hand(Player seat) {
        List<SpanishCard> hand = hands.get(seat.ordinal());
        return hand == null ? List.of() : Collections.unmodifiableList(hand);
    }

    /** How many cards {@code seat} holds, known even where the cards are hidden. */
    public int handSize(Player seat) {
        return HAND - Collections.frequency(playSeats, seat);
    }

    /** The card turned up this hand, or null in a ruleset without one. */
    public SpanishCard muestra() {
        return muestra;
    }

    /** The calls awaiting an answer, the one to answer now last. */
    public List<Bet> pendingBets() {
        List<Bet> bets = new ArrayList<>(2);
        // Envido and flor can only be sung over a truco, never the other way round.
        if (trucoCall > 0) bets.add(new Bet(BetKind.TRUCO, TrucoRuleset.trucoToken(trucoCall)));
        if (!envidoCalls.isEmpty()) bets.add(new Bet(BetKind.ENVIDO, envidoCalls.get(envidoCalls.size() - 1)));
        if (!florCalls.isEmpty()) bets.add(new Bet(BetKind.FLOR, florCalls.get(florCalls.size() - 1)));
        return bets;
    }

    /** The accepted truco level, 0 before any. */
    public int trucoLevel() {
        return trucoLevel;
    }

    /**
     * The points the legal call, raise or answer {@code move} settles if it stands: what an accepted
     * call is worth, or what a refusal gives away; -1 for the whole game.
     */
    public int stake(Move move) {
        if (!move.path().isEmpty() || !isLegal(move)) {
            throw new IllegalArgumentException("Not a call or answer here: " + move);
        }
        String token = move.promotion();
        Bet bet = top();
        return switch (token) {
            case "quiero" -> bet.kind() == BetKind.TRUCO ? ruleset.trucoAccepted(trucoCall)
                    : bet.kind() == BetKind.ENVIDO ? envidoWorth(envidoCalls) : florWorth(bet.token());
            case "noquiero" -> bet.kind() == BetKind.TRUCO ? ruleset.trucoAccepted(trucoCall - 1)
                    : envidoDeclined();
            case "achico" -> florDeclined();
            case "envido", "real", "falta" -> {
                List<String> calls = new ArrayList<>(envidoCalls);
                calls.add(token);
                yield envidoWorth(calls);
            }
            case "flor", "contraflor", "contraresto" -> florWorth(token);
            default -> ruleset.trucoAccepted(TrucoRuleset.trucoLevel(token));
        };
    }

    /** The team's points in the current cama. */
    public int score(int team) {
        return score[team];
    }

    /** Points that win the game, or a cama in Valencian. */
    public int target() {
        return ruleset.target;
    }

    public int camas(int team) {
        return camas[team];
    }

    public int camasToWin() {
        return ruleset.camasToWin;
    }

    @Override
    public GameRules rules() {
        return TrucoRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        // The latest call is answered first: a flor or envido sung over a truco comes before it.
        if (!florCalls.isEmpty()) return florCalls.size() % 2 == 1 ? florRival : florSinger;
        if (!envidoCalls.isEmpty()) return next(envidoCaller, players);
        if (trucoCall > 0) return next(trucoCaller, players);
        return cardTurn;
    }

    /** Truco has no board: nothing stands on any square. */
    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<String> calls = new ArrayList<>();
            List<Move> moves = new ArrayList<>();
            if (!status().isOver()) {
                Player me = toMove();
                Bet bet = top();
                BetKind kind = bet == null ? null : bet.kind();
                if (kind == null) {
                    for (SpanishCard card : hand(me)) moves.add(Move.place(card.id()));
                    if (trucoLevel < ruleset.topLevel && trucoOwner != team(me)) {
                        calls.add(TrucoRuleset.trucoToken(trucoLevel + 1));
                    }
                } else if (kind == BetKind.TRUCO) {
                    calls.addAll(List.of("quiero", "noquiero"));
                    if (trucoCall < ruleset.topLevel) calls.add(TrucoRuleset.trucoToken(trucoCall + 1));
                } else if (kind == BetKind.ENVIDO) {
                    calls.addAll(List.of("quiero", "noquiero"));
                    // A second envido only over the first; real once; falta over anything but falta.
                    if (envidoCalls.equals(List.of("envido"))) calls.add("envido");
                    if (!envidoCalls.contains("real") && !envidoCalls.contains("falta")) calls.add("real");
                    if (!envidoCalls.contains("falta")) calls.add("falta");
                } else {
                    // A flor is met with a flor; a raise is accepted or backed down from.
                    calls.addAll(bet.token().equals("flor") ? List.of("flor") : List.of("quiero", "achico"));
                    int at = FLOR_TOKENS.indexOf(bet.token());
                    calls.addAll(FLOR_TOKENS.subList(at + 1, FLOR_TOKENS.size()));
                }
                // Songs belong to the first trick, with nothing pending or in answer to a truco.
                boolean song = trickWinners.isEmpty() && !sung && (kind == null || kind == BetKind.TRUCO);
                if (song && trucoLevel == 0) calls.addAll(ENVIDO_TOKENS);
                if ((song || kind == BetKind.ENVIDO) && ruleset.flor(dealt(me), muestra) >= 0) calls.add("flor");
            }
            for (String call : calls) moves.add(new Move(List.of(), call));
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    @Override
    public TrucoState apply(Move move) {
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        TrucoState next = new TrucoState(this);
        if (move.path().isEmpty()) next.call(toMove(), move.promotion());
        else next.play(toMove(), SpanishCard.of(move.to()));
        return next;
    }

    /** Plays a card; a full trick is scored and may decide the hand. */
    private void play(Player me, SpanishCard card) {
        hands.get(me.ordinal()).remove(card);
        playSeats.add(me);
        playCards.add(card);
        int size = playSeats.size();
        if (size % players != 0) {
            cardTurn = next(me, players);
            return;
        }
        Player winner = trickWinner(playSeats.subList(size - players, size), playCards.subList(size - players, size));
        trickWinners.add(winner);
        // After a tied trick the same leader leads again.
        if (winner != null) trickLeader = winner;
        cardTurn = trickLeader;
        int team = decide();
        if (team >= 0) endHand(team, ruleset.trucoAccepted(trucoLevel));
    }

    /** Makes a call or answers the pending one; the caller of a pending call is on the other team. */
    private void call(Player me, String token) {
        int mine = team(me), theirs = 1 - mine;
        Bet bet = top();
        switch (token) {
            case "quiero" -> {
                if (bet.kind() == BetKind.TRUCO) {
                    trucoLevel = trucoCall;
                    trucoOwner = theirs;
                    trucoCall = 0;
                } else if (bet.kind() == BetKind.ENVIDO) {
                    int points = envidoWorth(envidoCalls);
                    envidoCalls.clear();
                    award(team(best(false)), points);
                } else {
                    int points = florWorth(bet.token());
                    florCalls.clear();
                    award(team(best(true)), points);
                }
            }
            case "noquiero" -> {
                if (bet.kind() == BetKind.TRUCO) {
                    endHand(theirs, ruleset.trucoAccepted(trucoCall - 1));
                } else {
                    int points = envidoDeclined();
                    envidoCalls.clear();
                    award(theirs, points);
                }
            }
            case "achico" -> {
                int points = florDeclined();
                florCalls.clear();
                award(theirs, points);
            }
            case "flor" -> {
                if (bet != null && bet.kind() == BetKind.FLOR) {
                    // Flor met with flor: each team scores its own, the singer's first.
                    florCalls.clear();
                    if (!award(theirs, 3)) award(mine, 3);
                    return;
                }
                sung = true;
                envidoCalls.clear();
                Player rival = rivalFlor(me);
                if (rival == null) {
                    award(mine, 3);
                } else {
                    florCalls.add(token);
                    florSinger = me;
                    florRival = rival;
                }
            }
            case "contraflor", "contraresto" -> florCalls.add(token);
            case "envido", "real", "falta" -> {
                sung = true;
                envidoCalls.add(token);
                envidoCaller = me;
            }
            default -> {
                // A raise accepts the call it answers.
                if (trucoCall > 0) trucoLevel = trucoCall;
                trucoCall = TrucoRuleset.trucoLevel(token);
                trucoCaller = me;
            }
        }
    }

    /** Scores a finished hand and deals the next unless that ended the cama. */
    private void endHand(int team, int points) {
        if (!award(team, points)) deal(next(mano, players));
    }

    /**
     * Adds {@code points} (-1: the game) to {@code team}; returns whether that won a cama, which ends
     * the hand: the next cama starts with a new deal.
     */
    private boolean award(int team, int points) {
        if (points < 0) {
            camas[team] = ruleset.camasToWin;
            return true;
        }
        score[team] += points;
        if (score[team] < ruleset.target) return false;
        camas[team]++;
        if (camas[team] < ruleset.camasToWin) {
            score = new int[2];
            deal(next(mano, players));
        }
        return true;
    }

    /** Shuffles and deals a new hand from the seed, and starts it with {@code mano} leading. */
    private void deal(Player mano) {
        Rng rng = new Rng(seed);
        List<SpanishCard> deck = new ArrayList<>(SpanishCard.DECK);
        rng.shuffle(deck);
        seed = rng.nextLong();
        hands = new ArrayList<>();
        for (int i = 0; i < players; i++) hands.add(new ArrayList<>(deck.subList(i * HAND, i * HAND + HAND)));
        muestra = ruleset.hasMuestra ? deck.get(players * HAND) : null;
        this.mano = mano;
        cardTurn = mano;
        trickLeader = mano;
        playSeats = new ArrayList<>();
        playCards = new ArrayList<>();
        trickWinners = new ArrayList<>();
        trucoLevel = 0;
        trucoOwner = -1;
        trucoCall = 0;
        trucoCaller = null;
        envidoCalls = new ArrayList<>();
        envidoCaller = null;
        florCalls = new ArrayList<>();
        florSinger = null;
        florRival = null;
        sung = false;
    }

    /** The pending call answered next, or null. */
    private Bet top() {
        List<Bet> bets = pendingBets();
        return bets.isEmpty() ? null : bets.get(bets.size() - 1);
    }

    /** The three cards {@code seat} was dealt: those in hand and those played. */
    private List<SpanishCard> dealt(Player seat) {
        List<SpanishCard> cards = new ArrayList<>(hand(seat));
        for (int i = 0; i < playSeats.size(); i++) if (playSeats.get(i) == seat) cards.add(playCards.get(i));
        return cards;
    }

    /** The seat with the best envido or flor, ties to the seat nearest mano. */
    private Player best(boolean flor) {
        Player best = null;
        int bestPoints = -1;
        Player seat = mano;
        for (int i = 0; i < players; i++, seat = next(seat, players)) {
            int points = flor ? ruleset.flor(dealt(seat), muestra) : ruleset.envido(dealt(seat), muestra);
            if (points > bestPoints) {
                best = seat;
                bestPoints = points;
            }
        }
        return best;
    }

    /** The first seat of the other team, going round from {@code singer}, that holds a flor. */
    private Player rivalFlor(Player singer) {
        for (Player seat = next(singer, players); seat != singer; seat = next(seat, players)) {
            if (team(seat) != team(singer) && ruleset.flor(dealt(seat), muestra) >= 0) return seat;
        }
        return null;
    }

    /** Points the leading team lacks to reach the target: what a falta or contraresto is worth. */
    private int falta() {
        return ruleset.target - Math.max(score[0], score[1]);
    }

    private int envidoWorth(List<String> calls) {
        if (calls.contains("falta")) return falta();
        int points = 0;
        for (String call : calls) points += call.equals("envido") ? 2 : 3;
        return points;
    }

    /** A refused envido gives the caller what was accepted below the last call, or 1. */
    private int envidoDeclined() {
        return envidoCalls.size() == 1 ? 1 : envidoWorth(envidoCalls.subList(0, envidoCalls.size() - 1));
    }

    private int florWorth(String token) {
        return switch (token) {
            case "flor" -> 3;
            case "contraflor" -> 6;
            default -> falta();
        };
    }

    private int florDeclined() {
        return florCalls.get(florCalls.size() - 2).equals("flor") ? 4 : 6;
    }

    /** The seat taking a full trick, or null when the strongest cards of both teams tie. */
    private Player trickWinner(List<Player> seats, List<SpanishCard> cards) {
        int best = -1;
        for (SpanishCard card : cards) best = Math.max(best, ruleset.strength(card, muestra));
        Player winner = null;
        for (int i = 0; i < seats.size(); i++) {
            if (ruleset.strength(cards.get(i), muestra) != best) continue;
            // Partners with equal top cards: the first one played takes the trick.
            if (winner == null) winner = seats.get(i);
            else if (team(seats.get(i)) != team(winner)) return null;
        }
        return winner;
    }

    /** The team that has won the hand from the tricks so far, or -1 while it is open. */
    private int decide() {
        int[] teams = new int[trickWinners.size()];
        for (int i = 0; i < teams.length; i++) teams[i] = trickWinners.get(i) == null ? -1 : team(trickWinners.get(i));
        if (teams.length == 2) {
            // A tied first trick lets the second decide; a tied second goes to the first's winner.
            if (teams[0] == -1) return teams[1];
            return teams[1] == -1 || teams[1] == teams[0] ? teams[0] : -1;
        }
        if (teams.length == 3) {
            if (teams[0] == -1) return teams[2] != -1 ? teams[2] : team(mano);
            return teams[2] == -1 ? teams[0] : teams[2];
        }
        return -1;
    }

    @Override
    public GameStatus status() {
        for (int team = 0; team < 2; team++) {
            if (camas[team] < ruleset.camasToWin) continue;
            Set<Player> winners = EnumSet.noneOf(Player.class);
            for (int i = team; i < players; i += 2) winners.add(Player.of(i));
            return GameStatus.winFor(winners);
        }
        return GameStatus.IN_PROGRESS;
    }

    /** What {@code seats} may see: the other seats' hands and the seed of later deals are hidden. */
    @Override
    public TrucoState viewFor(Set<Player> seats) {
        TrucoState view = new TrucoState(this);
        view.seed = 0;
        for (int i = 0; i < players; i++) if (!seats.contains(Player.of(i))) view.hands.set(i, null);
        return view;
    }

    /**
     * Encodes as space-separated fields: ruleset, players, seed, mano, card turn, trick leader, scores,
     * camas, hands by seat ({@code ?} where hidden), muestra, plays ({@code seat:card}), trick winners
     * ({@code -} for a tie), truco (level, owner, call, caller), envido calls and caller, flor calls
     * and singers, and whether a song was sung.
     */
    @Override
    public String encode() {
        List<String> handTexts = new ArrayList<>();
        for (List<SpanishCard> hand : hands) handTexts.add(hand == null ? "?" : join(hand));
        List<String> plays = new ArrayList<>();
        for (int i = 0; i < playSeats.size(); i++) plays.add(code(playSeats.get(i)) + ":" + playCards.get(i));
        List<String> winners = new ArrayList<>();
        for (Player winner : trickWinners) winners.add(code(winner));
        return String.join(" ", ruleset.name(), String.valueOf(players), String.valueOf(seed), code(mano),
                code(cardTurn), code(trickLeader), score[0] + "," + score[1], camas[0] + "," + camas[1],
                String.join("/", handTexts), muestra == null ? "-" : muestra.toString(), join(plays), join(winners),
                // The callers of settled calls linger in their fields but are no part of the position.
                trucoLevel + "," + trucoOwner + "," + trucoCall + "," + code(trucoCall > 0 ? trucoCaller : null),
                join(envidoCalls) + "," + code(envidoCalls.isEmpty() ? null : envidoCaller),
                join(florCalls) + "," + (florCalls.isEmpty() ? "-" : code(florSinger) + code(florRival)),
                sung ? "S" : "-");
    }

    private static String code(Player seat) {
        return seat == null ? "-" : String.valueOf(seat.code());
    }

    private static String join(List<?> items) {
        return items.isEmpty() ? "." : items.stream().map(String::valueOf).collect(Collectors.joining("."));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrucoState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
