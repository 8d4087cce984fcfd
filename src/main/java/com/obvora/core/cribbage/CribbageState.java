package com.obvora.core.cribbage;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Two-handed cribbage, hand after hand until a seat reaches {@value #GAME}, which wins at once.
 *
 * <p>Phase 0, the discard: six cards each; the non-dealer, then the dealer, throws two to the
 * dealer's crib, one {@code Move.place(card id)} at a time. Then the cut is turned (a jack pays the
 * dealer two) and phase 1, the pegging, begins with the non-dealer: seats alternate card moves that
 * keep the running total at most 31, and say "go" ({@link Move#PASS}) when nothing fits. A count
 * ends at 31 or when neither seat can play; its last card scores one unless it made 31. Once all
 * cards are played come the show (non-dealer's hand, dealer's hand, crib, each with the cut; the
 * crib's flush counts only when the cut matches it) and the next deal, the other seat dealing. Immutable.
 */
public final class CribbageState implements GameState {

    /** Stands in a view for a card it hides: another seat's, or the cut before it is turned. It has no suit. */
    public static final Card HIDDEN = new Card(1, null);

    /** The score that wins. */
    static final int GAME = 121;
    static final int DEALT = 6;
    static final int KEPT = 4;

    /** The cards each seat still holds. */
    private final List<List<Card>> held;
    /** Each seat's four cards after the discard, counted in the show; empty during the discard. */
    private final List<List<Card>> kept;
    private final List<Card> crib;
    /** The card turned after the discard; chosen at the deal, seen from the pegging on. */
    private final Card cut;
    /** The cards of the current count, in order of play. */
    private final List<Card> pegging;
    private final int[] scores;
    private final int dealer;
    private final Player toMove;
    private final int phase;
    /** Deals the next hand; 0 in a view. */
    private final long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for (set by viewFor). */
    private String viewers;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    CribbageState(List<List<Card>> held, List<List<Card>> kept, List<Card> crib, Card cut, List<Card> pegging,
                  int[] scores, int dealer, Player toMove, int phase, long seed) {
        this.held = held.stream().map(List::copyOf).toList();
        this.kept = kept.stream().map(List::copyOf).toList();
        this.crib = List.copyOf(crib);
        this.cut = cut;
        this.pegging = List.copyOf(pegging);
        this.scores = scores.clone();
        this.dealer = dealer;
        this.toMove = toMove;
        this.phase = phase;
        this.seed = seed;
    }

    /** The first deal of a game: TWO deals, so ONE throws and leads first. */
    public static CribbageState initial(long seed) {
        return deal(seed, new int[2], Player.TWO.ordinal());
    }

    /** A fresh shuffle: six cards each and the cut, the non-dealer to throw. */
    private static CribbageState deal(long seed, int[] scores, int dealer) {
        Rng rng = new Rng(seed);
        List<Card> deck = new ArrayList<>();
        for (int id = 0; id < 52; id++) {
            deck.add(Card.of(id));
        }
        rng.shuffle(deck);
        // The seed for the following hand comes from the same generator, so each deal differs.
        return new CribbageState(List.of(deck.subList(0, DEALT), deck.subList(DEALT, 2 * DEALT)),
                List.of(List.of(), List.of()), List.of(), deck.get(2 * DEALT), List.of(), scores, dealer,
                Player.of(dealer).other(), 0, rng.nextLong());
    }

    /**
     * The cards {@code seat} holds: six or five in the discard, those not yet pegged after it; in a
     * view, {@link #HIDDEN} for each card of a seat outside it.
     */
    public List<Card> hand(Player seat) {
        return held.get(seat.ordinal());
    }

    public int handSize(Player seat) {
        return hand(seat).size();
    }

    public int score(Player seat) {
        return scores[seat.ordinal()];
    }

    /** The dealer's ordinal; the crib is the dealer's. */
    public int dealer() {
        return dealer;
    }

    /** 0 during the discard, 1 during the pegging. */
    public int phase() {
        return phase;
    }

    /** The cards of the current count, in order of play. */
    public List<Card> pegging() {
        return pegging;
    }

    public int runningTotal() {
        return pegging.stream().mapToInt(CribbageState::value).sum();
    }

    /** A card's pegging value: face cards count ten, the ace one. */
    public static int value(Card card) {
        return Math.min(10, card.rank());
    }

    /** The points the last card of {@code cards} pegs: 15 or 31 for two, its pairs, and its run. */
    public static int peggingScore(List<Card> cards) {
        int n = cards.size();
        int total = cards.stream().mapToInt(CribbageState::value).sum();
        int points = total == 15 || total == 31 ? 2 : 0;
        int rank = cards.get(n - 1).rank();
        int same = 1;
        while (same < n && cards.get(n - 1 - same).rank() == rank) {
            same++;
        }
        // Two alike pair for 2, three for 6, four for 12: two points for each pair among them.
        points += same * (same - 1);
        // The longest tail of three or more distinct ranks with no gap is a run, in any order.
        for (int length = n; length >= 3; length--) {
            List<Integer> ranks = cards.subList(n - length, n).stream().map(Card::rank).toList();
            int low = ranks.stream().min(Integer::compare).orElseThrow();
            int high = ranks.stream().max(Integer::compare).orElseThrow();
            if (high - low == length - 1 && ranks.stream().distinct().count() == length) {
                return points + length;
            }
        }
        return points;
    }

    /** The show of four cards with the cut, counted as {@link CribbageBot#count} counts it. */
    static int count(List<Card> four, Card cut) {
        int[] ranks = new int[5];
        int[] suits = new int[5];
        for (int i = 0; i < 5; i++) {
            // Slot 4 holds the cut, as the bot's count expects.
            Card card = i < 4 ? four.get(i) : cut;
            ranks[i] = card.rank();
            suits[i] = card.suit().ordinal();
        }
        return CribbageBot.count(ranks, suits);
    }

    @Override
    public GameRules rules() {
        return CribbageRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** Cribbage has no board grid, so no square holds a piece. */
    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> moves = new ArrayList<>();
            // A view that hides the mover's cards cannot list its moves.
            if (!status().isOver() && !hand(toMove).contains(HIDDEN)) {
                for (Card card : hand(toMove)) {
                    if (phase == 0 || fits(card)) {
                        moves.add(Move.place(card.id()));
                    }
                }
                if (moves.isEmpty()) {
                    moves.add(Move.PASS);
                }
            }
            legalMoves = List.copyOf(moves);
        }
        return legalMoves;
    }

    private boolean fits(Card card) {
        return runningTotal() + value(card) <= 31;
    }

    private boolean canPlay(Player seat) {
        return hand(seat).stream().anyMatch(this::fits);
    }

    /**
     * What {@code seats} may see: the other seat's held and kept cards and its throws to the crib,
     * the cut until the pegging and the seed are hidden, their numbers kept, so the seat to move has
     * the same legal moves. The other seat's replies, the cut and the show rest on hidden cards, so
     * a view is not played on: moves go to the full state.
     */
    @Override
    public CribbageState viewFor(Set<Player> seats) {
        List<List<Card>> seenHeld = new ArrayList<>();
        List<List<Card>> seenKept = new ArrayList<>();
        for (Player seat : List.of(Player.ONE, Player.TWO)) {
            boolean own = seats.contains(seat);
            seenHeld.add(own ? hand(seat) : Collections.nCopies(handSize(seat), HIDDEN));
            seenKept.add(own ? kept.get(seat.ordinal()) : Collections.nCopies(kept.get(seat.ordinal()).size(), HIDDEN));
        }
        List<Card> seenCrib = new ArrayList<>();
        for (int i = 0; i < crib.size(); i++) {
            // The non-dealer throws the first two cards, the dealer the last two.
            int thrower = i < DEALT - KEPT ? 1 - dealer : dealer;
            seenCrib.add(seats.contains(Player.of(thrower)) ? crib.get(i) : HIDDEN);
        }
        CribbageState view = new CribbageState(seenHeld, seenKept, seenCrib, phase == 0 ? HIDDEN : cut, pegging,
                scores, dealer, toMove, phase, 0);
        view.viewers = GameState.viewMark(seats);
        return view;
    }

    @Override
    public CribbageState apply(Move move) {
        if (viewers != null) {
            throw new IllegalStateException("A view hides what the move needs; apply it to the full state");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        Player other = toMove.other();
        if (move.isPass()) {
            return new CribbageState(held, kept, crib, cut, pegging, scores, dealer, other, phase, seed);
        }
        Card card = Card.of(move.to());
        List<List<Card>> nextHeld = new ArrayList<>(held);
        List<Card> hand = new ArrayList<>(hand(toMove));
        hand.remove(card);
        nextHeld.set(toMove.ordinal(), hand);
        int[] next = scores.clone();
        if (phase == 0) {
            List<Card> nextCrib = new ArrayList<>(crib);
            nextCrib.add(card);
            if (nextCrib.size() < 2 * (DEALT - KEPT)) {
                // The non-dealer throws both cards first, then the dealer.
                Player thrower = hand.size() > KEPT ? toMove : other;
                return new CribbageState(nextHeld, kept, nextCrib, cut, pegging, next, dealer, thrower, 0, seed);
            }
            // His heels: a jack turned pays the dealer two.
            next[dealer] += cut.rank() == 11 ? 2 : 0;
            return new CribbageState(nextHeld, nextHeld, nextCrib, cut, List.of(), next, dealer,
                    Player.of(dealer).other(), 1, seed);
        }
        List<Card> count = new ArrayList<>(pegging);
        count.add(card);
        next[toMove.ordinal()] += peggingScore(count);
        CribbageState played = new CribbageState(nextHeld, kept, crib, cut, count, next, dealer, other, 1, seed);
        // The count goes on below 31 while either seat still has a card that fits.
        if (played.status().isOver()
                || (played.runningTotal() < 31 && (played.canPlay(other) || played.canPlay(toMove)))) {
            return played;
        }
        // The count is over: the last card scores one unless it made 31, and the next count opens
        // with the other seat.
        next[toMove.ordinal()] += played.runningTotal() == 31 ? 0 : 1;
        played = new CribbageState(nextHeld, kept, crib, cut, List.of(), next, dealer, other, 1, seed);
        if (played.status().isOver() || !hand.isEmpty() || !played.hand(other).isEmpty()) {
            return played;
        }
        return show(nextHeld, next);
    }

    /** Counts the hands and the crib, stopping at a win, then deals the next hand. */
    private CribbageState show(List<List<Card>> emptied, int[] next) {
        int pone = 1 - dealer;
        next[pone] += count(kept.get(pone), cut);
        if (next[pone] < GAME) {
            next[dealer] += count(kept.get(dealer), cut);
            if (next[dealer] < GAME) {
                // The crib's flush counts only with the cut: four of one suit alone score nothing.
                boolean fourFlush = crib.stream().allMatch(card -> card.suit() == crib.get(0).suit());
                next[dealer] += count(crib, cut) - (fourFlush && cut.suit() != crib.get(0).suit() ? 4 : 0);
            }
        }
        CribbageState shown = new CribbageState(emptied, kept, crib, cut, List.of(), next, dealer, toMove, 1, seed);
        return shown.status().isOver() ? shown : deal(seed, next, pone);
    }

    @Override
    public GameStatus status() {
        for (Player seat : List.of(Player.ONE, Player.TWO)) {
            if (score(seat) >= GAME) {
                return GameStatus.winFor(seat);
            }
        }
        return GameStatus.IN_PROGRESS;
    }

    /**
     * Scores, dealer, seat to move, phase, both held hands, both kept hands, the crib, the cut, the
     * current count and the next deal's seed, separated by " | "; a view shows {@code ?} for a hidden
     * card and ends with its mark, for example {@code | V1}.
     */
    @Override
    public String encode() {
        return String.join(" | ", scores[0] + "," + scores[1], String.valueOf(dealer), String.valueOf(toMove.code()),
                String.valueOf(phase), ids(held.get(0)), ids(held.get(1)), ids(kept.get(0)), ids(kept.get(1)),
                ids(crib), ids(List.of(cut)), ids(pegging), String.valueOf(seed))
                + (viewers == null ? "" : " | " + viewers);
    }

    private static String ids(List<Card> cards) {
        return cards.stream().map(card -> card.equals(HIDDEN) ? "?" : String.valueOf(card.id()))
                .collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CribbageState that && encode().equals(that.encode());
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
