package com.obvora.core.president;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A President position for four to six seats, over {@value #HANDS} hands.
 *
 * <p><b>Play</b> ({@link #phase()} 0): the holder of the three of clubs leads one or more cards
 * of one rank (a move whose path lists their ids); each next play has the same count and a higher
 * power (3 up to king, ace 14, two 15), or passes. When all others pass, the last player (or, gone
 * out, the next seat holding cards) leads again. Seats finish as their hands empty; place i of n
 * scores n - 1 - i.
 *
 * <p><b>Exchange</b> ({@link #phase()} 1, before each later hand): the last finisher has given
 * its two best cards to the first, the second last its best to the second; the first and then
 * the second give back as many of their choice.
 *
 * <p>The highest score after {@value #HANDS} hands wins; ties share. {@link #viewFor} hides the
 * other hands and the seed.
 */
public final class PresidentState implements GameState {

    /** Hands in a game. */
    public static final int HANDS = 5;

    /** A card id this view may not see. */
    private static final int HIDDEN = -1;
    private static final int THREE_OF_CLUBS = 2;

    private final int phase;
    private final Player toMove;
    /** Each seat's card ids in ascending order; a view has HIDDEN for the cards it may not see. */
    private final int[][] hands;
    /** Seats in finishing order this hand; in the exchange, the previous hand's whole order. */
    private final int[] order;
    /** The trick's top play (empty on the lead) and the seat that made it. */
    private final int[] top;
    private final int last;
    private final int handsPlayed;
    private final int[] scores;
    /** Shuffles the next deal. */
    private final long seed;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    /** Package-private so tests can set up hands without searching for a deal. */
    PresidentState(int phase, Player toMove, int[][] hands, int[] order, int[] top, int last, int handsPlayed,
                   int[] scores, long seed) {
        this.phase = phase;
        this.toMove = toMove;
        this.hands = hands;
        this.order = order;
        this.top = top;
        this.last = last;
        this.handsPlayed = handsPlayed;
        this.scores = scores;
        this.seed = seed;
    }

    /** The first deal, shuffled by {@code seed}. */
    public static PresidentState initial(int players, long seed) {
        if (players < 4 || players > PresidentRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException("President seats four to six, not " + players);
        }
        return deal(players, 0, new int[players], new int[0], seed);
    }

    /** A deal: play at once for the first hand, else the exchange after {@code previous}. */
    private static PresidentState deal(int players, int handsPlayed, int[] scores, int[] previous, long seed) {
        int[] deck = IntStream.range(0, 52).toArray();
        Rng rng = new Rng(seed);
        rng.shuffle(deck);
        int[][] hands = new int[players][];
        for (int s = 0; s < players; s++) {
            int seat = s;
            hands[s] = IntStream.range(0, 52).filter(i -> i % players == seat).map(i -> deck[i]).sorted().toArray();
        }
        if (previous.length == 0) {
            return lead(hands, handsPlayed, scores, rng.nextLong());
        }
        // The givers have no choice: their best cards go up before the first and second choose.
        for (int place = 0; place < 2; place++) {
            int giver = previous[players - 1 - place];
            for (int n = 0; n < 2 - place; n++) {
                give(hands, giver, previous[place],
                        Arrays.stream(hands[giver]).reduce((a, b) -> power(b) >= power(a) ? b : a).orElseThrow());
            }
        }
        return new PresidentState(1, Player.of(previous[0]), hands, previous, new int[0], 0, handsPlayed, scores,
                rng.nextLong());
    }

    /** Play of a hand starting: the holder of the three of clubs leads. */
    private static PresidentState lead(int[][] hands, int handsPlayed, int[] scores, long seed) {
        int leader = 0;
        while (Arrays.stream(hands[leader]).noneMatch(id -> id == THREE_OF_CLUBS)) {
            leader++;
        }
        return new PresidentState(0, Player.of(leader), hands, new int[0], new int[0], leader, handsPlayed, scores, seed);
    }

    /** Card power: 3 to king by rank, ace 14, two 15. */
    static int power(int id) {
        int rank = Card.of(id).rank();
        return rank == 1 ? 14 : rank == 2 ? 15 : rank;
    }

    @Override
    public GameRules rules() {
        return PresidentRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    /** 1 during the exchange before a hand, 0 during play. */
    public int phase() {
        return phase;
    }

    /** The cards of {@code seat} that this state shows, in id order; none of another seat's in a view. */
    public List<Card> hand(Player seat) {
        return Arrays.stream(hands[seat.ordinal()]).filter(id -> id != HIDDEN).mapToObj(Card::of).toList();
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            int[] mine = hand(toMove).stream().mapToInt(Card::id).toArray();
            if (phase == 1) {
                choose(mine, toMove.ordinal() == order[0] ? 2 : 1, 0, new ArrayList<>(), found);
            } else if (!status().isOver()) {
                for (int p = 3; p <= 15; p++) {
                    int rank = p;
                    int[] group = Arrays.stream(mine).filter(id -> power(id) == rank).toArray();
                    // On the lead any number of one rank; after it the same count, higher.
                    for (int size = 1; size <= group.length; size++) {
                        if (top.length == 0 || size == top.length && rank > power(top[0])) {
                            choose(group, size, 0, new ArrayList<>(), found);
                        }
                    }
                }
                if (top.length > 0) {
                    found.add(Move.PASS);
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    /** Adds a move for every {@code size}-card choice from {@code ids} at or after {@code from}. */
    private static void choose(int[] ids, int size, int from, List<Integer> chosen, List<Move> out) {
        if (chosen.size() == size) {
            out.add(new Move(chosen, null));
            return;
        }
        for (int i = from; i < ids.length; i++) {
            chosen.add(ids[i]);
            choose(ids, size, i + 1, chosen, out);
            chosen.remove(chosen.size() - 1);
        }
    }

    @Override
    public PresidentState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int seat = toMove.ordinal();
        int players = hands.length;
        int[][] after = hands.clone();
        if (phase == 1) {
            // The first gives back to the last, then the second to the second last.
            int place = seat == order[0] ? 0 : 1;
            for (int id : move.path()) {
                give(after, seat, order[players - 1 - place], id);
            }
            return place == 1 ? lead(after, handsPlayed, scores, seed)
                    : new PresidentState(1, Player.of(order[1]), after, order, top, 0, handsPlayed, scores, seed);
        }
        if (move.isPass()) {
            int next = nextHolding(hands, seat);
            // The turn is back with the top player (or, gone out, the first seat after it): all
            // others have passed, and that seat leads.
            boolean over = next == (hands[last].length > 0 ? last : nextHolding(hands, last));
            return new PresidentState(0, Player.of(next), hands, order, over ? new int[0] : top, over ? next : last,
                    handsPlayed, scores, seed);
        }
        int[] played = move.path().stream().mapToInt(Integer::intValue).toArray();
        after[seat] = Arrays.stream(hands[seat]).filter(id -> !move.path().contains(id)).toArray();
        int[] finished = after[seat].length == 0 ? plus(order, seat) : order;
        if (finished.length < players - 1) {
            return new PresidentState(0, Player.of(nextHolding(after, seat)), after, finished, played, seat,
                    handsPlayed, scores, seed);
        }
        // One seat is left holding cards: it finishes last and the hand is scored.
        int remaining = nextHolding(after, seat);
        finished = plus(finished, remaining);
        int[] scored = scores.clone();
        for (int place = 0; place < players; place++) {
            scored[finished[place]] += players - 1 - place;
        }
        return handsPlayed + 1 < HANDS ? deal(players, handsPlayed + 1, scored, finished, seed)
                : new PresidentState(0, Player.of(remaining), after, finished, played, seat, HANDS, scored, seed);
    }

    /** The first seat after {@code seat} that still holds cards. */
    private static int nextHolding(int[][] hands, int seat) {
        int next = (seat + 1) % hands.length;
        while (hands[next].length == 0) {
            next = (next + 1) % hands.length;
        }
        return next;
    }

    /** Moves card {@code id} between hands, keeping them sorted. */
    private static void give(int[][] hands, int giver, int taker, int id) {
        hands[giver] = Arrays.stream(hands[giver]).filter(card -> card != id).toArray();
        hands[taker] = plus(hands[taker], id);
        Arrays.sort(hands[taker]);
    }

    private static int[] plus(int[] ids, int id) {
        int[] more = Arrays.copyOf(ids, ids.length + 1);
        more[ids.length] = id;
        return more;
    }

    @Override
    public GameStatus status() {
        if (handsPlayed < HANDS) {
            return GameStatus.IN_PROGRESS;
        }
        int best = Arrays.stream(scores).max().orElseThrow();
        return GameStatus.winFor(IntStream.range(0, scores.length).filter(s -> scores[s] == best)
                .mapToObj(Player::of).collect(Collectors.toSet()));
    }

    /** Shows {@code seats} their own hands; other hands keep only their size; the seed is dropped. */
    @Override
    public PresidentState viewFor(Set<Player> seats) {
        int[][] shown = new int[hands.length][];
        for (int s = 0; s < hands.length; s++) {
            shown[s] = seats.contains(Player.of(s)) ? hands[s]
                    : IntStream.generate(() -> HIDDEN).limit(hands[s].length).toArray();
        }
        return new PresidentState(phase, toMove, shown, order, top, last, handsPlayed, scores, 0);
    }

    /** Fields in declaration order; lists ','-separated ('-' if empty, '?' hidden), hands '/'-separated. */
    @Override
    public String encode() {
        return String.format(Locale.ROOT, "%d %c %d %s %d %s %s %s %d", phase, toMove.code(), handsPlayed, list(top), last,
                list(order), list(scores),
                Arrays.stream(hands).map(PresidentState::list).collect(Collectors.joining("/")), seed);
    }

    private static String list(int[] values) {
        return values.length == 0 ? "-" : Arrays.stream(values).mapToObj(v -> v == HIDDEN ? "?" : String.valueOf(v))
                .collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PresidentState that && encode().equals(that.encode());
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
