package com.obvora.core.spades;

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
 * Spades for four seats in two partnerships: partners differ in the lowest bit of the ordinal, so
 * ONE and TWO play against THREE and FOUR. Partners sit opposite: play goes round the table in the
 * order ONE, THREE, TWO, FOUR, so the turn alternates between the teams. Thirteen cards each.
 *
 * <p><b>Bidding</b> ({@link #phase()} 0). Starting with the seat after the dealer, which moves on
 * each hand, every seat bids once: "bid:1" to "bid:13", or "bid:nil" to take no trick.
 *
 * <p><b>Play</b> (phase 1). The first bidder leads; cards are played as {@link Move#place} of the
 * card id. Seats follow suit when able; spades trump, and may not lead until one has been played
 * unless the hand holds only spades. The highest spade, else the highest card of the suit led,
 * wins the trick and leads the next.
 *
 * <p><b>Scoring.</b> A team that makes its bid (the sum of its non-nil bids, counting the tricks of
 * its non-nil bidders) scores 10 per bid trick and 1 per overtrick, each overtrick also a bag; ten
 * bags cost 100. A failed bid loses 10 per bid trick. A nil scores 100 if its bidder takes no
 * trick, else loses 100. The game ends after a hand in which a team reaches 500; the higher score
 * wins, ties share.
 *
 * <p>Each deal shuffles with {@code new Rng(seed)} and keeps the next seed. Immutable: the fields
 * are only written while {@code apply} builds a fresh copy.
 */
public final class SpadesState implements GameState {

    public static final int SEATS = 4;
    static final int GAME_END = 500;
    /** Stands in a view for a card it hides: one in another seat's hand. It has no suit. */
    public static final Card HIDDEN = new Card(1, null);

    private int handNumber;
    private int phase;
    private Player toMove;
    /** The seat that leads the current trick. */
    private int leader;
    private boolean spadesBroken;
    /** Deals the next hand; 0 in a view. */
    private long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for (set by viewFor). */
    private String viewers;
    private final List<List<Card>> hands = new ArrayList<>();
    /** Bids by seat: -1 before bidding, 0 for nil. */
    private final int[] bids;
    /** Tricks taken this hand, by seat. */
    private final int[] tricks;
    private final List<Card> trick;
    /** Game score and bags since the last penalty, by team (ordinal / 2). */
    private final int[] scores;
    private final int[] bags;

    /** Filled on first use; the state no longer changes by then. */
    private List<Move> legalMoves;

    private SpadesState(long seed) {
        this.seed = seed;
        for (int s = 0; s < SEATS; s++) hands.add(new ArrayList<>());
        bids = new int[SEATS];
        tricks = new int[SEATS];
        trick = new ArrayList<>();
        scores = new int[2];
        bags = new int[2];
    }

    /** A deep copy whose fields apply may change. */
    private SpadesState(SpadesState from) {
        handNumber = from.handNumber;
        phase = from.phase;
        toMove = from.toMove;
        leader = from.leader;
        spadesBroken = from.spadesBroken;
        seed = from.seed;
        for (List<Card> hand : from.hands) hands.add(new ArrayList<>(hand));
        bids = from.bids.clone();
        tricks = from.tricks.clone();
        trick = new ArrayList<>(from.trick);
        scores = from.scores.clone();
        bags = from.bags.clone();
    }

    /** The first deal, ONE to bid first. */
    public static SpadesState initial(long seed) {
        SpadesState state = new SpadesState(seed);
        state.deal();
        return state;
    }

    /** Ordinals in table order ONE, THREE, TWO, FOUR; it is its own inverse, so it also maps an ordinal to its place. */
    private static final int[] TABLE = {0, 2, 1, 3};

    /** Who plays the {@code index}-th card of a trick that {@code leader} leads, going round the table. */
    public static Player seatAfter(Player leader, int index) {
        return Player.of(TABLE[(TABLE[leader.ordinal()] + index) % SEATS]);
    }

    /** 0 while bidding, 1 while playing. */
    public int phase() {
        return phase;
    }

    /** The seat's cards, by id; in a view, {@link #HIDDEN} for each card of a seat outside it. */
    public List<Card> hand(Player seat) {
        return List.copyOf(hands.get(seat.ordinal()));
    }

    /** The seat's bid: 0 for nil, -1 before it has bid. */
    public int bid(Player seat) {
        return bids[seat.ordinal()];
    }

    /** Tricks the seat has taken this hand. */
    public int tricks(Player seat) {
        return tricks[seat.ordinal()];
    }

    /** The cards of the current trick, in play order; empty before its lead. */
    public List<Card> trick() {
        return List.copyOf(trick);
    }

    public Player trickLeader() {
        return Player.of(leader);
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("score.1", scores[0]), new Info("score.2", scores[1]),
                new Info("bags.1", bags[0]), new Info("bags.2", bags[1]));
    }

    @Override
    public GameRules rules() {
        return SpadesRules.INSTANCE;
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
            if (status().isOver()) {
                // An ended game offers nothing.
            } else if (phase == 0) {
                moves.add(new Move(List.of(), "bid:nil"));
                for (int bid = 1; bid <= 13; bid++) moves.add(new Move(List.of(), "bid:" + bid));
            } else if (hand.contains(HIDDEN)) {
                // A view that hides the mover's cards cannot list its plays.
            } else {
                List<Card> allowed = trick.isEmpty()
                        ? choose(hand, card -> spadesBroken || card.suit() != Suit.SPADES)
                        : choose(hand, card -> card.suit() == trick.get(0).suit());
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
     * What {@code seats} may see: the other seats' hands and the seed are hidden, the hand sizes
     * kept, so the seat to move has the same legal moves. The next seat's play and the next deal
     * rest on hidden cards, so a view is not played on: moves go to the full state.
     */
    @Override
    public SpadesState viewFor(Set<Player> seats) {
        SpadesState view = new SpadesState(this);
        view.seed = 0;
        for (int s = 0; s < SEATS; s++) {
            if (!seats.contains(Player.of(s))) view.hands.set(s, Collections.nCopies(hands.get(s).size(), HIDDEN));
        }
        view.viewers = GameState.viewMark(seats);
        return view;
    }

    @Override
    public SpadesState apply(Move move) {
        if (viewers != null) {
            throw new IllegalStateException("A view hides what the move needs; apply it to the full state");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        SpadesState next = new SpadesState(this);
        if (phase == 0) next.bid(move.promotion().substring(4)); else next.play(Card.of(move.to()));
        return next;
    }

    private void bid(String word) {
        bids[toMove.ordinal()] = word.equals("nil") ? 0 : Integer.parseInt(word);
        toMove = seatAfter(toMove, 1);
        // Back round to the first bidder: bidding is over and that seat leads.
        if (toMove.ordinal() == leader) phase = 1;
    }

    private void play(Card card) {
        trick.add(card);
        hands.get(toMove.ordinal()).remove(card);
        spadesBroken |= card.suit() == Suit.SPADES;
        if (trick.size() < SEATS) {
            toMove = seatAfter(toMove, 1);
            return;
        }
        int win = 0;
        for (int i = 1; i < SEATS; i++) {
            Card challenger = trick.get(i);
            Card best = trick.get(win);
            if (challenger.suit() == best.suit() ? power(challenger) > power(best) : challenger.suit() == Suit.SPADES) {
                win = i;
            }
        }
        toMove = seatAfter(Player.of(leader), win);
        leader = toMove.ordinal();
        tricks[leader]++;
        trick.clear();
        if (hands.get(leader).isEmpty()) endHand();
    }

    private void endHand() {
        for (int team = 0; team < 2; team++) {
            int bid = 0;
            int won = 0;
            for (int s = 2 * team; s < 2 * team + 2; s++) {
                if (bids[s] == 0) {
                    scores[team] += tricks[s] == 0 ? 100 : -100;
                } else {
                    bid += bids[s];
                    won += tricks[s];
                }
            }
            if (won < bid) {
                scores[team] -= 10 * bid;
                continue;
            }
            scores[team] += 10 * bid + won - bid;
            bags[team] += won - bid;
            while (bags[team] >= 10) {
                scores[team] -= 100;
                bags[team] -= 10;
            }
        }
        if (Math.max(scores[0], scores[1]) < GAME_END) {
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
        Arrays.fill(bids, -1);
        Arrays.fill(tricks, 0);
        spadesBroken = false;
        phase = 0;
        // The deal moves round, so the first bidder and first leader do too.
        leader = seatAfter(Player.ONE, handNumber).ordinal();
        toMove = Player.of(leader);
    }

    /** Aces rank above kings. */
    private static int power(Card card) {
        return card.rank() == 1 ? 14 : card.rank();
    }

    @Override
    public GameStatus status() {
        int best = Math.max(scores[0], scores[1]);
        if (best < GAME_END) return GameStatus.IN_PROGRESS;
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < SEATS; s++) if (scores[s / 2] == best) winners.add(Player.of(s));
        return GameStatus.winFor(winners);
    }

    /**
     * {@code "<hand number> <phase> <mover> <leader> <S or -> <seed hex> T<trick>"}, then per seat
     * {@code <hand>/<bid>/<tricks>}, then per team {@code <score>/<bags>}; a view shows {@code ?} for a
     * hidden card and ends with its mark, for example {@code | V1}.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder();
        out.append(handNumber).append(' ').append(phase).append(' ').append(toMove.code()).append(' ').append(leader)
                .append(spadesBroken ? " S " : " - ").append(Long.toHexString(seed)).append(" T").append(cards(trick));
        for (int s = 0; s < SEATS; s++) {
            out.append(' ').append(cards(hands.get(s))).append('/').append(bids[s]).append('/').append(tricks[s]);
        }
        for (int team = 0; team < 2; team++) out.append(' ').append(scores[team]).append('/').append(bags[team]);
        return (viewers == null ? out : out.append(" | ").append(viewers)).toString();
    }

    /** Cards as rank and suit letters, for example "As" and "Th"; "?" for a hidden card. */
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
        return other instanceof SpadesState that && encode().equals(that.encode());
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
