package com.obvora.core.hearts;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Hearts for four seats, thirteen cards each.
 *
 * <p><b>Passing.</b> A hand opens with every seat in turn choosing three cards ({@link #passMove});
 * once all four have chosen they go to the left (the next seat), right, across, then no pass, by
 * hand in turn.
 *
 * <p><b>Play.</b> Cards are played as {@link Move#place} of the card id. The two of clubs leads the
 * first trick; seats follow suit when able; hearts may not lead until one has been played, unless
 * the hand holds nothing else; the first trick takes no points (hearts or {@link #QUEEN_OF_SPADES})
 * unless nothing else can be played. The highest card of the suit led wins the trick, whose cards
 * stay on the table until the winner leads again.
 *
 * <p><b>Scoring.</b> Each heart counts 1 and the queen of spades 13. A seat that takes all 26
 * shoots the moon: the other three score 26 each instead. The game ends after a hand in which a
 * seat reaches 100; the lowest score wins, ties share.
 *
 * <p>Each deal shuffles with {@code new Rng(seed)} and keeps the next seed. Immutable: the fields
 * are only written while {@code apply} builds a fresh copy.
 */
public final class HeartsState implements GameState {

    public static final int SEATS = 4;
    public static final Card QUEEN_OF_SPADES = new Card(12, Suit.SPADES);
    /** Stands in a view for a card it hides: another seat's, in hand or chosen to pass. It has no suit. */
    public static final Card HIDDEN = new Card(1, null);
    static final Card TWO_OF_CLUBS = new Card(2, Suit.CLUBS);
    static final int GAME_END = 100;
    /** Seats between giver and receiver, by hand in turn: left, right, across, no pass. */
    private static final int[] PASS_SHIFT = {1, 3, 2, 0};

    private int handNumber;
    private boolean passing;
    private Player toMove;
    /** The seat that led the trick on the table. */
    private int leader;
    private boolean heartsBroken;
    /** Deals the next hand; 0 in a view. */
    private long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for (set by viewFor). */
    private String viewers;
    private final List<List<Card>> hands = new ArrayList<>();
    /** The three cards each seat has chosen to pass; empty until it has chosen. */
    private final List<List<Card>> passes = new ArrayList<>();
    private final List<Card> trick;
    /** Points taken this hand, and game scores, by seat. */
    private final int[] taken;
    private final int[] scores;

    /** Filled on first use; the state no longer changes by then. */
    private List<Move> legalMoves;

    private HeartsState(long seed) {
        this.seed = seed;
        for (int s = 0; s < SEATS; s++) {
            hands.add(new ArrayList<>());
            passes.add(new ArrayList<>());
        }
        trick = new ArrayList<>();
        taken = new int[SEATS];
        scores = new int[SEATS];
    }

    /** A deep copy whose fields apply may change. */
    private HeartsState(HeartsState from) {
        handNumber = from.handNumber;
        passing = from.passing;
        toMove = from.toMove;
        leader = from.leader;
        heartsBroken = from.heartsBroken;
        seed = from.seed;
        for (int s = 0; s < SEATS; s++) {
            hands.add(new ArrayList<>(from.hands.get(s)));
            passes.add(new ArrayList<>(from.passes.get(s)));
        }
        trick = new ArrayList<>(from.trick);
        taken = from.taken.clone();
        scores = from.scores.clone();
    }

    /** The first deal, its passing phase open. */
    public static HeartsState initial(long seed) {
        HeartsState state = new HeartsState(seed);
        state.deal();
        return state;
    }

    /** Passing these three cards; the same move whatever their order. */
    public static Move passMove(Card a, Card b, Card c) {
        List<Integer> ids = new ArrayList<>(List.of(a.id(), b.id(), c.id()));
        ids.sort(null);
        return new Move(ids, "pass");
    }

    /** Points a card carries: a heart 1, the queen of spades 13. */
    public static int pointsOf(Card card) {
        return card.suit() == Suit.HEARTS ? 1 : card.equals(QUEEN_OF_SPADES) ? 13 : 0;
    }

    public boolean isPassing() {
        return passing;
    }

    /** The seat's cards, by id; in a view, {@link #HIDDEN} for each card of a seat outside it. */
    public List<Card> hand(Player seat) {
        return List.copyOf(hands.get(seat.ordinal()));
    }

    /** The cards of the trick on the table, in play order. */
    public List<Card> trick() {
        return List.copyOf(trick);
    }

    /** Whether the trick on the table is full; the winner's next lead clears it. */
    public boolean trickComplete() {
        return trick.size() == SEATS;
    }

    /** The suit led to the trick on the table, or null when there is none. */
    public Suit suitLed() {
        return trick.isEmpty() ? null : trick.get(0).suit();
    }

    /** Who played the {@code i}-th card of the trick on the table. */
    public Player trickPlayer(int i) {
        return Player.of((leader + i) % SEATS);
    }

    /** Points the seat has taken this hand; 0 for seats past the fourth. */
    public int taken(Player seat) {
        return seat.ordinal() < SEATS ? taken[seat.ordinal()] : 0;
    }

    @Override
    public List<Info> info() {
        List<Info> out = new ArrayList<>();
        for (int s = 0; s < SEATS; s++) out.add(new Info("score." + (s + 1), scores[s]));
        return out;
    }

    @Override
    public GameRules rules() {
        return HeartsRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null; // no board grid
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<Move> moves = new ArrayList<>();
            List<Card> hand = hands.get(toMove.ordinal());
            if (status().isOver() || hand.contains(HIDDEN)) {
                // An ended game offers nothing, and nor does a view that hides the mover's cards.
            } else if (passing) {
                for (int i = 0; i < hand.size(); i++) {
                    for (int j = i + 1; j < hand.size(); j++) {
                        for (int k = j + 1; k < hand.size(); k++) {
                            moves.add(passMove(hand.get(i), hand.get(j), hand.get(k)));
                        }
                    }
                }
            } else {
                int played = 52 - hands.stream().mapToInt(List::size).sum();
                List<Card> allowed;
                if (trick.isEmpty() || trickComplete()) {
                    allowed = played == 0 ? List.of(TWO_OF_CLUBS)
                            : choose(hand, card -> heartsBroken || card.suit() != Suit.HEARTS);
                } else {
                    allowed = choose(hand, card -> card.suit() == suitLed());
                    // Void in the suit led: anything, but no points on the first trick if avoidable.
                    if (allowed.get(0).suit() != suitLed() && played < SEATS) {
                        allowed = choose(hand, card -> pointsOf(card) == 0);
                    }
                }
                for (Card card : allowed) moves.add(Move.place(card.id()));
            }
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    /** The cards of {@code hand} that {@code rule} allows, or the whole hand when it allows none. */
    private static List<Card> choose(List<Card> hand, Predicate<Card> rule) {
        List<Card> allowed = hand.stream().filter(rule).toList();
        return allowed.isEmpty() ? hand : allowed;
    }

    /**
     * What {@code seats} may see: the other seats' hands and chosen passes and the seed are hidden,
     * their numbers kept, so the seat to move has the same legal moves. The pass, the next lead
     * and the next deal rest on hidden cards, so a view is not played on: moves go to the full state.
     */
    @Override
    public HeartsState viewFor(Set<Player> seats) {
        HeartsState view = new HeartsState(this);
        view.seed = 0;
        for (int s = 0; s < SEATS; s++) {
            if (seats.contains(Player.of(s))) continue;
            view.hands.set(s, Collections.nCopies(hands.get(s).size(), HIDDEN));
            view.passes.set(s, Collections.nCopies(passes.get(s).size(), HIDDEN));
        }
        view.viewers = GameState.viewMark(seats);
        return view;
    }

    @Override
    public HeartsState apply(Move move) {
        if (viewers != null) {
            throw new IllegalStateException("A view hides what the move needs; apply it to the full state");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        HeartsState next = new HeartsState(this);
        if (passing) next.pass(move.path()); else next.play(Card.of(move.to()));
        return next;
    }

    private void pass(List<Integer> ids) {
        for (int id : ids) passes.get(toMove.ordinal()).add(Card.of(id));
        if (toMove.ordinal() < SEATS - 1) {
            toMove = Player.of(toMove.ordinal() + 1);
            return;
        }
        // All four have chosen: the cards change hands together, so no seat sees what it gets first.
        for (int s = 0; s < SEATS; s++) hands.get(s).removeAll(passes.get(s));
        for (int s = 0; s < SEATS; s++) {
            List<Card> receiver = hands.get((s + PASS_SHIFT[handNumber % 4]) % SEATS);
            receiver.addAll(passes.get(s));
            receiver.sort(Comparator.comparingInt(Card::id));
            passes.get(s).clear();
        }
        passing = false;
        toMove = holder(TWO_OF_CLUBS);
    }

    private void play(Card card) {
        if (trickComplete()) trick.clear();
        if (trick.isEmpty()) leader = toMove.ordinal();
        trick.add(card);
        hands.get(toMove.ordinal()).remove(card);
        heartsBroken |= card.suit() == Suit.HEARTS;
        if (!trickComplete()) {
            toMove = Player.of((toMove.ordinal() + 1) % SEATS);
            return;
        }
        int win = 0;
        for (int i = 1; i < SEATS; i++) {
            if (trick.get(i).suit() == suitLed() && power(trick.get(i)) > power(trick.get(win))) win = i;
        }
        toMove = trickPlayer(win);
        taken[toMove.ordinal()] += trick.stream().mapToInt(HeartsState::pointsOf).sum();
        if (hands.get(toMove.ordinal()).isEmpty()) endHand();
    }

    private void endHand() {
        int moon = -1;
        for (int s = 0; s < SEATS; s++) if (taken[s] == 26) moon = s;
        for (int s = 0; s < SEATS; s++) scores[s] += moon < 0 ? taken[s] : s == moon ? 0 : 26;
        if (Arrays.stream(scores).max().getAsInt() < GAME_END) {
            handNumber++;
            deal();
        }
    }

    private void deal() {
        List<Card> deck = new ArrayList<>();
        for (int id = 0; id < 52; id++) deck.add(Card.of(id));
        Rng rng = new Rng(seed);
        rng.shuffle(deck);
        seed = rng.nextLong();
        for (int s = 0; s < SEATS; s++) {
            hands.set(s, new ArrayList<>(deck.subList(13 * s, 13 * s + 13)));
            hands.get(s).sort(Comparator.comparingInt(Card::id));
        }
        trick.clear();
        Arrays.fill(taken, 0);
        heartsBroken = false;
        passing = PASS_SHIFT[handNumber % 4] != 0;
        toMove = passing ? Player.ONE : holder(TWO_OF_CLUBS);
    }

    private Player holder(Card card) {
        int s = 0;
        while (!hands.get(s).contains(card)) s++;
        return Player.of(s);
    }

    /** Aces rank above kings. */
    private static int power(Card card) {
        return card.rank() == 1 ? 14 : card.rank();
    }

    @Override
    public GameStatus status() {
        if (Arrays.stream(scores).max().getAsInt() < GAME_END) return GameStatus.IN_PROGRESS;
        int lowest = Arrays.stream(scores).min().getAsInt();
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < SEATS; s++) if (scores[s] == lowest) winners.add(Player.of(s));
        return GameStatus.winFor(winners);
    }

    /**
     * {@code "<hand number> <P or -> <mover> <leader> <H or -> <seed hex> T<trick>"}, then per seat
     * {@code <hand>/<chosen pass>/<taken>/<score>}; a view shows {@code ?} for a hidden card and ends
     * with its mark, for example {@code | V1}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder();
        out.append(handNumber).append(passing ? " P " : " - ").append(toMove.code()).append(' ').append(leader)
                .append(heartsBroken ? " H " : " - ").append(Long.toHexString(seed)).append(" T").append(cards(trick));
        for (int s = 0; s < SEATS; s++) {
            out.append(' ').append(cards(hands.get(s))).append('/').append(cards(passes.get(s)))
                    .append('/').append(taken[s]).append('/').append(scores[s]);
        }
        return (viewers == null ? out : out.append(" | ").append(viewers)).toString();
    }

    /** Cards as rank and suit letters, for example "Qs" and "Th"; "?" for a hidden card. */
    private static String cards(List<Card> cards) {
        StringBuilder out = new StringBuilder();
        for (Card card : cards) {
            if (card.equals(HIDDEN)) {
                out.append('?');
            } else {
                out.append("A23456789TJQK".charAt(card.rank() - 1)).append(card.suit().key().charAt(0));
            }
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HeartsState that && encode().equals(that.encode());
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
