package com.obvora.core.mahjong;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Riichi mahjong for four seats, in a plain rule set: one east round of four hands.
 *
 * <p><b>Tiles.</b> Types 0-8, 9-17 and 18-26 are the three suits, 27-30 the winds east to north and
 * 31-33 the dragons; four copies each, 136 tiles. Seats are {@link Player#ONE} to {@link Player#FOUR};
 * the dealer of hand {@code n} is seat {@code n % 4}, and its seat wind is east.
 *
 * <p><b>A hand.</b> The wall is shuffled from the state's seed. Each seat gets thirteen tiles; the last
 * fourteen stay in the dead wall, whose first tile is the dora indicator. The dealer draws first.
 * <ul>
 *   <li>Phase 0: the seat to move holds a tile more than a waiting hand. It declares "tsumo" (only after a
 *       draw), discards, or declares "riichi" with its discard: closed, tenpai after that discard, at least
 *       four tiles left in the live wall, and {@value #STAKE} points staked on the table. A riichi hand may
 *       only discard the tile it drew.</li>
 *   <li>Phase 1: each seat that can claim the discard answers once, in turn order from the discarder:
 *       "ron", "pon", "chi" (only the next seat; the move's square is the sequence's lowest type) or pass.
 *       Ron outranks pon and pon outranks chi; between equal claims the first in turn order wins. A riichi
 *       hand only claims ron, the wall's last discard only ron, and no seat rons a tile while a tile it
 *       has itself discarded would complete its hand (furiten). A call is followed by a discard, not a
 *       draw, and no swap-calling: that discard is neither the claimed tile nor, after a chi taken at one
 *       end, the tile beyond the far end; a call that would leave no other discard is not offered. With
 *       no claim the next seat draws.</li>
 *   <li>Phase 2: the wall ran out. From the dealer, each seat answers "tenpai" (when it is) or pass; the
 *       noten seats pay {@value #DRAW_PAYMENT} points, split among the tenpai ones.</li>
 * </ul>
 *
 * <p><b>Scoring.</b> A win needs a yaku: riichi, a fully concealed self-draw, a triplet of dragons or of
 * the seat or round wind, all simples (1 han each) or seven pairs (2 han). The winner gets
 * {@value #HAN_POINTS} points per han (yaku plus dora) from the discarder on ron, or split among the other
 * three on tsumo (each share rounded up to 100), and takes the riichi stakes on the table. After the
 * fourth hand the most points wins; ties share.
 *
 * <p><b>Hidden information.</b> {@link #viewFor} hides the other seats' concealed tiles, the wall's
 * order and the seed of later deals. A view answers the seat's questions; play goes on from the full
 * state. Immutable: {@link #apply} builds a new state.
 */
public final class MahjongState implements GameState {

    static final int SEATS = 4;
    static final int TYPES = 34;
    static final int HONOURS = 27;
    /** The game is one east round, so the round wind is always east. */
    static final int EAST = HONOURS;
    /** Hands in the game: one east round, each seat dealing once. */
    static final int HANDS = 4;
    static final int START_POINTS = 25_000;
    static final int HAN_POINTS = 1000;
    static final int STAKE = 1000;
    static final int DRAW_PAYMENT = 3000;
    private static final int HAND_SIZE = 13;
    private static final int DEAD_WALL = 14;

    static final Move TSUMO = new Move(List.of(), "tsumo");
    static final Move RON = new Move(List.of(), "ron");
    static final Move PON = new Move(List.of(), "pon");
    static final Move TENPAI = new Move(List.of(), "tenpai");
    /** Claims by rank: a later answer replaces the pending claim only by outranking it. */
    private static final List<String> CLAIM_RANK = List.of("chi", "pon", "ron");

    // The fields are set only while a new state is built (initial, apply, viewFor, decode); a state that
    // has been handed out never changes.
    private long seed;
    private int round;
    /** Riichi stakes on the table, taken by the next winner. */
    private int pot;
    private Player toMove = Player.ONE;
    private int phase;
    /** Phase 1: the discard on offer and its discarder; in phase 0 after a call, the claimed tile; else -1. */
    private int lastTile = -1;
    private int discarder = -1;
    /** Phase 0: the tile just drawn; -1 after a call, which allows no tsumo. */
    private int drawn = -1;
    /** Phase 1: the best claim answered so far, and its seat. */
    private Move claim;
    private int claimSeat = -1;
    /** Phase 2: bit {@code s} marks seat {@code s} as having declared tenpai. */
    private int tenpai;
    /** -1 once the game is over and no hand is dealt. */
    private int indicator = -1;
    private final int[] points = new int[SEATS];
    private final boolean[] riichi = new boolean[SEATS];
    /** Concealed tile types, sorted; -1 for a tile hidden from a view. */
    private final List<List<Integer>> hands = perSeat();
    private final List<List<RiichiHand.Meld>> melds = perSeat();
    /** Every tile each seat discarded, claimed ones included. */
    private final List<List<Integer>> rivers = perSeat();
    /** The live wall, drawn from the front. */
    private final List<Integer> wall = new ArrayList<>();

    /** Cached legal moves; {@code null} until first asked. */
    private List<Move> legalMoves;

    private MahjongState() {}

    private static <T> List<List<T>> perSeat() {
        List<List<T>> lists = new ArrayList<>(SEATS);
        for (int s = 0; s < SEATS; s++) lists.add(new ArrayList<>());
        return lists;
    }

    /** The first hand of a game: {@value #START_POINTS} points a seat, the wall shuffled from {@code seed}. */
    public static MahjongState initial(long seed) {
        MahjongState state = new MahjongState();
        state.seed = seed;
        Arrays.fill(state.points, START_POINTS);
        state.deal();
        return state;
    }

    private MahjongState copy() {
        MahjongState c = new MahjongState();
        c.seed = seed;
        c.round = round;
        c.pot = pot;
        c.toMove = toMove;
        c.phase = phase;
        c.lastTile = lastTile;
        c.discarder = discarder;
        c.drawn = drawn;
        c.claim = claim;
        c.claimSeat = claimSeat;
        c.tenpai = tenpai;
        c.indicator = indicator;
        System.arraycopy(points, 0, c.points, 0, SEATS);
        System.arraycopy(riichi, 0, c.riichi, 0, SEATS);
        for (int s = 0; s < SEATS; s++) {
            c.hands.get(s).addAll(hands.get(s));
            c.melds.get(s).addAll(melds.get(s));
            c.rivers.get(s).addAll(rivers.get(s));
        }
        c.wall.addAll(wall);
        return c;
    }

    // --- What the seats see --------------------------------------------------------------------

    @Override
    public GameRules rules() {
        return MahjongRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    /** Mahjong has no board grid. */
    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    /** @return the dealer's seat ordinal */
    public int dealer() {
        return round % SEATS;
    }

    /** @return the hands played so far, 0 to {@value #HANDS} */
    public int round() {
        return round;
    }

    /** @return 0 when the seat to move acts on its hand, 1 while seats claim the last discard, 2 at an exhaustive draw */
    public int phase() {
        return phase;
    }

    /** @return the discard on offer in phase 1, the claimed tile in phase 0 after a call, else -1 */
    public int lastTile() {
        return lastTile;
    }

    /** @return the dora indicators shown: the dead wall's first tile, or -1 when no hand is dealt */
    public List<Integer> indicators() {
        return List.of(indicator);
    }

    /** @return {@code seat}'s concealed tile types, sorted (-1 for a tile hidden from this view) */
    public List<Integer> hand(Player seat) {
        return seat.ordinal() < SEATS ? List.copyOf(hands.get(seat.ordinal())) : List.of();
    }

    /** @return {@code seat}'s called melds; empty for seats past the fourth */
    public List<RiichiHand.Meld> melds(Player seat) {
        return seat.ordinal() < SEATS ? List.copyOf(melds.get(seat.ordinal())) : List.of();
    }

    /** @return every tile {@code seat} has discarded this hand, in order; empty for seats past the fourth */
    public List<Integer> river(Player seat) {
        return seat.ordinal() < SEATS ? List.copyOf(rivers.get(seat.ordinal())) : List.of();
    }

    /** @return whether {@code seat} has declared riichi this hand; false for seats past the fourth */
    public boolean riichi(Player seat) {
        return seat.ordinal() < SEATS && riichi[seat.ordinal()];
    }

    /** @return {@code seat}'s points */
    public int points(Player seat) {
        return points[seat.ordinal()];
    }

    @Override
    public List<Info> info() {
        List<Info> figures = new ArrayList<>(SEATS);
        for (int s = 0; s < SEATS; s++) figures.add(new Info("points." + (s + 1), points[s]));
        return figures;
    }

    /**
     * What {@code seats} may see: the other seats' concealed tiles and drawn tile, the wall's order and the
     * seed are hidden, and so is a claim answered by another seat. The seat to move has the same legal
     * moves in its view.
     */
    @Override
    public MahjongState viewFor(Set<Player> seats) {
        MahjongState view = copy();
        view.seed = 0;
        Collections.fill(view.wall, -1);
        for (int s = 0; s < SEATS; s++) {
            if (!seats.contains(Player.of(s))) Collections.fill(view.hands.get(s), -1);
        }
        if (!seats.contains(toMove)) view.drawn = -1;
        // Claims are answered at once at a real table, so no seat learns another's before they resolve.
        if (claimSeat >= 0 && !seats.contains(Player.of(claimSeat))) {
            view.claim = null;
            view.claimSeat = -1;
        }
        return view;
    }

    // --- Moves ---------------------------------------------------------------------------------

    @Override
    public List<Move> legalMoves() {
        List<Move> cached = legalMoves;
        if (cached == null) {
            List<Move> moves = new ArrayList<>();
            int seat = toMove.ordinal();
            if (hands.get(seat).contains(-1)) {
                // A view that hides the mover's tiles cannot list its moves.
            } else if (phase == 0) {
                int[] c = counts(seat);
                if (drawn >= 0 && han(seat, c, true) > 0) moves.add(TSUMO);
                List<Integer> barred = lastTile < 0 ? List.of() : swapCalls(Lists.last(melds.get(seat)), lastTile);
                for (int t = 0; t < TYPES; t++) {
                    // A riichi hand is locked: it only lets the drawn tile go.
                    if (c[t] > 0 && (!riichi[seat] || t == drawn) && !barred.contains(t)) {
                        moves.add(Move.place(t, "discard"));
                    }
                }
                // Riichi needs four tiles left in the live wall, a draw for each seat, so the declarer draws again.
                if (!riichi[seat] && melds.get(seat).isEmpty() && points[seat] >= STAKE && wall.size() >= SEATS) {
                    for (int t = 0; t < TYPES; t++) {
                        if (c[t] == 0) continue;
                        c[t]--;
                        if (RiichiHand.isTenpai(c)) moves.add(Move.place(t, "riichi"));
                        c[t]++;
                    }
                }
            } else {
                if (phase == 1) moves.addAll(claims(seat));
                else if (RiichiHand.isTenpai(counts(seat))) moves.add(TENPAI);
                // Passing a claim or declaring noten is always open.
                moves.add(Move.PASS);
            }
            // A finished game offers no moves (its table is empty anyway).
            cached = status().isOver() ? List.of() : List.copyOf(moves);
            legalMoves = cached;
        }
        return cached;
    }

    /** The claims {@code seat} may make on the discard on offer, highest first; pass not included. */
    private List<Move> claims(int seat) {
        List<Move> out = new ArrayList<>();
        int[] c = counts(seat);
        // Furiten: a hand that one of its own discards would complete may not win by ron.
        boolean furiten = false;
        for (int t : rivers.get(seat)) {
            c[t]++;
            furiten |= RiichiHand.isComplete(c);
            c[t]--;
        }
        c[lastTile]++;
        if (!furiten && han(seat, c, false) > 0) out.add(RON);
        c[lastTile]--;
        // A riichi hand is locked, and the wall's last discard can only be won: no draw follows it.
        if (riichi[seat] || wall.isEmpty()) return out;
        if (c[lastTile] >= 2 && keepsDiscard(c, new RiichiHand.Meld(false, lastTile))) out.add(PON);
        if (seat == (discarder + 1) % SEATS && lastTile < HONOURS) {
            int suit = lastTile - lastTile % 9;
            for (int low = Math.max(suit, lastTile - 2); low <= Math.min(suit + 6, lastTile); low++) {
                boolean held = true;
                for (int t = low; t < low + 3; t++) held &= t == lastTile || c[t] > 0;
                if (held && keepsDiscard(c, new RiichiHand.Meld(true, low))) out.add(Move.place(low, "chi"));
            }
        }
        return out;
    }

    /** Whether the concealed tiles {@code c}, calling {@code meld} on the discard on offer, keep a tile to discard. */
    private boolean keepsDiscard(int[] c, RiichiHand.Meld meld) {
        int[] left = c.clone();
        left[lastTile]++;
        for (int t : meld.tiles()) left[t]--;
        for (int t : swapCalls(meld, lastTile)) left[t] = 0;
        return Arrays.stream(left).anyMatch(n -> n > 0);
    }

    /**
     * The discards barred right after calling {@code meld} on {@code tile}: the tile itself and, for a chi
     * taken at one end, the tile beyond the far end within the suit (claiming 3 onto 4-5 bars 6).
     */
    private static List<Integer> swapCalls(RiichiHand.Meld meld, int tile) {
        int low = meld.tile();
        if (meld.sequence() && tile == low && low % 9 < 6) return List.of(tile, low + 3);
        if (meld.sequence() && tile == low + 2 && low % 9 > 0) return List.of(tile, low - 1);
        return List.of(tile);
    }

    @Override
    public MahjongState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        MahjongState next = copy();
        int seat = toMove.ordinal();
        if (phase == 0 && move.equals(TSUMO)) {
            next.win(seat, -1, han(seat, counts(seat), true));
        } else if (phase == 0) {
            if ("riichi".equals(move.promotion())) {
                next.riichi[seat] = true;
                next.points[seat] -= STAKE;
                next.pot += STAKE;
            }
            next.discard(seat, move.to());
        } else if (phase == 1) {
            if (!move.isPass() && (claim == null
                    || CLAIM_RANK.indexOf(move.promotion()) > CLAIM_RANK.indexOf(claim.promotion()))) {
                next.claim = move;
                next.claimSeat = seat;
            }
            next.askFrom(seat);
        } else {
            if (move.equals(TENPAI)) next.tenpai |= 1 << seat;
            // The dealer answers first, so the seat before it answers last.
            if (seat == (dealer() + SEATS - 1) % SEATS) next.settleDraw();
            else next.toMove = Player.of((seat + 1) % SEATS);
        }
        return next;
    }

    // --- Building the next state (only on a fresh copy) ----------------------------------------

    /** Deals hand {@link #round} from the seed and keeps a new seed for the next deal. */
    private void deal() {
        Rng rng = new Rng(seed);
        List<Integer> tiles = new ArrayList<>(TYPES * 4);
        for (int i = 0; i < TYPES * 4; i++) tiles.add(i / 4);
        rng.shuffle(tiles);
        seed = rng.nextLong();
        for (int i = 0; i < SEATS; i++) {
            List<Integer> hand = hands.get((dealer() + i) % SEATS);
            hand.addAll(tiles.subList(i * HAND_SIZE, (i + 1) * HAND_SIZE));
            Collections.sort(hand);
        }
        int live = tiles.size() - DEAD_WALL;
        indicator = tiles.get(live);
        wall.addAll(tiles.subList(SEATS * HAND_SIZE, live));
        draw(dealer());
    }

    /** Gives {@code seat} the turn in {@code phase}, with nothing on offer. */
    private void turn(int seat, int phase) {
        toMove = Player.of(seat);
        this.phase = phase;
        lastTile = -1;
        discarder = -1;
        drawn = -1;
        claim = null;
        claimSeat = -1;
    }

    /** {@code seat} draws the wall's next tile, or the hand ends drawn when the wall is empty. */
    private void draw(int seat) {
        if (wall.isEmpty()) {
            turn(dealer(), 2);
            return;
        }
        turn(seat, 0);
        drawn = wall.remove(0);
        List<Integer> hand = hands.get(seat);
        int at = 0;     // the hand stays sorted
        while (at < hand.size() && hand.get(at) < drawn) at++;
        hand.add(at, drawn);
    }

    private void discard(int seat, int tile) {
        hands.get(seat).remove(Integer.valueOf(tile));
        rivers.get(seat).add(tile);
        turn(seat, 1);
        lastTile = tile;
        discarder = seat;
        askFrom(seat);
    }

    /** Moves the claim turn to the next seat after {@code seat} that has a claim, or resolves the claims. */
    private void askFrom(int seat) {
        for (int s = (seat + 1) % SEATS; s != discarder; s = (s + 1) % SEATS) {
            if (!claims(s).isEmpty()) {
                toMove = Player.of(s);
                return;
            }
        }
        resolve();
    }

    /** Carries out the winning claim, or passes the turn to the seat after the discarder. */
    private void resolve() {
        int seat = claimSeat;
        int tile = lastTile;
        if (claim == null) {
            draw((discarder + 1) % SEATS);
        } else if (claim.equals(RON)) {
            int[] c = counts(seat);
            c[tile]++;
            win(seat, discarder, han(seat, c, false));
        } else {
            boolean chi = "chi".equals(claim.promotion());
            RiichiHand.Meld meld = new RiichiHand.Meld(chi, chi ? claim.to() : tile);
            // The claimed tile stays in the discarder's river; the other two come from the hand.
            List<Integer> fromHand = new ArrayList<>(meld.tiles());
            fromHand.remove(Integer.valueOf(tile));
            for (int t : fromHand) hands.get(seat).remove(Integer.valueOf(t));
            melds.get(seat).add(meld);
            turn(seat, 0);
            lastTile = tile; // barred from the discard that follows
        }
    }

    /** Pays {@code han} to {@code winner}: from {@code payer} on ron, from the three others (-1) on tsumo. */
    private void win(int winner, int payer, int han) {
        int value = han * HAN_POINTS;
        if (payer >= 0) {
            points[payer] -= value;
            points[winner] += value;
        } else {
            // Each share is rounded up to 100, as mahjong payments are.
            int share = (value / 3 + 99) / 100 * 100;
            for (int s = 0; s < SEATS; s++) {
                if (s == winner) continue;
                points[s] -= share;
                points[winner] += share;
            }
        }
        points[winner] += pot;
        pot = 0;
        nextHand();
    }

    private void settleDraw() {
        int ready = Integer.bitCount(tenpai);
        // When every seat or none is tenpai, no points change hands.
        if (ready > 0 && ready < SEATS) {
            for (int s = 0; s < SEATS; s++) {
                points[s] += (tenpai >> s & 1) == 1 ? DRAW_PAYMENT / ready : -DRAW_PAYMENT / (SEATS - ready);
            }
        }
        nextHand();
    }

    /** Clears the table and deals the next hand; after the last hand the game is over. */
    private void nextHand() {
        round++;
        for (int s = 0; s < SEATS; s++) {
            hands.get(s).clear();
            melds.get(s).clear();
            rivers.get(s).clear();
            riichi[s] = false;
        }
        wall.clear();
        tenpai = 0;
        indicator = -1;
        turn(0, 0);
        // Riichi stakes left on the table after a drawn hand go to the next hand's winner.
        if (round < HANDS) deal();
    }

    // --- Hand values ---------------------------------------------------------------------------

    private int[] counts(int seat) {
        int[] c = new int[TYPES];
        for (int t : hands.get(seat)) c[t]++;
        return c;
    }

    private int seatWind(int seat) {
        return HONOURS + (seat - dealer() + SEATS) % SEATS;
    }

    /** Han of {@code seat} winning with the concealed tiles {@code c}: yaku plus dora, or 0 with no yaku. */
    private int han(int seat, int[] c, boolean tsumo) {
        List<RiichiHand.Meld> open = melds.get(seat);
        int yaku = RiichiHand.yaku(c, open, riichi[seat], tsumo, seatWind(seat), EAST);
        // Dora add han only to a hand that has a yaku.
        if (yaku == 0) return 0;
        int dora = RiichiHand.dora(indicator);
        int han = yaku + c[dora];
        for (RiichiHand.Meld m : open) han += Collections.frequency(m.tiles(), dora);
        return han;
    }

    @Override
    public GameStatus status() {
        if (round < HANDS) return GameStatus.IN_PROGRESS;
        int best = Arrays.stream(points).max().getAsInt();
        Set<Player> winners = EnumSet.noneOf(Player.class);
        for (int s = 0; s < SEATS; s++) if (points[s] == best) winners.add(Player.of(s));
        return GameStatus.winFor(winners);
    }

    // --- Encoding ------------------------------------------------------------------------------

    /**
     * Encodes as {@code "<mover> <phase> <round> <pot> <points> <seed> <lastTile> <discarder> <drawn>
     * <claim> <tenpai> <indicator> <seat1> <seat2> <seat3> <seat4> <wall>"}. Lists are comma-separated,
     * {@code -} when empty and {@code ?} for a hidden tile; a seat is {@code hand/melds/river/riichi}
     * with melds as {@code p<tile>} or {@code c<lowest>} and riichi as {@code R} or {@code -}; the claim
     * is {@code -} or the seat's code with {@code r}, {@code p} or {@code c<lowest>}.
     */
    @Override
    public String encode() {
        StringJoiner out = new StringJoiner(" ");
        out.add(String.valueOf(toMove.code())).add("" + phase).add("" + round).add("" + pot);
        out.add(Arrays.toString(points).replaceAll("[\\[\\] ]", ""));
        out.add("" + seed).add("" + lastTile).add("" + discarder).add("" + drawn);
        out.add(claim == null ? "-" : Player.of(claimSeat).code() + claim.promotion().substring(0, 1)
                + (claim.isSingle() ? "" + claim.to() : ""));
        out.add("" + tenpai).add("" + indicator);
        for (int s = 0; s < SEATS; s++) {
            out.add(list(hands.get(s)) + "/" + list(melds.get(s)) + "/" + list(rivers.get(s))
                    + "/" + (riichi[s] ? "R" : "-"));
        }
        return out.add(list(wall)).toString();
    }

    private static String list(List<?> items) {
        if (items.isEmpty()) return "-";
        StringJoiner out = new StringJoiner(",");
        for (Object item : items) {
            out.add(item instanceof RiichiHand.Meld m ? (m.sequence() ? "c" : "p") + m.tile()
                    : (Integer) item < 0 ? "?" : item.toString());
        }
        return out.toString();
    }

    /**
     * @return the position {@code encoded} describes (hands are sorted on reading)
     * @throws IllegalArgumentException for anything else
     */
    public static MahjongState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        try {
            if (f.length != 17) throw new IllegalArgumentException("Not a mahjong position: " + encoded);
            MahjongState s = new MahjongState();
            s.toMove = Player.fromCode(f[0].charAt(0));
            s.phase = Integer.parseInt(f[1]);
            s.round = Integer.parseInt(f[2]);
            s.pot = Integer.parseInt(f[3]);
            String[] points = f[4].split(",");
            for (int i = 0; i < SEATS; i++) s.points[i] = Integer.parseInt(points[i]);
            s.seed = Long.parseLong(f[5]);
            s.lastTile = Integer.parseInt(f[6]);
            s.discarder = Integer.parseInt(f[7]);
            s.drawn = Integer.parseInt(f[8]);
            if (!f[9].equals("-")) {
                s.claimSeat = Player.fromCode(f[9].charAt(0)).ordinal();
                s.claim = switch (f[9].charAt(1)) {
                    case 'r' -> RON;
                    case 'p' -> PON;
                    case 'c' -> Move.place(Integer.parseInt(f[9].substring(2)), "chi");
                    default -> throw new IllegalArgumentException("Not a claim: " + f[9]);
                };
            }
            s.tenpai = Integer.parseInt(f[10]);
            s.indicator = Integer.parseInt(f[11]);
            for (int seat = 0; seat < SEATS; seat++) {
                String[] part = f[12 + seat].split("/");
                tiles(part[0], s.hands.get(seat));
                Collections.sort(s.hands.get(seat));
                if (!part[1].equals("-")) {
                    for (String m : part[1].split(",")) {
                        s.melds.get(seat).add(new RiichiHand.Meld(m.charAt(0) == 'c', Integer.parseInt(m.substring(1))));
                    }
                }
                tiles(part[2], s.rivers.get(seat));
                s.riichi[seat] = part[3].equals("R");
            }
            tiles(f[16], s.wall);
            return s;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a mahjong position: " + encoded, e);
        }
    }

    private static void tiles(String text, List<Integer> into) {
        if (text.equals("-")) return;
        for (String t : text.split(",")) {
            int type = t.equals("?") ? -1 : Integer.parseInt(t);
            if (type < -1 || type >= TYPES) throw new IllegalArgumentException("Not a tile: " + t);
            into.add(type);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MahjongState that && encode().equals(that.encode());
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
