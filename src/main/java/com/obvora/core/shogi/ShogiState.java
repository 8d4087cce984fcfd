package com.obvora.core.shogi;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A shogi position: the 9x9 board, both hands of captured pieces and the side to move. Immutable.
 *
 * <p><b>Board.</b> Square = rank * 9 + file. ONE starts on ranks 0-2 and advances toward higher
 * ranks (its promotion zone is ranks 6-8); TWO starts on ranks 6-8 and advances toward lower ones.
 *
 * <p><b>Moves.</b> A board move is {@code Move.of(from, to)}, or carries the promoted piece's type
 * as its {@code promotion} when the piece promotes. A drop has the path {@code [-2 - k, to]}, k
 * indexing pawn, lance, knight, silver, gold, bishop, rook.
 *
 * <p><b>Rules, as played here.</b> Captured pieces go to the captor's hand unpromoted. A piece that
 * starts or ends its move in the zone may promote, and must where it could never move again. No
 * drop onto a square from which the piece could never move, no second unpromoted pawn on a file,
 * no pawn drop that mates. No move may leave the own king in check; a side with no legal move is
 * mated and loses.
 */
public final class ShogiState implements GameState {

    static final int SIZE = 9;
    private static final int SQUARES = SIZE * SIZE;

    // Moves as {df, dr} seen from ONE, whose forward is +rank; TWO's are the same with dr negated.
    private static final int[][] NONE = {};
    private static final int[][] FORWARD = {{0, 1}};
    private static final int[][] KNIGHT_JUMPS = {{-1, 2}, {1, 2}};
    private static final int[][] SILVER_STEPS = {{-1, 1}, {0, 1}, {1, 1}, {-1, -1}, {1, -1}};
    private static final int[][] GOLD_STEPS = {{-1, 1}, {0, 1}, {1, 1}, {-1, 0}, {1, 0}, {0, -1}};
    private static final int[][] ORTHOGONAL = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
    private static final int[][] DIAGONAL = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    private static final int[][] KING_STEPS = {{0, 1}, {0, -1}, {1, 0}, {-1, 0},
                                               {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    /**
     * The kinds of piece. The first seven are the kinds a hand holds, in the order of the drop
     * index, so a drop's from value is -2 - ordinal. The type string is the lower-case name.
     */
    private enum Kind {
        PAWN('P', FORWARD, NONE), LANCE('L', NONE, FORWARD), KNIGHT('N', KNIGHT_JUMPS, NONE),
        SILVER('S', SILVER_STEPS, NONE), GOLD('G', GOLD_STEPS, NONE),
        BISHOP('B', NONE, DIAGONAL), ROOK('R', NONE, ORTHOGONAL), KING('K', KING_STEPS, NONE),
        // Promoted kinds share their base kind's letter and are written with a leading '+'.
        TOKIN('P', GOLD_STEPS, NONE), PROMOTED_LANCE('L', GOLD_STEPS, NONE),
        PROMOTED_KNIGHT('N', GOLD_STEPS, NONE), PROMOTED_SILVER('S', GOLD_STEPS, NONE),
        HORSE('B', ORTHOGONAL, DIAGONAL), DRAGON('R', DIAGONAL, ORTHOGONAL);

        final String type = name().toLowerCase(Locale.ROOT);
        final char letter;
        /** Single steps (or the knight's jump). */
        final int[][] steps;
        /** Directions slid any distance until blocked. */
        final int[][] slides;

        Kind(char letter, int[][] steps, int[][] slides) {
            this.letter = letter;
            this.steps = steps;
            this.slides = slides;
        }

        /** The kind this one promotes to, or null for gold, king and promoted kinds. */
        Kind promoted() {
            return switch (this) {
                case PAWN -> TOKIN;
                case LANCE -> PROMOTED_LANCE;
                case KNIGHT -> PROMOTED_KNIGHT;
                case SILVER -> PROMOTED_SILVER;
                case BISHOP -> HORSE;
                case ROOK -> DRAGON;
                default -> null;
            };
        }

        /** The unpromoted kind, which is what a capture puts in hand. */
        Kind base() {
            return switch (this) {
                case TOKIN -> PAWN;
                case PROMOTED_LANCE -> LANCE;
                case PROMOTED_KNIGHT -> KNIGHT;
                case PROMOTED_SILVER -> SILVER;
                case HORSE -> BISHOP;
                case DRAGON -> ROOK;
                default -> this;
            };
        }

        String code() {
            return base() == this ? String.valueOf(letter) : "+" + letter;
        }
    }

    private static final Kind[] KINDS = Kind.values();
    /** Pawn to rook: the kinds a hand can hold. */
    private static final int HAND_KINDS = 7;
    /** ONE's back rank, file 0 to 8; TWO's is the same seen from the other side. */
    private static final Kind[] BACK_RANK = {Kind.LANCE, Kind.KNIGHT, Kind.SILVER, Kind.GOLD,
            Kind.KING, Kind.GOLD, Kind.SILVER, Kind.KNIGHT, Kind.LANCE};

    /** 81 squares: 0 empty, ordinal + 1 for a piece of ONE, -(ordinal + 1) for one of TWO. */
    private final int[] board;
    /** Pieces in hand: ONE's seven counts (pawn to rook), then TWO's. */
    private final int[] hands;
    private final Player toMove;

    /** Filled on first use; the position never changes, so it cannot go stale. */
    private List<Move> legalMoves;

    private ShogiState(int[] board, int[] hands, Player toMove) {
        this.board = board;
        this.hands = hands;
        this.toMove = toMove;
    }

    /** The standard opening, ONE to move. */
    public static ShogiState initial() {
        int[] board = new int[SQUARES];
        for (int file = 0; file < SIZE; file++) {
            board[file] = cell(BACK_RANK[file], Player.ONE);
            board[2 * SIZE + file] = cell(Kind.PAWN, Player.ONE);
        }
        // Bishop on the left and rook on the right as ONE sees the board.
        board[SIZE + 1] = cell(Kind.BISHOP, Player.ONE);
        board[SIZE + 7] = cell(Kind.ROOK, Player.ONE);
        // TWO's men stand point-symmetric to ONE's, so its rook faces ONE's bishop file.
        for (int square = 0; square < 3 * SIZE; square++) {
            board[SQUARES - 1 - square] = -board[square];
        }
        return new ShogiState(board, new int[2 * HAND_KINDS], Player.ONE);
    }

    // ------------------------------------------------------------------ pieces and squares

    private static int cell(Kind kind, Player owner) {
        int code = kind.ordinal() + 1;
        return owner == Player.ONE ? code : -code;
    }

    /** The owner of a non-empty cell. */
    private static Player ownerOf(int cell) {
        return cell > 0 ? Player.ONE : Player.TWO;
    }

    private Kind kindAt(int square) {
        int cell = board[square];
        return cell == 0 ? null : KINDS[Math.abs(cell) - 1];
    }

    private boolean owns(int square, Player owner) {
        return board[square] != 0 && ownerOf(board[square]) == owner;
    }

    /** The rank step forward: +1 for ONE, -1 for TWO. */
    private static int forward(Player owner) {
        return owner == Player.ONE ? 1 : -1;
    }

    /** How many ranks lie ahead of {@code square} for {@code owner}: 0 on the far rank. */
    private static int ranksAhead(int square, Player owner) {
        int rank = square / SIZE;
        return owner == Player.ONE ? SIZE - 1 - rank : rank;
    }

    /** The promotion zone: the three ranks farthest from the owner. */
    private static boolean inZone(int square, Player owner) {
        return ranksAhead(square, owner) <= 2;
    }

    /** Whether a piece of this kind on {@code square} could never move again. */
    private static boolean stranded(Kind kind, int square, Player owner) {
        int ahead = ranksAhead(square, owner);
        return (kind == Kind.PAWN || kind == Kind.LANCE) && ahead == 0
                || kind == Kind.KNIGHT && ahead < 2;
    }

    /** The offset of {@code owner}'s counts in {@link #hands}. */
    private static int hand(Player owner) {
        return owner.ordinal() * HAND_KINDS;
    }

    /** Whether the piece on {@code from} reaches {@code target}: a step, or a slide over empty squares. */
    private boolean attacks(int from, int target) {
        Kind kind = kindAt(from);
        int dir = forward(ownerOf(board[from]));
        int df = target % SIZE - from % SIZE;
        int dr = (target / SIZE - from / SIZE) * dir;
        for (int[] step : kind.steps) {
            if (step[0] == df && step[1] == dr) {
                return true;
            }
        }
        int distance = Math.max(Math.abs(df), Math.abs(dr));
        for (int[] slide : kind.slides) {
            // The target must lie exactly along the slide; then every square short of it must be
            // empty. Lying on a line, the walk cannot wrap round an edge.
            if (distance > 0 && df == slide[0] * distance && dr == slide[1] * distance) {
                int delta = slide[1] * dir * SIZE + slide[0];
                for (int square = from + delta; square != target; square += delta) {
                    if (board[square] != 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Whether {@code owner}'s king stands where the other side attacks it; false without a king. */
    private boolean kingAttacked(Player owner) {
        int king = -1;
        for (int square = 0; square < SQUARES; square++) {
            if (board[square] == cell(Kind.KING, owner)) {
                king = square;
            }
        }
        if (king < 0) {
            return false;
        }
        for (int square = 0; square < SQUARES; square++) {
            if (owns(square, owner.other()) && attacks(square, king)) {
                return true;
            }
        }
        return false;
    }

    private boolean pawnOnFile(int file, Player owner) {
        for (int rank = 0; rank < SIZE; rank++) {
            if (board[rank * SIZE + file] == cell(Kind.PAWN, owner)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ GameState

    @Override
    public GameRules rules() {
        return ShogiRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        Kind kind = kindAt(square);
        return kind == null ? null : new Piece(kind.type, ownerOf(board[square]));
    }

    /** How many pieces of {@code type} {@code owner} holds in hand; 0 for kinds a hand never holds. */
    public int handCount(Player owner, String type) {
        for (int k = 0; k < HAND_KINDS; k++) {
            if (KINDS[k].type.equals(type)) {
                return hands[hand(owner) + k];
            }
        }
        return 0;
    }

    /** Whether the side to move is in check. */
    public boolean inCheck() {
        return kingAttacked(toMove);
    }

    /** Whether {@code move} is a drop from hand (its path starts below -1). */
    public static boolean isDrop(Move move) {
        return move.path().size() == 2 && move.from() < -1;
    }

    /** The type of piece a drop puts down, for example "pawn" for from value -2. */
    public static String dropType(Move move) {
        return KINDS[-2 - move.from()].type;
    }

    @Override
    public List<Move> legalMoves() {
        List<Move> known = legalMoves;
        if (known == null) {
            known = List.copyOf(moves(true));
            legalMoves = known;
        }
        return known;
    }

    /**
     * The moves that do not leave the own king in check. With {@code dropMateRule} a pawn drop that
     * mates is left out too; the test of that mate goes without the rule, since a pawn's check can
     * neither be blocked nor answered by a drop.
     */
    private List<Move> moves(boolean dropMateRule) {
        List<Move> out = new ArrayList<>();
        for (Move move : candidates()) {
            ShogiState next = play(move);
            if (next.kingAttacked(toMove)) {
                continue;
            }
            if (dropMateRule && move.from() == -2 && next.inCheck() && next.moves(false).isEmpty()) {
                continue;
            }
            out.add(move);
        }
        return out;
    }

    /** Every board move and drop by the piece rules, before the test of the own king. */
    private List<Move> candidates() {
        List<Move> out = new ArrayList<>();
        for (int from = 0; from < SQUARES; from++) {
            if (!owns(from, toMove)) {
                continue;
            }
            Kind kind = kindAt(from);
            for (int to = 0; to < SQUARES; to++) {
                if (owns(to, toMove) || !attacks(from, to)) {
                    continue;
                }
                if (kind.promoted() != null && (inZone(from, toMove) || inZone(to, toMove))) {
                    out.add(new Move(List.of(from, to), kind.promoted().type));
                }
                // A piece that could never move from its landing square must promote.
                if (!stranded(kind, to, toMove)) {
                    out.add(Move.of(from, to));
                }
            }
        }
        for (int k = 0; k < HAND_KINDS; k++) {
            if (hands[hand(toMove) + k] == 0) {
                continue;
            }
            Kind kind = KINDS[k];
            for (int to = 0; to < SQUARES; to++) {
                if (board[to] == 0 && !stranded(kind, to, toMove)
                        && !(kind == Kind.PAWN && pawnOnFile(to % SIZE, toMove))) {
                    out.add(new Move(List.of(-2 - k, to), null));
                }
            }
        }
        return out;
    }

    @Override
    public ShogiState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        return play(move);
    }

    /** The position after a move by the piece rules, not checked for legality. */
    private ShogiState play(Move move) {
        int[] nextBoard = board.clone();
        int[] nextHands = hands.clone();
        int own = hand(toMove);
        if (isDrop(move)) {
            Kind kind = KINDS[-2 - move.from()];
            nextHands[own + kind.ordinal()]--;
            nextBoard[move.to()] = cell(kind, toMove);
        } else {
            Kind captured = kindAt(move.to());
            if (captured != null) {
                nextHands[own + captured.base().ordinal()]++;
            }
            Kind kind = kindAt(move.from());
            nextBoard[move.to()] = cell(move.promotion() == null ? kind : kind.promoted(), toMove);
            nextBoard[move.from()] = 0;
        }
        return new ShogiState(nextBoard, nextHands, toMove.other());
    }

    @Override
    public GameStatus status() {
        // No legal move means mate (or no move at all), which loses.
        return legalMoves().isEmpty() ? GameStatus.winFor(toMove.other()) : GameStatus.IN_PROGRESS;
    }

    // ------------------------------------------------------------------ encoding

    /**
     * Encodes as {@code "<ranks> <hands> <mover>"}: ranks 0 to 8 separated by '/', each square '.' or
     * a letter (K R B G S N L P, '+' before a promoted one), upper case for ONE and lower case for
     * TWO; the hands as such letters, ONE's then TWO's, or '-' when both are empty.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(110);
        for (int square = 0; square < SQUARES; square++) {
            if (square > 0 && square % SIZE == 0) {
                out.append('/');
            }
            Kind kind = kindAt(square);
            out.append(kind == null ? "." : cased(kind.code(), ownerOf(board[square])));
        }
        out.append(' ');
        int length = out.length();
        for (Player owner : new Player[] {Player.ONE, Player.TWO}) {
            for (int k = 0; k < HAND_KINDS; k++) {
                out.append(cased(KINDS[k].code(), owner).repeat(hands[hand(owner) + k]));
            }
        }
        if (out.length() == length) {
            out.append('-');
        }
        return out.append(' ').append(toMove.code()).toString();
    }

    private static String cased(String code, Player owner) {
        return owner == Player.ONE ? code : code.toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a position written by {@link #encode()}.
     *
     * @throws IllegalArgumentException for anything else
     */
    public static ShogiState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        String[] ranks = fields[0].split("/", -1);
        if (fields.length != 3 || ranks.length != SIZE || fields[2].length() != 1) {
            throw new IllegalArgumentException("Not a shogi position: " + encoded);
        }
        Player toMove = Player.fromCode(fields[2].charAt(0));
        if (toMove != Player.ONE && toMove != Player.TWO) {
            throw new IllegalArgumentException("Shogi is a game for two: " + encoded);
        }
        int[] board = new int[SQUARES];
        for (int rank = 0; rank < SIZE; rank++) {
            String text = ranks[rank];
            int file = 0;
            for (int i = 0; i < text.length(); i++, file++) {
                if (file == SIZE) {
                    throw new IllegalArgumentException("A rank has nine squares: " + text);
                }
                char c = text.charAt(i);
                if (c == '.') {
                    continue;
                }
                boolean promoted = c == '+' && i + 1 < text.length();
                if (promoted) {
                    c = text.charAt(++i);
                }
                board[rank * SIZE + file] = cell(kindOf(c, promoted), ownerOfLetter(c));
            }
            if (file != SIZE) {
                throw new IllegalArgumentException("A rank has nine squares: " + text);
            }
        }
        int[] hands = new int[2 * HAND_KINDS];
        if (!fields[1].equals("-")) {
            for (char c : fields[1].toCharArray()) {
                Kind kind = kindOf(c, false);
                if (kind.ordinal() >= HAND_KINDS) {
                    throw new IllegalArgumentException("A hand cannot hold " + c);
                }
                hands[hand(ownerOfLetter(c)) + kind.ordinal()]++;
            }
        }
        return new ShogiState(board, hands, toMove);
    }

    private static Player ownerOfLetter(char c) {
        return Character.isUpperCase(c) ? Player.ONE : Player.TWO;
    }

    private static Kind kindOf(char c, boolean promoted) {
        char letter = Character.toUpperCase(c);
        for (Kind kind : KINDS) {
            if (kind.letter == letter && (kind.base() != kind) == promoted) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Not a shogi piece: " + (promoted ? "+" : "") + c);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ShogiState that && encode().equals(that.encode());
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
