package com.obvora.core.chess;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A chess position. Squares are {@code rank * 8 + file} from a1 = 0; ONE is White, at the bottom,
 * moving up. A move is {@link Move#of(int, int) from-to}; a promotion names the new type in
 * {@code promotion}; castling is the king's two-square move. Checkmate loses; stalemate and the
 * fifty-move rule draw. Immutable.
 */
public final class ChessState implements GameState {

    /** The piece types. */
    public static final String PAWN = "pawn";
    public static final String KNIGHT = "knight";
    public static final String BISHOP = "bishop";
    public static final String ROOK = "rook";
    public static final String QUEEN = "queen";
    public static final String KING = "king";

    /** Plies without a capture or pawn move after which the game is drawn: fifty moves each. */
    static final int FIFTY_MOVE_PLIES = 100;

    /** The types in the order of their letters in {@link #LETTERS}. */
    private static final String[] TYPES = {PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING};
    private static final String LETTERS = "pnbrqk";

    /** What a pawn may become, best first, so a search meets the queen first. */
    private static final String[] PROMOTIONS = {QUEEN, ROOK, BISHOP, KNIGHT};

    private static final int[][] KNIGHT_STEPS = {{1, 2}, {2, 1}, {2, -1}, {1, -2},
            {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] ROOK_LINES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_LINES = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
    private static final int[][] KING_STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1},
            {1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    /** Castling rights as bits, in the order of the FEN letters "KQkq". */
    private static final String CASTLING_LETTERS = "KQkq";

    /**
     * The rights a move keeps when it touches a square: moving the king off e1 or e8 loses both
     * of its rights, and anything leaving or landing on a rook's corner loses that rook's right
     * (so a captured rook takes its right with it).
     */
    private static final int[] KEEP = new int[64];

    static {
        Arrays.fill(KEEP, 0b1111);
        KEEP[4] = 0b1100;
        KEEP[7] = 0b1110;
        KEEP[0] = 0b1101;
        KEEP[60] = 0b0011;
        KEEP[63] = 0b1011;
        KEEP[56] = 0b0111;
    }

    /** FEN letters: upper case is White (ONE), lower case Black (TWO); '\0' is empty. */
    private final char[] board;
    private final Player toMove;
    private final int castling;
    /** The square a pawn passed over with its double step on the last ply, or -1. */
    private final int enPassant;
    private final int quietPlies;

    /**
     * Filled on first use; the position never changes, so they cannot go stale. {@code moves} are
     * the moves the rules allow, {@code legalMoves} those once the fifty-move draw is applied.
     */
    private List<Move> moves;
    private List<Move> legalMoves;
    private GameStatus status;

    private ChessState(char[] board, Player toMove, int castling, int enPassant, int quietPlies) {
        this.board = board;
        this.toMove = toMove;
        this.castling = castling;
        this.enPassant = enPassant;
        this.quietPlies = quietPlies;
    }

    /** The standard opening, White to move with every castling right. */
    public static ChessState initial() {
        return decode("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0");
    }

    // ----------------------------------------------------------------- geometry

    static int file(int square) {
        return square & 7;
    }

    static int rank(int square) {
        return square >> 3;
    }

    private static boolean onBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    private static Player ownerOf(char piece) {
        return Character.isUpperCase(piece) ? Player.ONE : Player.TWO;
    }

    /** The piece's lower-case letter, its type regardless of owner. */
    private static char kind(char piece) {
        return Character.toLowerCase(piece);
    }

    /** The letter of a piece of this kind (a letter of {@link #LETTERS}) and owner. */
    private static char letter(char kind, Player owner) {
        return owner == Player.ONE ? Character.toUpperCase(kind) : kind;
    }

    /** The rank step of a player's pawns: up for White, down for Black. */
    private static int forward(Player player) {
        return player == Player.ONE ? 1 : -1;
    }

    // ------------------------------------------------------------ GameState basics

    @Override
    public GameRules rules() {
        return ChessRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char piece = board[square];
        return piece == '\0' ? null : new Piece(TYPES[LETTERS.indexOf(kind(piece))], ownerOf(piece));
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            // The fifty-move draw ends the game even where moves remain, so then nothing is legal.
            legalMoves = status().isOver() ? List.of() : generate();
        }
        return legalMoves;
    }

    @Override
    public ChessState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        return play(move);
    }

    @Override
    public GameStatus status() {
        if (status == null) {
            // Mate is tested before the clock: a mate on the hundredth quiet ply still wins.
            if (generate().isEmpty()) {
                status = inCheck(toMove) ? GameStatus.winFor(toMove.other()) : GameStatus.DRAW;
            } else {
                status = quietPlies >= FIFTY_MOVE_PLIES ? GameStatus.DRAW : GameStatus.IN_PROGRESS;
            }
        }
        return status;
    }

    // ------------------------------------------------------------ move generation

    /** Every move of the side to move that does not leave its own king attacked. */
    private List<Move> generate() {
        if (moves != null) {
            return moves;
        }
        List<Move> out = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            char piece = board[from];
            if (piece == '\0' || ownerOf(piece) != toMove) {
                continue;
            }
            switch (kind(piece)) {
                case 'p' -> pawnMoves(from, out);
                case 'n' -> reach(from, KNIGHT_STEPS, false, out);
                case 'b' -> reach(from, BISHOP_LINES, true, out);
                case 'r' -> reach(from, ROOK_LINES, true, out);
                case 'q' -> {
                    reach(from, ROOK_LINES, true, out);
                    reach(from, BISHOP_LINES, true, out);
                }
                default -> {
                    reach(from, KING_STEPS, false, out);
                    castles(from, out);
                }
            }
        }
        // Pseudo-legal moves are tried out: any that leaves the mover's king attacked is dropped.
        out.removeIf(move -> play(move).inCheck(toMove));
        moves = List.copyOf(out);
        return moves;
    }

    /** Steps or slides along {@code lines}, up to a piece; an enemy piece may be taken. */
    private void reach(int from, int[][] lines, boolean slide, List<Move> out) {
        for (int[] line : lines) {
            int file = file(from) + line[0];
            int rank = rank(from) + line[1];
            while (onBoard(file, rank)) {
                int to = rank * 8 + file;
                if (board[to] != '\0') {
                    if (ownerOf(board[to]) != toMove) {
                        out.add(Move.of(from, to));
                    }
                    break;
                }
                out.add(Move.of(from, to));
                if (!slide) {
                    break;
                }
                file += line[0];
                rank += line[1];
            }
        }
    }

    private void pawnMoves(int from, List<Move> out) {
        int step = forward(toMove) * 8;
        int one = from + step;
        // A pawn never stands on its last rank, so one step ahead is always on the board.
        if (board[one] == '\0') {
            pawnTo(from, one, out);
            int home = toMove == Player.ONE ? 1 : 6;
            if (rank(from) == home && board[one + step] == '\0') {
                out.add(Move.of(from, one + step));
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            int file = file(from) + side;
            if (file < 0 || file > 7) {
                continue;
            }
            int to = one + side;
            if ((board[to] != '\0' && ownerOf(board[to]) != toMove) || to == enPassant) {
                pawnTo(from, to, out);
            }
        }
    }

    /** A pawn move, or its four promotions when it reaches the last rank. */
    private void pawnTo(int from, int to, List<Move> out) {
        if (rank(to) == 0 || rank(to) == 7) {
            for (String type : PROMOTIONS) {
                out.add(new Move(List.of(from, to), type));
            }
        } else {
            out.add(Move.of(from, to));
        }
    }

    /**
     * The king's two-square moves: the right is held (so king and rook have not moved), the
     * squares between them are empty, and the king is not in check, nor passes or lands on an
     * attacked square.
     */
    private void castles(int from, List<Move> out) {
        int base = toMove == Player.ONE ? 0 : 56;
        int shift = toMove == Player.ONE ? 0 : 2;
        if (from != base + 4) {
            return;
        }
        Player enemy = toMove.other();
        if ((castling & (1 << shift)) != 0 && board[base + 5] == '\0' && board[base + 6] == '\0'
                && !attacked(base + 4, enemy) && !attacked(base + 5, enemy) && !attacked(base + 6, enemy)) {
            out.add(Move.of(from, base + 6));
        }
        // On the long side b1 must be empty too, but may be attacked: the king never crosses it.
        if ((castling & (2 << shift)) != 0 && board[base + 3] == '\0' && board[base + 2] == '\0'
                && board[base + 1] == '\0'
                && !attacked(base + 4, enemy) && !attacked(base + 3, enemy) && !attacked(base + 2, enemy)) {
            out.add(Move.of(from, base + 2));
        }
    }

    private boolean inCheck(Player side) {
        char king = letter('k', side);
        for (int square = 0; square < 64; square++) {
            if (board[square] == king) {
                return attacked(square, side.other());
            }
        }
        return false;
    }

    /** Whether any piece of {@code by} attacks {@code square}. */
    private boolean attacked(int square, Player by) {
        int file = file(square);
        int rank = rank(square);
        // A pawn of `by` attacks from one rank behind the square, seen from its own direction.
        int pawnRank = rank - forward(by);
        for (int side = -1; side <= 1; side += 2) {
            if (onBoard(file + side, pawnRank) && board[pawnRank * 8 + file + side] == letter('p', by)) {
                return true;
            }
        }
        return hits(file, rank, KNIGHT_STEPS, false, by, "n")
                || hits(file, rank, KING_STEPS, false, by, "k")
                || hits(file, rank, ROOK_LINES, true, by, "rq")
                || hits(file, rank, BISHOP_LINES, true, by, "bq");
    }

    /** Whether the first piece met along a line from (file, rank) is one of {@code kinds} of {@code by}. */
    private boolean hits(int file, int rank, int[][] lines, boolean slide, Player by, String kinds) {
        for (int[] line : lines) {
            int f = file + line[0];
            int r = rank + line[1];
            while (onBoard(f, r)) {
                char piece = board[r * 8 + f];
                if (piece != '\0') {
                    if (ownerOf(piece) == by && kinds.indexOf(kind(piece)) >= 0) {
                        return true;
                    }
                    break;
                }
                if (!slide) {
                    break;
                }
                f += line[0];
                r += line[1];
            }
        }
        return false;
    }

    // ------------------------------------------------------------- transition

    /** The position after a pseudo-legal move, without checking it. */
    private ChessState play(Move move) {
        char[] next = board.clone();
        int from = move.from();
        int to = move.to();
        char piece = next[from];
        boolean pawn = kind(piece) == 'p';
        boolean capture = next[to] != '\0';
        // En passant: a pawn moving diagonally onto the empty passed-over square takes the pawn
        // that stepped past it, which stands beside the mover's start square.
        if (pawn && to == enPassant && file(from) != file(to)) {
            next[rank(from) * 8 + file(to)] = '\0';
            capture = true;
        }
        next[from] = '\0';
        next[to] = move.promotion() == null ? piece
                : letter(LETTERS.charAt(List.of(TYPES).indexOf(move.promotion())), toMove);
        // Castling: the rook jumps over the king to the square the king crossed.
        if (kind(piece) == 'k' && Math.abs(to - from) == 2) {
            int rookFrom = to > from ? from + 3 : from - 4;
            next[(from + to) / 2] = next[rookFrom];
            next[rookFrom] = '\0';
        }
        int passed = pawn && Math.abs(to - from) == 16 ? (from + to) / 2 : -1;
        return new ChessState(next, toMove.other(), castling & KEEP[from] & KEEP[to], passed,
                pawn || capture ? 0 : quietPlies + 1);
    }

    // ---------------------------------------------------------------- encoding

    /**
     * The position in Forsyth-Edwards notation without the move number: placement from the eighth
     * rank down, side ("w" or "b"), castling rights, en passant square and the quiet-ply clock.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(80);
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                char piece = board[rank * 8 + file];
                if (piece == '\0') {
                    empty++;
                    continue;
                }
                if (empty > 0) {
                    out.append(empty);
                    empty = 0;
                }
                out.append(piece);
            }
            if (empty > 0) {
                out.append(empty);
            }
            if (rank > 0) {
                out.append('/');
            }
        }
        out.append(toMove == Player.ONE ? " w " : " b ");
        for (int bit = 0; bit < 4; bit++) {
            if ((castling & (1 << bit)) != 0) {
                out.append(CASTLING_LETTERS.charAt(bit));
            }
        }
        if (castling == 0) {
            out.append('-');
        }
        out.append(' ');
        if (enPassant < 0) {
            out.append('-');
        } else {
            out.append((char) ('a' + file(enPassant))).append(rank(enPassant) + 1);
        }
        return out.append(' ').append(quietPlies).toString();
    }

    /** Reads {@link #encode()} back; throws {@link IllegalArgumentException} for anything else. */
    public static ChessState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        String[] ranks = fields[0].split("/", -1);
        if (fields.length != 5 || ranks.length != 8 || !fields[1].matches("[wb]")
                || !fields[2].matches("K?Q?k?q?|-") || !fields[3].matches("[a-h][36]|-")) {
            throw new IllegalArgumentException("Not a chess position: " + encoded);
        }
        char[] board = new char[64];
        for (int r = 0; r < 8; r++) {
            int file = 0;
            for (char c : ranks[7 - r].toCharArray()) {
                if (c >= '1' && c <= '8') {
                    file += c - '0';
                } else if (LETTERS.indexOf(kind(c)) >= 0 && file < 8) {
                    board[r * 8 + file++] = c;
                } else {
                    throw new IllegalArgumentException("Not a chess position: " + encoded);
                }
            }
            if (file != 8) {
                throw new IllegalArgumentException("Not a chess position: " + encoded);
            }
        }
        int castling = 0;
        for (char c : fields[2].toCharArray()) {
            castling |= c == '-' ? 0 : 1 << CASTLING_LETTERS.indexOf(c);
        }
        int passed = fields[3].equals("-") ? -1 : (fields[3].charAt(1) - '1') * 8 + fields[3].charAt(0) - 'a';
        // A non-numeric clock fails in parseInt with NumberFormatException, an IllegalArgumentException.
        return new ChessState(board, fields[1].equals("w") ? Player.ONE : Player.TWO, castling, passed,
                Integer.parseInt(fields[4]));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChessState that && encode().equals(that.encode());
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
