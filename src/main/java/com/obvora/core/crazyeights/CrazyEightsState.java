package com.obvora.core.crazyeights;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A Crazy Eights position for two to four seats.
 *
 * <p><b>Deal.</b> Five cards each (seven with two seats); one card is turned up to start the pile
 * and the rest is the stock.
 *
 * <p><b>Turns.</b> A seat plays {@code Move.place(card.id())}, a card matching the suit to follow
 * or the top card's rank; an eight is playable on anything and names the suit to follow,
 * {@code Move.place(card.id(), suit.key())}. A seat with no play draws one card ({@link #DRAW})
 * and goes on; once the stock is empty it passes instead.
 *
 * <p><b>The end.</b> The first seat to empty its hand wins. If every seat passes in a row the game
 * is blocked, and the fewest cards in hand win (ties share).
 *
 * <p>Immutable. {@link #viewFor} hides the other hands and the stock.
 */
public final class CrazyEightsState implements GameState {

    /** Takes the top card of the stock. */
    public static final Move DRAW = new Move(List.of(), "draw");

    /** A card id this view may not see. */
    private static final int HIDDEN = -1;

    /** Each seat's card ids in ascending order; a view has HIDDEN for the cards it may not see. */
    private final int[][] hands;
    /** The stock in draw order. */
    private final int[] stock;
    private final int top;
    /** The suit to follow: the top card's, or the one the eight on top named. */
    private final Suit suit;
    private final Player toMove;
    /** Passes in a row; as many as seats means nobody can ever play again. */
    private final int passes;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    /** Package-private so tests can set up hands without searching for a deal. */
    CrazyEightsState(int[][] hands, int[] stock, int top, Suit suit, Player toMove, int passes) {
        this.hands = hands;
        this.stock = stock;
        this.top = top;
        this.suit = suit;
        this.toMove = toMove;
        this.passes = passes;
    }

    /** A deal shuffled by {@code seed}, seat ONE to play. */
    public static CrazyEightsState initial(int players, long seed) {
        if (players < 2 || players > CrazyEightsRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException("Crazy Eights seats two to four, not " + players);
        }
        int[] deck = IntStream.range(0, 52).toArray();
        Rng rng = new Rng(seed);
        rng.shuffle(deck);
        int size = players == 2 ? 7 : 5;
        int[][] hands = new int[players][];
        for (int s = 0; s < players; s++) {
            hands[s] = Arrays.copyOfRange(deck, s * size, (s + 1) * size);
            Arrays.sort(hands[s]);
        }
        int top = deck[players * size];
        return new CrazyEightsState(hands, Arrays.copyOfRange(deck, players * size + 1, deck.length), top,
                Card.of(top).suit(), Player.ONE, 0);
    }

    @Override
    public GameRules rules() {
        return CrazyEightsRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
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
            if (!status().isOver()) {
                for (Card card : hand(toMove)) {
                    if (card.rank() == 8) {
                        for (Suit named : Suit.values()) {
                            found.add(Move.place(card.id(), named.key()));
                        }
                    } else if (card.suit() == suit || card.rank() == Card.of(top).rank()) {
                        found.add(Move.place(card.id()));
                    }
                }
                if (found.isEmpty()) {
                    found.add(stock.length > 0 ? DRAW : Move.PASS);
                }
            }
            moves = List.copyOf(found);
            legalMoves = moves;
        }
        return moves;
    }

    @Override
    public CrazyEightsState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int seat = toMove.ordinal();
        Player next = Player.of((seat + 1) % hands.length);
        if (move.isPass()) {
            return new CrazyEightsState(hands, stock, top, suit, next, passes + 1);
        }
        int[][] after = hands.clone();
        if (move.equals(DRAW)) {
            // The drawer stays to move: it may play the card it drew, or draw again.
            after[seat] = Arrays.copyOf(hands[seat], hands[seat].length + 1);
            after[seat][hands[seat].length] = stock[0];
            Arrays.sort(after[seat]);
            return new CrazyEightsState(after, Arrays.copyOfRange(stock, 1, stock.length), top, suit, toMove, 0);
        }
        int played = move.to();
        after[seat] = Arrays.stream(hands[seat]).filter(id -> id != played).toArray();
        Suit follow = move.promotion() == null ? Card.of(played).suit() : Suit.fromKey(move.promotion());
        return new CrazyEightsState(after, stock, played, follow, next, 0);
    }

    @Override
    public GameStatus status() {
        int fewest = Integer.MAX_VALUE;
        for (int[] hand : hands) {
            fewest = Math.min(fewest, hand.length);
        }
        if (fewest > 0 && passes < hands.length) {
            return GameStatus.IN_PROGRESS;
        }
        // An empty hand is the unique fewest, since play stops as soon as one empties.
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < hands.length; s++) {
            if (hands[s].length == fewest) {
                winners.add(Player.of(s));
            }
        }
        return GameStatus.winFor(winners);
    }

    /** Shows {@code seats} their own hands; every other hand and the stock keep only their size. */
    @Override
    public CrazyEightsState viewFor(Set<Player> seats) {
        int[][] shown = new int[hands.length][];
        for (int s = 0; s < hands.length; s++) {
            shown[s] = seats.contains(Player.of(s)) ? hands[s] : hidden(hands[s].length);
        }
        return new CrazyEightsState(shown, hidden(stock.length), top, suit, toMove, passes);
    }

    private static int[] hidden(int size) {
        return IntStream.generate(() -> HIDDEN).limit(size).toArray();
    }

    /**
     * Encodes as {@code "<mover> <top> <suit> <passes> <hands> <stock>"}: hands '/'-separated,
     * card ids ','-separated, '?' for a hidden card and '-' for none.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code()).append(' ').append(top).append(' ')
                .append(suit.key()).append(' ').append(passes).append(' ');
        out.append(Arrays.stream(hands).map(CrazyEightsState::cards).collect(Collectors.joining("/")));
        return out.append(' ').append(cards(stock)).toString();
    }

    private static String cards(int[] ids) {
        return ids.length == 0 ? "-" : Arrays.stream(ids).mapToObj(id -> id == HIDDEN ? "?" : String.valueOf(id))
                .collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CrazyEightsState that && encode().equals(that.encode());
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
