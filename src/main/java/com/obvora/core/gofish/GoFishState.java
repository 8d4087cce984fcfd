package com.obvora.core.gofish;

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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A Go Fish position for two to five seats.
 *
 * <p><b>Deal.</b> Seven cards each (five with four or more seats); the rest is the stock.
 *
 * <p><b>Turns.</b> An ask is {@code Move.place(card.id(), String.valueOf(target.code()))}: a card
 * the asker holds, put to another seat with cards. The target hands over every card of that rank
 * and the asker asks again; if it has none, the asker draws ("go fish") and the turn passes unless
 * it drew the rank asked for. Four of a rank make a book, laid down at once. A seat that cannot
 * ask draws one card ({@link #DRAW}), keeping the turn if it now can; once the stock is empty it
 * passes.
 *
 * <p><b>The end.</b> When all thirteen books are down, the most books win; ties share.
 *
 * <p>Immutable. {@link #viewFor} hides the other hands and the stock.
 */
public final class GoFishState implements GameState {

    /** Takes the top card of the stock. */
    public static final Move DRAW = new Move(List.of(), "draw");

    /** One ask: who asked whom for which rank (1 to 13). */
    public record Ask(Player asker, Player target, int rank) {
    }

    /** A card id this view may not see. */
    private static final int HIDDEN = -1;

    /** Each seat's card ids in ascending order; a view has HIDDEN for the cards it may not see. */
    private final int[][] hands;
    /** The stock in draw order. */
    private final int[] stock;
    /** By rank (index 1 to 13), the ordinal of the seat holding its book, or -1. */
    private final int[] bookOwner;
    private final Player toMove;
    /** The last ask made, or null before the first. */
    private final Ask lastAsk;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    /** Package-private so tests can set up hands without searching for a deal. */
    GoFishState(int[][] hands, int[] stock, int[] bookOwner, Player toMove, Ask lastAsk) {
        this.hands = hands;
        this.stock = stock;
        this.bookOwner = bookOwner;
        this.toMove = toMove;
        this.lastAsk = lastAsk;
    }

    /** A deal shuffled by {@code seed}, books dealt whole already down, seat ONE to ask. */
    public static GoFishState initial(int players, long seed) {
        if (players < 2 || players > GoFishRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException("Go Fish seats two to five, not " + players);
        }
        int[] deck = IntStream.range(0, 52).toArray();
        Rng rng = new Rng(seed);
        rng.shuffle(deck);
        int size = players >= 4 ? 5 : 7;
        int[][] hands = new int[players][];
        int[] owners = new int[14];
        Arrays.fill(owners, -1);
        for (int s = 0; s < players; s++) {
            hands[s] = layBooks(Arrays.copyOfRange(deck, s * size, (s + 1) * size), s, owners);
        }
        return new GoFishState(hands, Arrays.copyOfRange(deck, players * size, deck.length), owners, Player.ONE, null);
    }

    /** Lays down every book in {@code hand} for {@code seat} and returns the rest, sorted. */
    private static int[] layBooks(int[] hand, int seat, int[] owners) {
        int[] count = new int[14];
        for (int id : hand) {
            count[Card.of(id).rank()]++;
        }
        for (int rank = 1; rank <= 13; rank++) {
            if (count[rank] == 4) {
                owners[rank] = seat;
            }
        }
        int[] rest = Arrays.stream(hand).filter(id -> count[Card.of(id).rank()] < 4).toArray();
        Arrays.sort(rest);
        return rest;
    }

    @Override
    public GameRules rules() {
        return GoFishRules.INSTANCE;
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

    /** How many cards {@code seat} holds, seen or not. */
    public int handSize(Player seat) {
        return hands[seat.ordinal()].length;
    }

    /** The ranks of {@code seat}'s books, lowest first. */
    public List<Integer> books(Player seat) {
        List<Integer> ranks = new ArrayList<>();
        for (int rank = 1; rank <= 13; rank++) {
            if (bookOwner[rank] == seat.ordinal()) {
                ranks.add(rank);
            }
        }
        return ranks;
    }

    /** The last ask made, or null before the first. */
    public Ask lastAsk() {
        return lastAsk;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> moves = legalMoves;
        if (moves == null) {
            List<Move> found = new ArrayList<>();
            if (!status().isOver()) {
                for (Card card : hand(toMove)) {
                    for (int s = 0; s < hands.length; s++) {
                        if (s != toMove.ordinal() && hands[s].length > 0) {
                            found.add(Move.place(card.id(), String.valueOf(Player.of(s).code())));
                        }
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
    public GoFishState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int seat = toMove.ordinal();
        Player next = Player.of((seat + 1) % hands.length);
        if (move.isPass()) {
            return new GoFishState(hands, stock, bookOwner, next, lastAsk);
        }
        int[][] after = hands.clone();
        int[] owners = bookOwner.clone();
        if (move.equals(DRAW)) {
            after[seat] = layBooks(plus(hands[seat], stock[0]), seat, owners);
            GoFishState drawn = new GoFishState(after, Arrays.copyOfRange(stock, 1, stock.length), owners, toMove, lastAsk);
            // The drawer keeps the turn only if it can now ask someone.
            return drawn.legalMoves().isEmpty() || drawn.legalMoves().get(0).isSingle()
                    ? drawn : new GoFishState(after, drawn.stock, owners, next, lastAsk);
        }
        int rank = Card.of(move.to()).rank();
        int target = Player.fromCode(move.promotion().charAt(0)).ordinal();
        Ask ask = new Ask(toMove, Player.of(target), rank);
        int[] caught = Arrays.stream(hands[target]).filter(id -> Card.of(id).rank() == rank).toArray();
        int[] rest = stock;
        Player mover = toMove;
        if (caught.length > 0) {
            after[target] = Arrays.stream(hands[target]).filter(id -> Card.of(id).rank() != rank).toArray();
        } else if (stock.length > 0) {
            // Go fish: the turn passes unless the card drawn is the rank asked for.
            caught = new int[] {stock[0]};
            rest = Arrays.copyOfRange(stock, 1, stock.length);
            mover = Card.of(stock[0]).rank() == rank ? toMove : next;
        } else {
            mover = next;
        }
        int[] hand = hands[seat];
        for (int id : caught) {
            hand = plus(hand, id);
        }
        after[seat] = layBooks(hand, seat, owners);
        return new GoFishState(after, rest, owners, mover, ask);
    }

    private static int[] plus(int[] hand, int id) {
        int[] more = Arrays.copyOf(hand, hand.length + 1);
        more[hand.length] = id;
        return more;
    }

    @Override
    public GameStatus status() {
        int[] books = new int[hands.length];
        for (int rank = 1; rank <= 13; rank++) {
            if (bookOwner[rank] < 0) {
                return GameStatus.IN_PROGRESS;
            }
            books[bookOwner[rank]]++;
        }
        int most = Arrays.stream(books).max().orElseThrow();
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < books.length; s++) {
            if (books[s] == most) {
                winners.add(Player.of(s));
            }
        }
        return GameStatus.winFor(winners);
    }

    /** Shows {@code seats} their own hands; every other hand and the stock keep only their size. */
    @Override
    public GoFishState viewFor(Set<Player> seats) {
        int[][] shown = new int[hands.length][];
        for (int s = 0; s < hands.length; s++) {
            shown[s] = seats.contains(Player.of(s)) ? hands[s] : hidden(hands[s].length);
        }
        return new GoFishState(shown, hidden(stock.length), bookOwner, toMove, lastAsk);
    }

    private static int[] hidden(int size) {
        return IntStream.generate(() -> HIDDEN).limit(size).toArray();
    }

    /**
     * Encodes as {@code "<mover> <hands> <stock> <books> <lastAsk>"}: hands '/'-separated, card
     * ids ','-separated, '?' for a hidden card and '-' for none; books as one seat code (or '.')
     * per rank from ace to king; the last ask as asker, target and rank, or '-'.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder().append(toMove.code()).append(' ');
        out.append(Arrays.stream(hands).map(GoFishState::cards).collect(Collectors.joining("/")));
        out.append(' ').append(cards(stock)).append(' ');
        for (int rank = 1; rank <= 13; rank++) {
            out.append(bookOwner[rank] < 0 ? '.' : Player.of(bookOwner[rank]).code());
        }
        out.append(' ');
        return (lastAsk == null ? out.append('-')
                : out.append(lastAsk.asker().code()).append(lastAsk.target().code()).append(lastAsk.rank())).toString();
    }

    private static String cards(int[] ids) {
        return ids.length == 0 ? "-" : Arrays.stream(ids).mapToObj(id -> id == HIDDEN ? "?" : String.valueOf(id))
                .collect(Collectors.joining(","));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoFishState that && encode().equals(that.encode());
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
