package com.obvora.core.blackjack;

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

/**
 * Blackjack: one to five seats against the dealer over {@value #ROUNDS} rounds, 1000 chips each.
 *
 * <p><b>A round.</b> Each seat with chips bets in turn ({@link #betMove}, 10 to the smaller of 200
 * and its stack, in tens). Every seat that bet and the dealer get two cards; the dealer shows one,
 * and a dealer natural ends the round at once. Otherwise the seats play their hands in order with
 * {@link #actionMove} "hit", "stand", "double" and "split" (two-card hands; split aces take one
 * card each); a hand at 21 or more is finished. The dealer draws to 17 and stands on every 17; the
 * result shows until "next_round".
 *
 * <p><b>Pay.</b> A win returns twice the stake, a push the stake, a natural (21 in two cards on an
 * unsplit hand) five halves of it unless the dealer has one too. After the tenth round, or once
 * nobody can bet, the most chips win; ties share.
 *
 * <p><b>Chance.</b> A six-deck shoe, shuffled every round: each card is drawn with
 * {@code new Rng(seed)} from the shoe less the cards on the table, and the next seed is kept. A
 * seat's view hides the seed and, while seats act, the dealer's hole card.
 *
 * <p>Immutable: the fields are only written while {@code apply} builds a fresh copy.
 */
public final class BlackjackState implements GameState {

    /** Where a round stands. */
    public enum Phase { BETTING, PLAYER, RESULT }

    public static final int ROUNDS = 10;
    public static final int MAX_SEATS = 5;
    static final int START_CHIPS = 1000;
    static final int MIN_BET = 10;
    static final int MAX_BET = 200;
    static final int DECKS = 6;

    /** One hand: its cards, its stake, and whether it has stood, doubled or split aces. */
    private record Hand(List<Card> cards, int wager, boolean done) {
        Hand {
            cards = List.copyOf(cards);
        }

        Hand with(Card card, int stake, boolean finished) {
            List<Card> more = new ArrayList<>(cards);
            more.add(card);
            return new Hand(more, stake, finished);
        }

        /** Still to be played: not finished and under 21. */
        boolean open() {
            return !done && total(cards) < 21;
        }
    }

    private int round;
    private Phase phase;
    private Player toMove;
    private final int[] chips;
    /** Each seat's hands, in play order. */
    private final List<List<Hand>> hands;
    private final List<Card> dealer;
    private long seed;

    /** Filled on first use; the state no longer changes by then. */
    private List<Move> legalMoves;

    /** Round one's betting at a fresh table. */
    private BlackjackState(int players, long seed) {
        round = 1;
        phase = Phase.BETTING;
        toMove = Player.ONE;
        chips = new int[players];
        Arrays.fill(chips, START_CHIPS);
        hands = new ArrayList<>();
        for (int s = 0; s < players; s++) hands.add(new ArrayList<>());
        dealer = new ArrayList<>();
        this.seed = seed;
    }

    /** A deep copy whose fields apply may change. */
    private BlackjackState(BlackjackState from) {
        round = from.round;
        phase = from.phase;
        toMove = from.toMove;
        chips = from.chips.clone();
        hands = new ArrayList<>();
        for (List<Hand> seat : from.hands) hands.add(new ArrayList<>(seat));
        dealer = new ArrayList<>(from.dealer);
        seed = from.seed;
    }

    /** Round one's betting, {@code players} seats (1 to 5) with 1000 chips each. */
    public static BlackjackState initial(int players, long seed) {
        if (players < 1 || players > MAX_SEATS) {
            throw new IllegalArgumentException("Blackjack seats 1 to 5 players, not " + players);
        }
        return new BlackjackState(players, seed);
    }

    /** The bet of {@code chips}. */
    public static Move betMove(int chips) {
        return new Move(List.of(), "bet:" + chips);
    }

    /** The play action {@code action}: "hit", "stand", "double", "split", or "next_round". */
    public static Move actionMove(String action) {
        return new Move(List.of(), action);
    }

    public int players() {
        return chips.length;
    }

    /** The round, 1 to {@value #ROUNDS}. */
    public int round() {
        return round;
    }

    public Phase phase() {
        return phase;
    }

    /** Chips behind, not counting stakes on the table. */
    public int chipStack(Player seat) {
        return chips[seat.ordinal()];
    }

    /** The seat's hands, each a list of its cards (empty lists while betting). */
    public List<List<Card>> hands(Player seat) {
        List<List<Card>> out = new ArrayList<>();
        for (Hand hand : hands.get(seat.ordinal())) out.add(hand.cards());
        return out;
    }

    public int handCount(Player seat) {
        return hands.get(seat.ordinal()).size();
    }

    /** The hand the seat to move is playing, or -1 when none is being played. */
    public int handIndex() {
        List<Hand> own = hands.get(toMove.ordinal());
        for (int i = 0; phase == Phase.PLAYER && i < own.size(); i++) {
            if (own.get(i).open()) return i;
        }
        return -1;
    }

    /** The best total of a hand: an ace counts 11 when that does not pass 21. */
    public int handTotal(Player seat, int index) {
        return total(hands.get(seat.ordinal()).get(index).cards());
    }

    /** Whether the hand is a natural: two cards making 21, on a seat that has not split. */
    public boolean handNatural(Player seat, int index) {
        return handCount(seat) == 1 && natural(hands.get(seat.ordinal()).get(index).cards());
    }

    /** The stake on a hand; it stays after the hand busts. */
    public int wager(Player seat, int index) {
        return hands.get(seat.ordinal()).get(index).wager();
    }

    /** The dealer's face-up card, or null before the deal. */
    public Card dealerUpcard() {
        return dealer.isEmpty() ? null : dealer.get(0);
    }

    /** The dealer's cards as this state shows them (just the upcard in a seat's view during play). */
    public List<Card> dealerCards() {
        return List.copyOf(dealer);
    }

    static int total(List<Card> cards) {
        int hard = 0;
        boolean ace = false;
        for (Card card : cards) {
            hard += Math.min(card.rank(), 10);
            ace |= card.rank() == 1;
        }
        // One ace counted as 11 adds 10; two would pass 21.
        return ace && hard + 10 <= 21 ? hard + 10 : hard;
    }

    private static boolean natural(List<Card> cards) {
        return cards.size() == 2 && total(cards) == 21;
    }

    @Override
    public GameRules rules() {
        return BlackjackRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null; // no board
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<Move> moves = new ArrayList<>();
            int stack = chipStack(toMove);
            if (status().isOver()) {
                // An ended game offers nothing, not even the result's "next_round".
            } else if (phase == Phase.BETTING) {
                for (int bet = MIN_BET; bet <= Math.min(MAX_BET, stack); bet += MIN_BET) {
                    moves.add(betMove(bet));
                }
            } else if (phase == Phase.PLAYER) {
                Hand hand = hands.get(toMove.ordinal()).get(handIndex());
                moves.add(actionMove("hit"));
                moves.add(actionMove("stand"));
                boolean two = hand.cards().size() == 2;
                if (two && stack >= hand.wager()) {
                    moves.add(actionMove("double"));
                    if (hand.cards().get(0).rank() == hand.cards().get(1).rank()) {
                        moves.add(actionMove("split"));
                    }
                }
            } else {
                moves.add(actionMove("next_round"));
            }
            cached = List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    @Override
    public BlackjackState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        BlackjackState next = new BlackjackState(this);
        String word = move.promotion();
        switch (phase) {
            case BETTING -> next.bet(Integer.parseInt(word.substring(4)));
            case PLAYER -> next.act(word);
            case RESULT -> next.nextRound();
        }
        return next;
    }

    private void bet(int amount) {
        int seat = toMove.ordinal();
        chips[seat] -= amount;
        hands.get(seat).add(new Hand(List.of(), amount, false));
        toMove = nextBettor(seat + 1);
        if (toMove == null) deal();
    }

    /** The first seat from {@code from} on that can afford the minimum bet, or null. */
    private Player nextBettor(int from) {
        for (int s = from; s < players(); s++) {
            if (chips[s] >= MIN_BET) return Player.of(s);
        }
        return null;
    }

    private void deal() {
        // Card by card as at a table: one to each seat that bet and the dealer, then the second.
        for (int pass = 0; pass < 2; pass++) {
            for (List<Hand> seat : hands) {
                if (!seat.isEmpty()) seat.set(0, seat.get(0).with(draw(), seat.get(0).wager(), false));
            }
            dealer.add(draw());
        }
        phase = Phase.PLAYER;
        // The dealer checks for a natural first, so no one plays into a lost round.
        if (natural(dealer)) settle(); else advance();
    }

    private void act(String action) {
        List<Hand> seat = hands.get(toMove.ordinal());
        int index = handIndex();
        Hand hand = seat.get(index);
        int wager = hand.wager();
        switch (action) {
            case "hit" -> seat.set(index, hand.with(draw(), wager, false));
            case "stand" -> seat.set(index, new Hand(hand.cards(), wager, true));
            case "double" -> {
                chips[toMove.ordinal()] -= wager;
                seat.set(index, hand.with(draw(), 2 * wager, true));
            }
            default -> { // split
                chips[toMove.ordinal()] -= wager;
                // Split aces get one card each and are finished.
                boolean aces = hand.cards().get(0).rank() == 1;
                seat.set(index, new Hand(hand.cards().subList(0, 1), wager, aces));
                seat.add(index + 1, new Hand(hand.cards().subList(1, 2), wager, aces));
                // One draw at a time, so each sees every card already on the table.
                for (int i = index; i < index + 2; i++) seat.set(i, seat.get(i).with(draw(), wager, aces));
            }
        }
        advance();
    }

    /** Moves to the first hand still to play, or lets the dealer play and settles the round. */
    private void advance() {
        for (int s = 0; s < players(); s++) {
            for (Hand hand : hands.get(s)) {
                if (hand.open()) {
                    toMove = Player.of(s);
                    return;
                }
            }
        }
        while (total(dealer) < 17) dealer.add(draw());
        settle();
    }

    private void settle() {
        int dealt = total(dealer);
        boolean dealerNatural = natural(dealer);
        for (int s = 0; s < players(); s++) {
            for (int i = 0; i < hands.get(s).size(); i++) {
                int wager = wager(Player.of(s), i);
                int total = handTotal(Player.of(s), i);
                boolean own = handNatural(Player.of(s), i);
                // A bust loses even when the dealer busts too; a natural beats any other 21.
                chips[s] += total > 21 ? 0
                        : own ? (dealerNatural ? wager : wager * 5 / 2)
                        : dealerNatural ? 0
                        : dealt > 21 || total > dealt ? 2 * wager
                        : total == dealt ? wager : 0;
            }
        }
        phase = Phase.RESULT;
        toMove = Player.ONE;
    }

    private void nextRound() {
        round++;
        for (List<Hand> seat : hands) seat.clear();
        dealer.clear();
        phase = Phase.BETTING;
        toMove = nextBettor(0);
    }

    /** Draws from the shoe less the cards on the table, and moves the seed on. */
    private Card draw() {
        List<Card> table = new ArrayList<>(dealer);
        for (List<Hand> seat : hands) {
            for (Hand hand : seat) table.addAll(hand.cards());
        }
        int[] left = new int[52];
        Arrays.fill(left, DECKS);
        for (Card card : table) left[card.id()]--;
        Rng rng = new Rng(seed);
        int pick = rng.nextInt(52 * DECKS - table.size());
        seed = rng.nextLong();
        int id = 0;
        while (pick >= left[id]) pick -= left[id++];
        return Card.of(id);
    }

    @Override
    public GameStatus status() {
        // The game ends on a result: the tenth round's, or one after which nobody can bet.
        if (phase != Phase.RESULT || round < ROUNDS && nextBettor(0) != null) {
            return GameStatus.IN_PROGRESS;
        }
        int most = 0;
        for (int stack : chips) most = Math.max(most, stack);
        Set<Player> winners = new HashSet<>();
        for (int s = 0; s < players(); s++) {
            if (chips[s] == most) winners.add(Player.of(s));
        }
        return GameStatus.winFor(winners);
    }

    /** Hides the shoe (the seed) and, while seats act, the dealer's hole card. */
    @Override
    public BlackjackState viewFor(Set<Player> seats) {
        BlackjackState view = new BlackjackState(this);
        view.seed = 0;
        if (phase == Phase.PLAYER) view.dealer.subList(1, dealer.size()).clear();
        return view;
    }

    /**
     * {@code "<round> <phase> <mover> <seed hex> D<dealer cards>"}, then per seat its chips and
     * each hand as {@code :<cards>/<wager>}, with {@code *} on a finished hand.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder();
        out.append(round).append(' ').append(phase).append(' ').append(toMove.code())
                .append(' ').append(Long.toHexString(seed)).append(" D").append(cards(dealer));
        for (int s = 0; s < players(); s++) {
            out.append(' ').append(chips[s]);
            for (Hand hand : hands.get(s)) {
                out.append(':').append(cards(hand.cards())).append('/').append(hand.wager())
                        .append(hand.done() ? "*" : "");
            }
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
        return other instanceof BlackjackState that && encode().equals(that.encode());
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
