package com.obvora.core.poker;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Poker bot driven by Monte-Carlo equity: a strong hand raises or moves in, a hand with a
 * fair price calls, a weak one checks or folds, all against *sampled* opponent hands
 * rather than a bare count. Only the {@code EASY} slip reaches for a worse line, and it is
 * bounded by the cost of that line so it stays a blunder a player can absorb rather than
 * a hand thrown away.
 */
public final class PokerBot implements Bot {

    public static final PokerBot BOT = new PokerBot();

    /** Monte-Carlo samples per decision: more is stronger but slower. */
    static final int SAMPLES = 160;
    /** Strength (equity times players in the hand) at which the hand raises for value. */
    private static final double STRONG = 1.35;
    /** Strength at which the hand is good enough to put the rest of the stack in. */
    private static final double VERY_STRONG = 1.80;
    /** Percent chance of a bluff bet when checked to with a weak hand. */
    private static final int BLUFF_CHECKED = 10;
    /** Percent chance of a bluff raise against a lone opponent's small bet. */
    private static final int BLUFF_FACING = 4;
    /** Share of the pot a raise is assumed to win at once by making the opponent fold. */
    private static final double FOLD_SHARE = 0.15;
    /** How often, in tenths, an easy bot chooses one of its runner-up lines instead. */
    private static final int EASY_SLIPS = 4;

    private PokerBot() {}

    @Override
    public Move choose(GameState state, Player me, BotLevel level, Rng rng, Budget budget) {
        List<Move> legal = state.legalMoves();
        if (legal.isEmpty()) throw new IllegalStateException("No legal move for " + me);
        // Only a two-card hole hand is evaluated; a forced move, a state of another game or a hand
        // without exactly two hole cards takes the first legal move.
        if (legal.size() == 1 || !(state instanceof PokerState s) || s.holeCards(me).size() != 2) {
            return legal.get(0);
        }

        int opponents = 0;
        for (int seat = 0; seat < s.players(); seat++) {
            if (seat != me.ordinal() && !s.folded(Player.of(seat))) opponents++;
        }
        // Clamped to one so equity always samples at least one opposing hand and strength scales
        // by at least two players.
        opponents = Math.max(1, opponents);

        double share = equity(s.holeCards(me), s.board(), opponents, rng);
        double strength = share * (opponents + 1);          // equity relative to an even share
        int pot = s.pot();
        int mine = s.currentBets().get(me.ordinal());
        int toCall = price(s, me);
        int stack = s.chipStack(me);

        Move fold = find(legal, "fold");
        Move check = find(legal, "check");
        Move call = find(legal, "call");
        Move raise = null;
        // The last raise-tagged move in legal order wins; its tag carries the target total bet
        // after the "raise:" prefix.
        for (Move m : legal) if (m.promotion() != null && m.promotion().startsWith("raise:")) raise = m;
        Move allIn = find(legal, "all_in");
        Move passive = check != null ? check : call;   // realise equity without growing the pot
        boolean looseTable = opponents <= 2;
        // A stack of at most twice the pot counts as the river too, so a short stack may move in
        // on any street.
        boolean atRiver = s.phase() == PokerState.Phase.RIVER || stack <= 2 * pot;

        Move best;
        if (strength >= VERY_STRONG && allIn != null && atRiver) {
            best = allIn;                                       // a near nut hand: maximise it
        } else if (strength >= STRONG && raise != null) {
            best = raise;                                       // value bet
        } else if (strength >= STRONG) {
            best = passive;                                     // no raise on offer: stay in
        } else if (check != null) {
            // Weak and checked to: mostly check, but with at most two opponents sometimes
            // bluff-bet. Never a preflop bluff.
            best = raise != null && looseTable && s.phase() != PokerState.Phase.PREFLOP
                    && rng.nextInt(100) < BLUFF_CHECKED ? raise : check;
        } else {
            // Facing a bet: call when the price against our equity is fair, otherwise fold,
            // unless a rare bluff raise meets a lone opponent's small bet.
            double needed = (double) toCall / (pot + toCall);
            // Pot odds: calling 20 into a pot of 60 needs 20 / 80 = 0.25, so a call needs a share
            // of at least 0.28.
            if (share >= needed + 0.03) {
                best = call;
            } else if (raise != null && opponents == 1 && 2 * toCall <= pot
                    && rng.nextInt(100) < BLUFF_FACING) {
                best = raise;
            } else {
                best = fold;
            }
        }

        // Only EASY ever slips, four times in ten; every other level returns the computed line.
        if (level != BotLevel.EASY || rng.nextInt(10) >= EASY_SLIPS) return best;

        // The slip: take a real, value-sorted line rather than a uniform one, so a "mistake"
        // is a foolish line and not a random one, and never throw away more than a blind or
        // a fifth of the pot just to look bad.
        List<Move> options = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Move m : legal) {
            if (m.equals(best)) continue;
            if (m.equals(fold) && check != null) continue;          // folding a free hand is not a slip
            if (m.equals(allIn) && strength < 1.2) continue;        // nor jamming the whole stack for nothing
            options.add(m);
            values.add(value(m, share, pot, toCall, mine, stack));
        }
        if (options.isEmpty()) return best;
        Integer[] ranked = new Integer[options.size()];
        for (int i = 0; i < ranked.length; i++) ranked[i] = i;
        // Indexes sorted by descending value, so ranked[0] is the best remaining line.
        Arrays.sort(ranked, (a, b) -> Double.compare(values.get(b), values.get(a)));
        // With a single option both draws land on it.
        int pick = ranked[Math.min(ranked.length - 1, rng.nextInt(2))];    // one of the top two
        // The largest loss a slip may cost: with a big blind of 10 and a pot of 100, that is 20
        // chips.
        double mistake = Math.max(s.bigBlind(), pot / 5.0);
        double loss = value(best, share, pot, toCall, mine, stack) - values.get(pick);
        // A slip costing more than that is dropped and the computed line is played.
        return loss > mistake ? best : options.get(pick);
    }

    /** Rough chip-value of a line for its mover: how much it risks and how often it wins it. */
    private static double value(Move m, double share, int pot, int toCall, int mine, int stack) {
        String p = m.promotion();
        if (p.equals("fold")) return 0;
        // A raise tag holds the total bet, so the chips already in front of us are subtracted.
        int put = p.equals("all_in") ? stack
                : p.startsWith("raise:") ? Integer.parseInt(p.substring(6)) - mine
                : p.equals("call") ? Math.min(toCall, stack)
                : 0;
        // Check or call: share 0.4, pot 100 and call 20 give 0.4 * 120 - 20 = 28.
        if (put <= toCall) return share * (pot + put) - put;    // showdown, for what we put in
        // A real raise: the opponent either gives up the pot now, or calls and we play to showdown.
        double raised = pot + 2 * put - toCall;
        return FOLD_SHARE * pot + (1 - FOLD_SHARE) * (share * raised - put);
    }

    /** Chips this seat must add to call, or zero when nothing is owed. */
    static int price(PokerState s, Player me) {
        // Clamped at zero so a seat already above the current bet owes nothing.
        return Math.max(0, s.currentBet() - s.currentBets().get(me.ordinal()));
    }

    private static Move find(List<Move> legal, String promotion) {
        for (Move m : legal) if (promotion.equals(m.promotion())) return m;
        return null;
    }

    /** Our hand's share of the pot against {@code opponents} random hands, ties splitting the pot. */
    static double equity(List<Card> hole, List<Card> board, int opponents, Rng rng) {
        // Known cards are marked dead by id so the stub holds only unseen cards.
        boolean[] dead = new boolean[52];
        int[] mine = new int[7];
        int seen = 0;
        for (Card c : hole) { dead[c.id()] = true; mine[seen++] = code(c); }
        for (Card c : board) { dead[c.id()] = true; mine[seen++] = code(c); }

        // Hole and board together must be at most seven distinct cards.
        int[] stub = new int[52 - seen];
        int n = 0;
        for (int id = 0; id < 52; id++) if (!dead[id]) stub[n++] = code(Card.of(id));

        int missing = 5 - board.size();
        // With two hole cards, a three-card flop and three opponents, 6 + 2 = 8 of the 47 unseen
        // cards are dealt per sample.
        int drawn = 2 * opponents + missing;
        double equity = 0;
        int[] cards = new int[7];
        System.arraycopy(mine, 0, cards, 0, seen);
        int[] foe = new int[7];
        for (int sample = 0; sample < SAMPLES; sample++) {
            // The hidden cards are a partial Fisher-Yates: just the draws we need, in order.
            for (int i = 0; i < drawn; i++) {
                // The stub carries over between samples; swapping from any starting order still
                // draws each card uniformly.
                int j = i + rng.nextInt(stub.length - i);
                int t = stub[i]; stub[i] = stub[j]; stub[j] = t;
            }
            // The first 2 * opponents stub cards are the opponents' hole cards; the board is
            // completed from the ones after them.
            for (int i = 0; i < missing; i++) cards[seen + i] = stub[2 * opponents + i];
            int ours = rank(cards);
            int ties = 0;
            boolean beaten = false;
            // A sample stops at the first opponent who beats us and scores nothing; otherwise the
            // pot splits among us and every tying opponent.
            for (int seat = 0; seat < opponents && !beaten; seat++) {
                // Positions 2 to 6 hold the full board, so only the two hole cards differ per
                // opponent.
                System.arraycopy(cards, 2, foe, 2, 5);
                foe[0] = stub[2 * seat];
                foe[1] = stub[2 * seat + 1];
                int theirs = rank(foe);
                if (theirs > ours) beaten = true; else if (theirs == ours) ties++;
            }
            if (!beaten) equity += 1.0 / (ties + 1);
        }
        return equity / SAMPLES;
    }

    private static int code(Card c) {
        // Ace is 14; rank times four plus suit puts the rank above the low two suit bits.
        int rank = c.rank() == 1 ? 14 : c.rank();
        return rank * 4 + c.suit().ordinal();
    }

    /** Best-of-seven strength as one comparable int: category above five kickers. */
    static int rank(int[] cards) {
        // The category sits at bit 20 and up, with kickers in up to five four-bit fields: nines
        // with king, seven and four give (1 << 20) | (9 << 12) | (13 << 8) | (7 << 4) | 4.
        int[] byRank = new int[15];
        int[] bySuitN = new int[4];
        int[] bySuitMask = new int[4];
        int mask = 0;
        for (int card : cards) {
            int rank = card >> 2, suit = card & 3;
            byRank[rank]++;
            bySuitN[suit]++;
            bySuitMask[suit] |= 1 << rank;
            mask |= 1 << rank;
        }

        int flushSuit = -1;
        // Seven cards hold five of at most one suit.
        for (int suit = 0; suit < 4; suit++) if (bySuitN[suit] >= 5) flushSuit = suit;
        if (flushSuit >= 0) {
            // A straight flush is sought only among the flush suit's ranks.
            int top = straightTop(bySuitMask[flushSuit]);
            if (top > 0) return (8 << 20) | top;
        }

        int quad = 0, trips = 0, trips2 = 0, pair = 0, pair2 = 0;
        // Scanning from ace down makes the first set of each size found the highest.
        for (int r = 14; r >= 2; r--) {
            switch (byRank[r]) {
                case 4 -> quad = r;
                // Two sets of three make a full house with the lower set as the pair.
                case 3 -> { if (trips == 0) trips = r; else if (trips2 == 0) trips2 = r; }
                case 2 -> { if (pair == 0) pair = r; else if (pair2 == 0) pair2 = r; }
                default -> {}
            }
        }
        if (quad > 0) return (7 << 20) | (quad << 4) | top(mask & ~(1 << quad), 1);
        if (trips > 0 && (trips2 > 0 || pair > 0)) {
            // The lower set can outrank the highest pair, hence the max.
            return (6 << 20) | (trips << 4) | Math.max(trips2, pair);
        }
        if (flushSuit >= 0) return (5 << 20) | top(bySuitMask[flushSuit], 5);
        int straightTop = straightTop(mask);
        if (straightTop > 0) return (4 << 20) | straightTop;
        if (trips > 0) return (3 << 20) | (trips << 8) | top(mask & ~(1 << trips), 2);
        if (pair > 0 && pair2 > 0) {
            // A third pair stays in the mask, so its rank can serve as the kicker.
            return (2 << 20) | (pair << 8) | (pair2 << 4) | top(mask & ~(1 << pair) & ~(1 << pair2), 1);
        }
        if (pair > 0) return (1 << 20) | (pair << 12) | top(mask & ~(1 << pair), 3);
        return top(mask, 5);
    }

    /** The {@code n} highest ranks present in {@code mask}, packed four bits each. */
    private static int top(int mask, int n) {
        int out = 0;
        for (int r = 14; r >= 2 && n > 0; r--) {
            if ((mask & (1 << r)) != 0) { out = (out << 4) | r; n--; }
        }
        // Missing ranks pad with zero fields at the bottom so fields stay aligned: ranks 9 and 4
        // with n = 3 give 0x940.
        return out << (4 * n);
    }

    /** Top rank of the best straight in {@code mask}, ace also counting low; 0 when there is none. */
    private static int straightTop(int mask) {
        // Ace also sets bit 1 so A-2-3-4-5 is found with top 5.
        if ((mask & (1 << 14)) != 0) mask |= 1 << 1;
        for (int top = 14; top >= 5; top--) {
            if (((mask >> (top - 4)) & 0x1F) == 0x1F) return top;
        }
        return 0;
    }
}
