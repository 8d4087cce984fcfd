package com.obvora.core.mahjong;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.bot.CardGameBots;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.List;

/**
 * Heuristic riichi mahjong policy: discards for the lowest shanten and widest
 * acceptance, claims only with a value-honour yaku, and folds to safe tiles
 * against riichi when far from tenpai.
 */
public final class MahjongBot implements Bot {

    public static final MahjongBot BOT = new MahjongBot();

    static final int TYPES = 34;

    private static final int HONOURS = 27;
    private static final int DRAGONS = 31;

    /** At this shanten we start treating riichi declarations as threats to fold against. */
    private static final int FOLD_SHANTEN = 2;

    private MahjongBot() {}

    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        MahjongState s = (MahjongState) view;
        List<Move> moves = s.legalMoves();
        if (moves.size() == 1) return moves.get(0);

        // Win and tenpai declarations are taken at once, ahead of any scoring.
        for (Move m : moves) {
            if ("tsumo".equals(m.promotion())
             || "ron".equals(m.promotion())
             || "tenpai".equals(m.promotion())) return m;
        }

        int[] counts = new int[TYPES];
        for (int t : s.hand(seat)) counts[t]++;
        List<RiichiHand.Meld> melds = s.melds(seat);
        int[] unseen = unseen(s, counts);
        if (s.phase() == 1) // claiming a discard
            return claim(s, seat, moves, counts, melds, unseen, level, rng);
        return discard(s, seat, moves, counts, melds.size(), unseen, level, rng);
    }

    private static Move discard(MahjongState s, Player seat, List<Move> moves, int[] counts,
                                int openMelds, int[] unseen, BotLevel level, Rng rng) {
        List<Move> discards = new ArrayList<>();
        for (Move m : moves)
            if ("discard".equals(m.promotion())
             || "riichi".equals(m.promotion())) discards.add(m);
        // With no discard or riichi move, the first legal move is taken.
        if (discards.isEmpty()) return moves.get(0);

        int[] afterShanten = new int[TYPES];
        int min = Integer.MAX_VALUE;
        for (int tile = 0; tile < TYPES; tile++) {
            // Unheld types cannot be discarded; MAX_VALUE keeps them out of the minimum.
            if (counts[tile] == 0) { afterShanten[tile] = Integer.MAX_VALUE; continue; }
            // counts is changed in place and restored, so callers see it unchanged.
            counts[tile]--;
            afterShanten[tile] = shanten(counts, openMelds);
            counts[tile]++;
            min = Math.min(min, afterShanten[tile]);
        }
        int[] acceptance = new int[TYPES];
        for (int tile = 0; tile < TYPES; tile++) {
            // Acceptance is computed only for discards reaching the minimum shanten; the rest keep
            // 0.
            if (afterShanten[tile] != min) continue;
            counts[tile]--;
            acceptance[tile] = acceptance(counts, openMelds, min, unseen);
            counts[tile]++;
        }

        List<Integer> riichiThreats = new ArrayList<>();
        for (Player p : Player.values())
            if (p != seat && s.riichi(p)) riichiThreats.add(p.ordinal());
        boolean fold = !riichiThreats.isEmpty() && min >= FOLD_SHANTEN;
        List<Integer> dora = new ArrayList<>();
        for (int ind : s.indicators()) if (ind >= 0) dora.add(RiichiHand.dora(ind));
        int seatWind = seatWind(s, seat);
        int roundWind = roundWind(s);

        return CardGameBots.pick(discards, m -> {
            int tile = m.to();
            double score = -1000.0 * afterShanten[tile]
             + 10.0 * acceptance[tile]
             - keep(tile, counts, dora, seatWind, roundWind);
            if ("riichi".equals(m.promotion())) score += 500.0;
            // Against riichi while still two or more from tenpai after the best discard, a tile in
            // every riichi river outweighs all hand shaping.
            if (fold && safeAgainst(s, riichiThreats, tile)) score += 10_000.0;
            return score;
        }, level, rng);
    }

    private static Move claim(MahjongState s, Player seat, List<Move> moves, int[] counts,
                              List<RiichiHand.Meld> melds, int[] unseen, BotLevel level, Rng rng) {
        int tile = s.lastTile();
        int seatWind = seatWind(s, seat);
        int roundWind = roundWind(s);
        boolean hasYaku = false;
        for (RiichiHand.Meld m : melds)
            hasYaku |= !m.sequence() && valueHonour(m.tile(), seatWind, roundWind);
        int base = shanten(counts, melds.size());

        List<Move> legal = new ArrayList<>();
        legal.add(Move.PASS);
        for (Move m : moves) {
            boolean pon = "pon".equals(m.promotion());
            boolean chi = "chi".equals(m.promotion());
            // Only open the hand when a value-honour triplet gives it a yaku.
            if ((pon && (hasYaku || valueHonour(tile, seatWind, roundWind)))
                || (chi && hasYaku)) legal.add(m);
        }
        if (legal.size() == 1) return Move.PASS;
        return CardGameBots.pick(legal, m -> {
            if (m.isPass()) return 0.0;
            int[] work = counts.clone();
            // The claimed tile may not go straight back; for a chi taken at one end, neither may
            // the tile beyond the far end, e.g. claiming 3 onto 4-5 blocks 6. The rank checks keep
            // that tile inside the suit.
            List<Integer> blocked = new ArrayList<>(List.of(tile));
            if ("pon".equals(m.promotion())) {
                work[tile] -= 2;
            } else {
                int low = m.to();
                for (int t = low; t < low + 3; t++) if (t != tile) work[t]--;
                if (tile == low && low % 9 < 6) blocked.add(low + 3);       // no swap-calling
                if (tile == low + 2 && low % 9 > 0) blocked.add(low - 1);
            }
            int after = Integer.MAX_VALUE;
            for (int t = 0; t < TYPES; t++) {
                if (work[t] == 0 || blocked.contains(t)) continue;
                work[t]--;
                // One meld more after the call, measured after the discard that must follow it.
                after = Math.min(after, shanten(work, melds.size() + 1));
                work[t]++;
            }
            // Pass scores 0, so a call is made only when it lowers shanten, gaining 1 per step
            // dropped.
            return after < base ? 1.0 + base - after : -1.0;
        }, level, rng);
    }

    /** Unseen copies of the draws that would lower the shanten of the hand. */
    private static int acceptance(int[] counts, int openMelds, int base, int[] unseen) {
        int total = 0;
        for (int tile = 0; tile < TYPES; tile++) {
            // near() skips draws that cannot join any held tile.
            if (unseen[tile] == 0 || !near(counts, tile)) continue;
            counts[tile]++;
            if (shanten(counts, openMelds) < base) total += unseen[tile];
            counts[tile]--;
        }
        return total;
    }

    /** Only hand tiles within two ranks in the same suit can combine with a draw. */
    private static boolean near(int[] counts, int tile) {
        if (counts[tile] > 0) return true;
        if (tile >= HONOURS) return false;
        int low = (tile / 9) * 9;
        for (int t = Math.max(low, tile - 2); t <= Math.min(low + 8, tile + 2); t++)
            if (counts[t] > 0) return true;
        return false;
    }

    /** Four minus every copy visible from the bot's seat: own hand, all rivers,
     *  all melds, and the dora indicators. */
    private static int[] unseen(MahjongState s, int[] counts) {
        int[] seen = counts.clone();
        for (Player p : Player.values()) {
            for (int t : s.river(p)) seen[t]++;
            for (RiichiHand.Meld m : s.melds(p)) for (int t : m.tiles()) seen[t]++;
        }
        for (int ind : s.indicators()) if (ind >= 0) seen[ind]++;
        int[] unseen = new int[TYPES];
        // Clamped at zero so over-counting never yields a negative weight.
        for (int t = 0; t < TYPES; t++) unseen[t] = Math.max(0, 4 - seen[t]);
        return unseen;
    }

    /** Fold test: the tile sits in every riichi'd river, so it is safe against them. */
    private static boolean safeAgainst(MahjongState s, List<Integer> threats, int tile) {
        for (int enemy : threats)
            if (!s.river(Player.of(enemy)).contains(tile)) return false;
        return true;
    }

    /** How much a tile is worth holding, absent any hand shaping to score it. */
    private static double keep(int tile, int[] counts, List<Integer> dora,
                               int seatWind, int roundWind) {
        double value = dora.contains(tile) ? 3.0 : 0.0;
        if (tile >= HONOURS)
            return value + (valueHonour(tile, seatWind, roundWind) ? 1.5 : 0.0)
                         + (counts[tile] > 1 ? 2.0 : 0.0);
        int rank = tile % 9;
        // A 5 keeps 5.0 and a terminal 1.0; higher keep lowers the discard score, so terminals and
        // stray non-value honours go first.
        return value + 1.0 + Math.min(rank, 8 - rank);   // central tiles make more sets
    }

    /** Dragons always; a wind only when it is the seat wind or the round wind. */
    private static boolean valueHonour(int tile, int seatWind, int roundWind) {
        return tile >= DRAGONS || tile == seatWind || tile == roundWind;
    }

    private static int seatWind(MahjongState s, Player p) {
        // Adding 4 keeps the modulus non-negative; the dealer's wind is 27.
        return HONOURS + (p.ordinal() - s.dealer() + 4) % 4;
    }

    private static int roundWind(MahjongState s) {
        // The round wind advances one step every four rounds.
        return HONOURS + (s.round() / 4);
    }

    /** Shanten for a hand with {@code openMelds} called melds: the best of the
     *  standard form and, for a closed hand, seven pairs. */
    static int shanten(int[] counts, int openMelds) {
        int best = standardShanten(counts, openMelds);
        if (openMelds == 0) {
            int pairs = 0, types = 0;
            for (int c : counts) { if (c > 0) types++; if (c >= 2) pairs++; }
            // Seven pairs also needs seven distinct types: five pairs over six types gives 1 + 1 =
            // 2.
            best = Math.min(best, 6 - pairs + Math.max(0, 7 - types)); // seven pairs
        }
        return best;
    }

    /** Standard form: a per-group sweep collecting which (sets, partials, pair)
     *  outcomes each suit and the honours allow, combined over the four groups
     *  with the one-pair-only rule enforced in the bitset index. */
    private static int standardShanten(int[] counts, int openMelds) {
        // Each bit marks one reachable outcome; sets and partials run 0 to 4 and pair 0 or 1, so
        // indices top out at 49 and fit a long. Bit 0 is the empty start.
        long acc = 1L; // index = (sets*5 + partials)*2 + pair
        for (int suit = 0; suit < 4; suit++) {
            // Suits span 9 types; group 3 is the 7 honours from index 27.
            int base = suit * 9, size = suit < 3 ? 9 : 7; // honours carry no sequences
            long next = 0;
            long options = split(counts, base, size, suit < 3, 0, 0, 0, 0, 0L);
            for (int a = 0; a < 50; a++) {
                if ((acc & 1L << a) == 0) continue;
                for (int b = 0; b < 50; b++) {
                    if ((options & 1L << b) == 0) continue;
                    int pair = (a & 1) + (b & 1);
                    if (pair > 1) continue;                // only one pair survives
                    // Clamping at 4 keeps combined outcomes inside the 50-bit index.
                    int sets = Math.min(4, (a / 10) + (b / 10));
                    int partials = Math.min(4, ((a / 2) % 5) + ((b / 2) % 5));
                    next |= 1L << ((sets * 5 + partials) * 2 + pair);
                }
            }
            acc = next;
        }
        int best = 8;
        for (int a = 0; a < 50; a++) {
            if ((acc & 1L << a) == 0) continue;
            int sets = Math.min(4, (a / 10) + openMelds);
            // Only 4 - sets blocks are left for partials; 3 sets, 1 partial and a pair give 8 - 6
            // - 1 - 1 = 0.
            int partials = Math.min((a / 2) % 5, 4 - sets);
            best = Math.min(best, 8 - 2 * sets - partials - (a & 1));
        }
        return best;
    }

    /** All (sets, partials, pair) outcomes of one group; counts are restored on return. */
    private static long split(int[] counts, int base, int size, boolean seq,
                              int i, int sets, int partials, int pair, long bits) {
        while (i < size && counts[base + i] == 0) i++;
        // Every branch works on the lowest held type and restores what it took, so the exhausted
        // group records one outcome per split.
        if (i == size) return bits | 1L << (((Math.min(4, sets) * 5) + Math.min(4, partials)) * 2 + pair);
        int t = base + i;
        if (counts[t] >= 3) { counts[t] -= 3;
            bits = split(counts, base, size, seq, i, sets + 1, partials, pair, bits);
            counts[t] += 3; }
        // i <= size - 3 keeps a sequence inside its suit, so a 9 never joins the next suit's 1.
        if (seq && i <= size - 3 && counts[t + 1] > 0 && counts[t + 2] > 0) {
            counts[t]--; counts[t + 1]--; counts[t + 2]--;
            bits = split(counts, base, size, seq, i, sets + 1, partials, pair, bits);
            counts[t]++; counts[t + 1]++; counts[t + 2]++; }
        // A pair is tried both as the single pair and as a partial.
        if (counts[t] >= 2) { counts[t] -= 2;
            if (pair == 0) bits = split(counts, base, size, seq, i, sets, partials, 1, bits);
            bits = split(counts, base, size, seq, i, sets, partials + 1, pair, bits);
            counts[t] += 2; }
        if (seq && i <= size - 2 && counts[t + 1] > 0) {
            counts[t]--; counts[t + 1]--;
            bits = split(counts, base, size, seq, i, sets, partials + 1, pair, bits);
            counts[t]++; counts[t + 1]++; }
        if (seq && i <= size - 3 && counts[t + 2] > 0) {
            counts[t]--; counts[t + 2]--;
            bits = split(counts, base, size, seq, i, sets, partials + 1, pair, bits);
            counts[t]++; counts[t + 2]++; }
        // The last option treats one copy as isolated, so every copy gets consumed and the
        // recursion ends.
        counts[t]--;
        bits = split(counts, base, size, seq, i, sets, partials, pair, bits);
        counts[t]++;
        return bits;
    }
}
