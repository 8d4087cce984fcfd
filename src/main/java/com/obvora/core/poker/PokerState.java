package com.obvora.core.poker;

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
import java.util.Set;
import java.util.stream.IntStream;

/**
 * No-limit Texas hold'em for two to six seats, 1000 chips each, blinds 5/10.
 *
 * <p><b>A hand.</b> The button moves to the next seat with chips; the two seats after it post the
 * blinds (heads-up, the button posts the small one). Betting runs preflop from the seat after the
 * big blind, later from the first seat after the button. Moves carry their action in
 * {@code promotion}: facing a bet "fold" and "call" (for less when short), else "check";
 * "raise:&lt;total bet&gt;" at the minimum raise, half the pot and the pot, below the stack; and
 * "all_in" above a call. Raises need another seat in the hand that can answer. An all-in short of a
 * full raise does not reopen the betting: a seat that has acted may raise again only when it faces
 * at least a full raise. A street ends when every seat in the hand with chips has acted and matched
 * the highest bet.
 *
 * <p><b>The end of a hand.</b> The last seat not folded takes the pot; else the best five of seven
 * cards win, pot by pot: each all-in level makes a side pot for the seats that covered it, ties
 * split, odd chips to the first winners after the button. {@link Phase#SHOWDOWN} shows the result
 * until "next_hand". The game ends when one seat holds every chip.
 *
 * <p>Each card is drawn with {@code new Rng(seed)} from those not yet dealt this hand, and the next
 * seed kept. A seat's view hides the seed and the others' hole cards, bar those shown down.
 * Immutable: the fields are only written while {@code apply} builds a fresh copy.
 */
public final class PokerState implements GameState {

    /** The betting streets, then the result of the hand. */
    public enum Phase { PREFLOP, FLOP, TURN, RIVER, SHOWDOWN }

    public static final int MAX_SEATS = 6;
    static final int START_CHIPS = 1000;
    static final int SMALL_BLIND = 5;
    static final int BIG_BLIND = 10;

    private Phase phase;
    private Player toMove;
    private int button;
    /** The size of the last full raise this street, at least the big blind. */
    private int minRaise;
    private long seed;
    /** Chips behind, by seat. */
    private final int[] chips;
    /** Chips put in this street, by seat. */
    private final int[] bets;
    /** Chips put in this hand, by seat; the pot is their sum. */
    private final int[] committed;
    /** Out of this hand: folded, or without chips when it was dealt. */
    private final boolean[] folded;
    /** Has acted this street. */
    private final boolean[] acted;
    private final List<List<Card>> holes;
    private final List<Card> board;

    /** Filled on first use; the state no longer changes by then. */
    private List<Move> legalMoves;

    /** A fresh table, the button on the last seat. */
    private PokerState(int players, long seed) {
        this.seed = seed;
        button = players - 1;
        chips = new int[players];
        Arrays.fill(chips, START_CHIPS);
        bets = new int[players];
        committed = new int[players];
        folded = new boolean[players];
        acted = new boolean[players];
        holes = new ArrayList<>();
        for (int s = 0; s < players; s++) holes.add(new ArrayList<>());
        board = new ArrayList<>();
    }

    /** A deep copy whose fields apply may change. */
    private PokerState(PokerState from) {
        phase = from.phase;
        toMove = from.toMove;
        button = from.button;
        minRaise = from.minRaise;
        seed = from.seed;
        chips = from.chips.clone();
        bets = from.bets.clone();
        committed = from.committed.clone();
        folded = from.folded.clone();
        acted = from.acted.clone();
        holes = new ArrayList<>();
        for (List<Card> hole : from.holes) holes.add(new ArrayList<>(hole));
        board = new ArrayList<>(from.board);
    }

    /** The first hand of a game for {@code players} seats (2 to 6), the button on seat ONE. */
    public static PokerState initial(int players, long seed) {
        if (players < 2 || players > MAX_SEATS) {
            throw new IllegalArgumentException("Poker seats 2 to 6 players, not " + players);
        }
        PokerState state = new PokerState(players, seed);
        // The button moves before every hand, so starting it on the last seat puts it on ONE.
        state.nextHand();
        return state;
    }

    public int players() {
        return chips.length;
    }

    public Phase phase() {
        return phase;
    }

    public int bigBlind() {
        return BIG_BLIND;
    }

    /** The seat's two hole cards; empty where this view may not see them or the seat is out. */
    public List<Card> holeCards(Player seat) {
        return List.copyOf(holes.get(seat.ordinal()));
    }

    public List<Card> board() {
        return List.copyOf(board);
    }

    /** Whether the seat is out of this hand: it folded, or had no chips when the hand was dealt. */
    public boolean folded(Player seat) {
        return folded[seat.ordinal()];
    }

    /** Every chip put in this hand, the current street's bets included. */
    public int pot() {
        return Arrays.stream(committed).sum();
    }

    /** The chips each seat has put in this street, by seat ordinal. */
    public List<Integer> currentBets() {
        return Arrays.stream(bets).boxed().toList();
    }

    /** The highest bet this street. */
    public int currentBet() {
        return Arrays.stream(bets).max().orElse(0);
    }

    /** Chips behind, not yet put in. */
    public int chipStack(Player seat) {
        return chips[seat.ordinal()];
    }

    @Override
    public GameRules rules() {
        return PokerRules.INSTANCE;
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
            if (phase == Phase.SHOWDOWN) {
                if (!status().isOver()) moves.add(action("next_hand"));
            } else {
                int seat = toMove.ordinal();
                int stack = chips[seat];
                int toCall = currentBet() - bets[seat];
                // Raising means something only while another seat in the hand can answer it.
                boolean answered = IntStream.range(0, players())
                        .anyMatch(s -> s != seat && !folded[s] && chips[s] > 0);
                // A seat that has acted raises again only facing a full raise, not a short all-in.
                boolean open = answered && (!acted[seat] || toCall >= minRaise);
                moves.add(action(toCall > 0 ? "fold" : "check"));
                // A short stack calls for what it has; all its chips then go in.
                if (toCall > 0) moves.add(action("call"));
                if (open) {
                    int least = currentBet() + minRaise;
                    int pot = pot() + toCall;
                    int last = least - 1;
                    for (int total : new int[] {least, currentBet() + pot / 2, currentBet() + pot}) {
                        if (total > last && total - bets[seat] < stack) {
                            moves.add(action("raise:" + total));
                            last = total;
                        }
                    }
                }
                // Moving in is offered when it raises; a stack that does not cover the bet calls.
                if (open && stack > toCall) moves.add(action("all_in"));
            }
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    private static Move action(String word) {
        return new Move(List.of(), word);
    }

    @Override
    public PokerState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        PokerState next = new PokerState(this);
        if (phase == Phase.SHOWDOWN) next.nextHand(); else next.act(move.promotion());
        return next;
    }

    private void act(String word) {
        int seat = toMove.ordinal();
        switch (word) {
            case "fold" -> folded[seat] = true;
            case "check" -> { }
            case "call" -> put(seat, currentBet() - bets[seat]);
            case "all_in" -> raiseTo(seat, bets[seat] + chips[seat]);
            default -> raiseTo(seat, Integer.parseInt(word.substring("raise:".length())));
        }
        acted[seat] = true;
        if (inHand() == 1) showdown(); else proceed(seat);
    }

    private void raiseTo(int seat, int total) {
        // An all-in short of a full raise leaves the minimum raise as it was.
        minRaise = Math.max(minRaise, total - currentBet());
        put(seat, total - bets[seat]);
    }

    private void put(int seat, int amount) {
        int paid = Math.min(amount, chips[seat]);
        chips[seat] -= paid;
        bets[seat] += paid;
        committed[seat] += paid;
    }

    private int inHand() {
        return (int) IntStream.range(0, players()).filter(s -> !folded[s]).count();
    }

    /** The first seat after {@code seat}, going round, that is in the hand. */
    private int after(int seat) {
        int s = seat;
        do {
            s = (s + 1) % players();
        } while (folded[s]);
        return s;
    }

    /** Gives the move to the next seat after {@code seat} that must act, or ends the street. */
    private void proceed(int seat) {
        for (int k = 1; k <= players(); k++) {
            int s = (seat + k) % players();
            // A raise leaves the others below the bet, so they must act again.
            if (!folded[s] && chips[s] > 0 && (!acted[s] || bets[s] < currentBet())) {
                toMove = Player.of(s);
                return;
            }
        }
        endStreet();
    }

    private void nextHand() {
        for (int s = 0; s < players(); s++) {
            folded[s] = chips[s] == 0;
            holes.get(s).clear();
        }
        Arrays.fill(bets, 0);
        Arrays.fill(committed, 0);
        Arrays.fill(acted, false);
        board.clear();
        button = after(button);
        for (int s = 0; s < players(); s++) {
            for (int card = 0; card < 2 && !folded[s]; card++) holes.get(s).add(draw());
        }
        int small = inHand() == 2 ? button : after(button);
        int big = after(small);
        put(small, SMALL_BLIND);
        put(big, BIG_BLIND);
        minRaise = BIG_BLIND;
        phase = Phase.PREFLOP;
        proceed(big);
    }

    private void endStreet() {
        Arrays.fill(bets, 0);
        Arrays.fill(acted, false);
        minRaise = BIG_BLIND;
        long ready = IntStream.range(0, players()).filter(s -> !folded[s] && chips[s] > 0).count();
        // With fewer than two seats able to bet, the board is dealt out with no more betting.
        do {
            if (phase == Phase.RIVER) {
                showdown();
                return;
            }
            phase = Phase.values()[phase.ordinal() + 1];
            for (int n = phase == Phase.FLOP ? 3 : 1; n > 0; n--) board.add(draw());
        } while (ready < 2);
        proceed(button);
    }

    /** Shares the pot out level by level, so that an all-in seat wins only what it covered. */
    private void showdown() {
        phase = Phase.SHOWDOWN;
        int[] levels = committed.clone();
        Arrays.sort(levels);
        int below = 0;
        for (int level : levels) {
            if (level == below) continue;
            int amount = 0;
            for (int c : committed) amount += Math.min(c, level) - Math.min(c, below);
            List<Integer> winners = new ArrayList<>();
            int best = -1;
            for (int k = 1; k <= players(); k++) {
                int s = (button + k) % players();
                if (folded[s] || committed[s] < level) continue;
                int strength = strength(s);
                if (strength > best) winners.clear();
                if (strength >= best) winners.add(s);
                best = Math.max(best, strength);
            }
            for (int i = 0; i < winners.size(); i++) {
                chips[winners.get(i)] += amount / winners.size() + (i < amount % winners.size() ? 1 : 0);
            }
            below = level;
        }
        // Someone must press on to the next hand: the first seat still holding chips.
        int s = 0;
        while (chips[s] == 0) s++;
        toMove = Player.of(s);
    }

    /** The seat's best five of hole and board cards, as {@link PokerBot#rank} scores them. */
    private int strength(int seat) {
        List<Card> cards = new ArrayList<>(holes.get(seat));
        cards.addAll(board);
        // The bot's card code: rank (ace 14) times four plus suit.
        return PokerBot.rank(cards.stream()
                .mapToInt(c -> (c.rank() == 1 ? 14 : c.rank()) * 4 + c.suit().ordinal()).toArray());
    }

    /** Draws from the cards not yet dealt this hand, and moves the seed on. */
    private Card draw() {
        List<Card> dealt = new ArrayList<>(board);
        for (List<Card> hole : holes) dealt.addAll(hole);
        boolean[] seen = new boolean[52];
        for (Card card : dealt) seen[card.id()] = true;
        Rng rng = new Rng(seed);
        int pick = rng.nextInt(52 - dealt.size());
        seed = rng.nextLong();
        int id = 0;
        while (seen[id] || pick-- > 0) id++;
        return Card.of(id);
    }

    @Override
    public GameStatus status() {
        int[] holders = IntStream.range(0, players()).filter(s -> chips[s] > 0).toArray();
        // Chips in front of the seats are settled only at the end of a hand.
        return phase == Phase.SHOWDOWN && holders.length == 1
                ? GameStatus.winFor(Player.of(holders[0])) : GameStatus.IN_PROGRESS;
    }

    /** Hides the seed and the hole cards of other seats, but not those shown down. */
    @Override
    public PokerState viewFor(Set<Player> seats) {
        PokerState view = new PokerState(this);
        view.seed = 0;
        boolean shown = phase == Phase.SHOWDOWN && inHand() > 1;
        for (int s = 0; s < players(); s++) {
            if (!seats.contains(Player.of(s)) && !(shown && !folded[s])) view.holes.get(s).clear();
        }
        return view;
    }

    /**
     * {@code "<phase> <mover> <button> <min raise> <seed hex> B<board>"}, then per seat
     * {@code <chips>/<bet>/<committed>} with {@code f} if out of the hand, {@code a} if it has
     * acted, and its hole cards.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder();
        out.append(phase).append(' ').append(toMove.code()).append(' ').append(button).append(' ')
                .append(minRaise).append(' ').append(Long.toHexString(seed)).append(" B").append(cards(board));
        for (int s = 0; s < players(); s++) {
            out.append(' ').append(chips[s]).append('/').append(bets[s]).append('/').append(committed[s])
                    .append(folded[s] ? "f" : "").append(acted[s] ? "a" : "").append(cards(holes.get(s)));
        }
        return out.toString();
    }

    /** Cards as rank and suit letters, for example "As" and "Th". */
    private static String cards(List<Card> cards) {
        StringBuilder out = new StringBuilder();
        for (Card card : cards) {
            out.append("A23456789TJQK".charAt(card.rank() - 1)).append(card.suit().key().charAt(0));
        }
        return out.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PokerState that && encode().equals(that.encode());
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
