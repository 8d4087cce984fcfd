package com.obvora.core.ginrummy;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Gin Rummy for two, played hand after hand until a seat reaches {@value #GAME} points.
 *
 * <p>Each turn has two phases. Phase 0, the draw: take the face-up card ({@code Move.place} on it)
 * or the top of the stock ({@link #DRAW}). Phase 1, the discard: {@code Move.place(card, word)}
 * with word "discard", "knock" (deadwood after it at most 10) or "gin" (deadwood 0); the face-up
 * card just taken may not go straight back. A knock or gin scores the hand: the defender lays off
 * on the knocker's melds, the lower deadwood scores the difference, an undercut or gin earns a
 * {@value #BONUS} bonus. A hand whose stock falls to two cards is dealt again unscored. Immutable.
 */
public final class GinRummyState implements GameState {

    /** Takes the top card of the stock. */
    public static final Move DRAW = new Move(List.of(), "draw");

    /** Stands in a view for a card it hides: another seat's, or one in the stock. It has no suit. */
    public static final Card HIDDEN = new Card(1, null);

    static final int HAND = 10;
    /** The most deadwood a knock may leave. */
    static final int KNOCK_LIMIT = 10;
    /** The gin and the undercut bonus. */
    static final int BONUS = 25;
    /** The score that wins the game. */
    static final int GAME = 100;
    /** A hand ends unscored once the stock is down to this many cards. */
    static final int DEAD_STOCK = 2;

    private final List<List<Card>> hands;
    /** The undrawn cards, the next draw first. */
    private final List<Card> stock;
    /** The face-up pile, its top last. */
    private final List<Card> discards;
    private final Player toMove;
    private final int phase;
    /** The face-up card taken this turn, which may not be discarded at once; null after a stock draw. */
    private final Card taken;
    private final int[] scores;
    /** The seat that moved first this hand; the next hand the other seat does. */
    private final Player leader;
    /** Deals the next hand; 0 in a view. */
    private final long seed;
    /** Null for a full state; for a view, "V" and the codes of the seats it was made for (set by viewFor). */
    private String viewers;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    GinRummyState(List<List<Card>> hands, List<Card> stock, List<Card> discards, Player toMove, int phase,
                  Card taken, int[] scores, Player leader, long seed) {
        this.hands = hands.stream().map(List::copyOf).toList();
        this.stock = List.copyOf(stock);
        this.discards = List.copyOf(discards);
        this.toMove = toMove;
        this.phase = phase;
        this.taken = taken;
        this.scores = scores.clone();
        this.leader = leader;
        this.seed = seed;
    }

    /** The first hand of a game, ONE to draw first. */
    public static GinRummyState initial(long seed) {
        return deal(seed, new int[2], Player.ONE);
    }

    /** A fresh shuffle: ten cards each, one face up, the rest the stock. */
    private static GinRummyState deal(long seed, int[] scores, Player leader) {
        Rng rng = new Rng(seed);
        List<Card> deck = new ArrayList<>();
        for (int id = 0; id < 52; id++) {
            deck.add(Card.of(id));
        }
        rng.shuffle(deck);
        // The seed for the following hand comes from the same generator, so each hand differs.
        return new GinRummyState(List.of(deck.subList(0, HAND), deck.subList(HAND, 2 * HAND)),
                deck.subList(2 * HAND + 1, deck.size()), List.of(deck.get(2 * HAND)), leader, 0, null,
                scores, leader, rng.nextLong());
    }

    /** The cards {@code seat} holds; in a view, {@link #HIDDEN} for each card of a seat outside it. */
    public List<Card> hand(Player seat) {
        return hands.get(seat.ordinal());
    }

    /** The face-up pile, its top last. */
    public List<Card> discardPile() {
        return discards;
    }

    /** 0 while the seat to move draws, 1 while it discards. */
    public int phase() {
        return phase;
    }

    /** The points {@code seat} has won in earlier hands. */
    public int score(Player seat) {
        return scores[seat.ordinal()];
    }

    @Override
    public GameRules rules() {
        return GinRummyRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** Gin Rummy has no board grid, so no square holds a piece. */
    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            legalMoves = status().isOver() ? List.of()
                    : phase == 0 ? List.of(Move.place(Lists.last(discards).id()), DRAW) : discardMoves();
        }
        return legalMoves;
    }

    /** Each held card but the one just taken may go as a discard, and as a knock or gin where its rest allows. */
    private List<Move> discardMoves() {
        // A view that hides the mover's cards cannot list its discards.
        if (hand(toMove).contains(HIDDEN)) {
            return List.of();
        }
        List<Move> moves = new ArrayList<>();
        for (Card card : hand(toMove)) {
            if (card.equals(taken)) {
                continue;
            }
            List<Card> rest = new ArrayList<>(hand(toMove));
            rest.remove(card);
            int dead = deadwood(rest, List.of());
            moves.add(Move.place(card.id(), "discard"));
            if (dead == 0) {
                moves.add(Move.place(card.id(), "gin"));
            } else if (dead <= KNOCK_LIMIT) {
                moves.add(Move.place(card.id(), "knock"));
            }
        }
        return List.copyOf(moves);
    }

    /**
     * What {@code seats} may see: the other seat's hand, the stock's order and the seed are hidden,
     * their numbers kept, so the seat to move has the same legal moves. The draw, a knock's count
     * and the next deal rest on hidden cards, so a view is not played on: moves go to the full state.
     */
    @Override
    public GinRummyState viewFor(Set<Player> seats) {
        List<List<Card>> seen = new ArrayList<>();
        for (Player seat : List.of(Player.ONE, Player.TWO)) {
            seen.add(seats.contains(seat) ? hand(seat) : Collections.nCopies(hand(seat).size(), HIDDEN));
        }
        GinRummyState view = new GinRummyState(seen, Collections.nCopies(stock.size(), HIDDEN), discards, toMove,
                phase, taken, scores, leader, 0);
        view.viewers = GameState.viewMark(seats);
        return view;
    }

    @Override
    public GinRummyState apply(Move move) {
        if (viewers != null) {
            throw new IllegalStateException("A view hides what the move needs; apply it to the full state");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        List<List<Card>> nextHands = new ArrayList<>(hands);
        List<Card> hand = new ArrayList<>(hand(toMove));
        nextHands.set(toMove.ordinal(), hand);
        List<Card> pile = new ArrayList<>(discards);
        if (phase == 0) {
            boolean fromStock = move.equals(DRAW);
            Card card = fromStock ? stock.get(0) : pile.remove(pile.size() - 1);
            hand.add(card);
            return new GinRummyState(nextHands, fromStock ? stock.subList(1, stock.size()) : stock, pile,
                    toMove, 1, fromStock ? null : card, scores, leader, seed);
        }
        Card card = Card.of(move.from());
        hand.remove(card);
        pile.add(card);
        if ("discard".equals(move.promotion())) {
            // Too few cards left to go on: the hand is void and dealt again.
            if (stock.size() <= DEAD_STOCK) {
                return deal(seed, scores, leader.other());
            }
            return new GinRummyState(nextHands, stock, pile, toMove.other(), 0, null, scores, leader, seed);
        }
        int[] nextScores = scores.clone();
        score(hand, hand(toMove.other()), "gin".equals(move.promotion()), nextScores);
        GinRummyState ended = new GinRummyState(nextHands, stock, pile, toMove.other(), 1, null, nextScores,
                leader, seed);
        // A won game stays on its last hand; otherwise the next hand is dealt.
        return ended.status().isOver() ? ended : deal(seed, nextScores, leader.other());
    }

    /** Adds the hand's points: the knocker is the seat to move, the defender the other. */
    private void score(List<Card> knocker, List<Card> defender, boolean gin, int[] scores) {
        int mine = toMove.ordinal();
        int theirs = toMove.other().ordinal();
        int knockerDead = deadwood(knocker, List.of());
        // Against gin nothing may be laid off.
        int defenderDead = deadwood(defender, gin ? List.of() : arrangement(knocker));
        if (gin) {
            scores[mine] += defenderDead + BONUS;
        } else if (knockerDead < defenderDead) {
            scores[mine] += defenderDead - knockerDead;
        } else {
            // Undercut: the defender matched or beat the knock.
            scores[theirs] += knockerDead - defenderDead + BONUS;
        }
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

    // ------------------------------------------------------------------ melds

    /**
     * Every meld in the hand as a bit mask over its indices: each run of three or more in a suit
     * and each set of three or four of a rank, with every three of a four, so one card of the four
     * can go to a run instead.
     */
    static List<Integer> melds(List<Card> hand) {
        List<Integer> masks = new ArrayList<>();
        for (int i = 0; i < hand.size(); i++) {
            Card low = hand.get(i);
            int run = 1 << i;
            for (int rank = low.rank() + 1; rank <= 13; rank++) {
                int next = hand.indexOf(new Card(rank, low.suit()));
                if (next < 0) {
                    break;
                }
                run |= 1 << next;
                if (rank - low.rank() >= 2) {
                    masks.add(run);
                }
            }
        }
        for (int rank = 1; rank <= 13; rank++) {
            int set = 0;
            for (int i = 0; i < hand.size(); i++) {
                set |= hand.get(i).rank() == rank ? 1 << i : 0;
            }
            if (Integer.bitCount(set) >= 3) {
                masks.add(set);
            }
            if (Integer.bitCount(set) == 4) {
                for (int bits = set; bits != 0; bits &= bits - 1) {
                    masks.add(set & ~Integer.lowestOneBit(bits));
                }
            }
        }
        return masks;
    }

    /**
     * The least deadwood the hand can leave: over every choice of its own disjoint melds, the
     * value of the cards neither melded nor laid off on {@code onto} (the knocker's melds, or none).
     */
    static int deadwood(List<Card> hand, List<List<Card>> onto) {
        return leftover(hand, melds(hand), 0, 0, onto);
    }

    private static int leftover(List<Card> hand, List<Integer> masks, int from, int used, List<List<Card>> onto) {
        int best = layOff(cards(hand, ~used), onto);
        for (int m = from; m < masks.size(); m++) {
            if ((masks.get(m) & used) == 0) {
                best = Math.min(best, leftover(hand, masks, m + 1, used | masks.get(m), onto));
            }
        }
        return best;
    }

    /**
     * The value left after laying off what fits on {@code onto}; each card laid on a run may open
     * the next, so the pass repeats until nothing more fits.
     */
    private static int layOff(List<Card> loose, List<List<Card>> onto) {
        List<Card> rest = new ArrayList<>(loose);
        List<List<Card>> melds = new ArrayList<>();
        onto.forEach(meld -> melds.add(new ArrayList<>(meld)));
        // Runs first: a card that fits both a set and a run's end goes on the run, where it may open the next.
        melds.sort(Comparator.comparing(meld -> meld.get(0).rank() == meld.get(1).rank()));
        boolean laid = true;
        while (laid) {
            laid = false;
            for (List<Card> meld : melds) {
                for (Card card : rest) {
                    if (fits(card, meld)) {
                        meld.add(card);
                        rest.remove(card);
                        laid = true;
                        break;
                    }
                }
            }
        }
        return points(rest);
    }

    /** Whether the card joins a set (same rank) or extends a run at either end (same suit). */
    private static boolean fits(Card card, List<Card> meld) {
        boolean set = meld.get(0).rank() == meld.get(1).rank();
        if (set) {
            return card.rank() == meld.get(0).rank();
        }
        int low = meld.stream().mapToInt(Card::rank).min().orElseThrow();
        int high = meld.stream().mapToInt(Card::rank).max().orElseThrow();
        return card.suit() == meld.get(0).suit() && (card.rank() == low - 1 || card.rank() == high + 1);
    }

    /** The melds a knocker lays down: the disjoint melds worth the most, as card lists. */
    private static List<List<Card>> arrangement(List<Card> hand) {
        List<List<Card>> laid = new ArrayList<>();
        for (int mask : best(hand, melds(hand), 0, 0)) {
            laid.add(cards(hand, mask));
        }
        return laid;
    }

    /** The disjoint masks from index {@code from} on, not touching {@code used}, worth the most. */
    private static List<Integer> best(List<Card> hand, List<Integer> masks, int from, int used) {
        List<Integer> best = new ArrayList<>();
        int most = 0;
        for (int m = from; m < masks.size(); m++) {
            int mask = masks.get(m);
            if ((mask & used) == 0) {
                List<Integer> with = best(hand, masks, m + 1, used | mask);
                with.add(mask);
                int worth = points(cards(hand, with.stream().reduce(0, (a, b) -> a | b)));
                if (worth > most) {
                    best = with;
                    most = worth;
                }
            }
        }
        return best;
    }

    /** The cards of the hand at the mask's indices. */
    private static List<Card> cards(List<Card> hand, int mask) {
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < hand.size(); i++) {
            if ((mask & (1 << i)) != 0) {
                out.add(hand.get(i));
            }
        }
        return out;
    }

    /** The cards' value: face cards count ten, the ace one. */
    private static int points(List<Card> cards) {
        return cards.stream().mapToInt(card -> Math.min(10, card.rank())).sum();
    }

    // ---------------------------------------------------------------- encoding

    /**
     * Scores, leader, seat to move, phase, the card just taken ("-" if none), both hands, the stock,
     * the pile and the next hand's seed, separated by " | "; a view shows {@code ?} for a hidden card
     * and ends with its mark, for example {@code | V1}.
     */
    @Override
    public String encode() {
        return String.join(" | ", scores[0] + "," + scores[1], String.valueOf(leader.code()),
                String.valueOf(toMove.code()), String.valueOf(phase), taken == null ? "-" : String.valueOf(taken.id()),
                ids(hands.get(0)), ids(hands.get(1)), ids(stock), ids(discards), String.valueOf(seed))
                + (viewers == null ? "" : " | " + viewers);
    }

    private static String ids(List<Card> cards) {
        return cards.stream().map(card -> card.equals(HIDDEN) ? "?" : String.valueOf(card.id()))
                .collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GinRummyState that && encode().equals(that.encode());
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
