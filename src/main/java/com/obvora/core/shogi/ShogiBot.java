/*
 * Gives the generic search bot its shogi knowledge: a static score, a pruned and ordered candidate
 * list, and the capture moves that quiescence extends. evaluate reads the 81 board squares and
 * both hands, counts material from Player.ONE's view plus both kings' safety, then flips the sign
 * for Player.TWO. candidates and noisy both rank moves with order, so captures of valuable pieces
 * by cheap ones come first. Outside check, candidates keeps every board move but trims drops per
 * hand kind to those that bear on the enemy king or sit near either king.
 */
package com.obvora.core.shogi;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Evaluation for the shogi search bot: material with a small advancement
 * bonus for pawns, pieces in hand, and king safety. Quiescence looks at
 * captures only, and in check every legal move is a candidate.
 */
public final class ShogiBot implements SearchBot.Evaluation {

    static final ShogiBot EVALUATION = new ShogiBot();
    public static final SearchBot BOT = new SearchBot(EVALUATION);

    /**
     * Order matters: candidates buckets a drop at index -2 - from, so a drop whose from is -2
     * belongs to "pawn" and one whose from is -8 to "rook"; drops are expected to use from values
     * in that range.
     */
    private static final String[] HAND_TYPES = {"pawn", "lance", "knight",
                                                "silver", "gold", "bishop", "rook"};

    /**
     * Per kind of piece in hand, how many further drops are kept nearest the
     * enemy king and nearest the own king.
     */
    private static final int ATTACKING_DROPS = 3;
    private static final int DEFENDING_DROPS = 2;

    private ShogiBot() {
    }

    /**
     * Material in centipawn-like units; any name not listed, the king included, is worth 0, so
     * kings never add to material.
     */
    static int value(String type) {
        return switch (type) {
            case "pawn" -> 100;
            case "lance" -> 300;
            case "knight" -> 350;
            case "silver" -> 500;
            case "gold", "tokin", "promoted_silver" -> 550;
            case "bishop" -> 800;
            case "rook" -> 1000;
            case "horse" -> 1100;
            case "dragon" -> 1300;
            case "promoted_lance", "promoted_knight" -> 520;
            default -> 0;
        };
    }

    /** True for pieces that count as guards next to their king. */
    private static boolean guard(String type) {
        // Pawns, lances, knights and the long-range pieces and their promotions are not counted as
        // guards.
        return switch (type) {
            case "gold", "tokin", "silver", "promoted_silver",
                 "promoted_lance", "promoted_knight" -> true;
            default -> false;
        };
    }

    @Override
    public int evaluate(GameState state, Player side) {
        ShogiState shogi = (ShogiState) state;
        Piece[] board = new Piece[81];
        int oneKing = -1;
        int twoKing = -1;
        int score = 0;
        for (int square = 0; square < 81; square++) {
            Piece piece = shogi.pieceAt(square);
            board[square] = piece;
            if (piece == null) {
                continue;
            }
            if ("king".equals(piece.type())) {
                if (piece.owner() == Player.ONE) {
                    oneKing = square;
                } else {
                    twoKing = square;
                }
                continue;
            }
            int worth = value(piece.type());
            if ("pawn".equals(piece.type())) {
                // small bonus for each rank a pawn has advanced
                int rank = square / 9;
                // Player.ONE advances toward higher ranks and Player.TWO toward lower, so a
                // Player.ONE pawn on rank 5 is worth 100 + 15 = 115, and a Player.TWO pawn there
                // 100 + 9 = 109.
                worth += 3 * (piece.owner() == Player.ONE ? rank : 8 - rank);
            }
            score += piece.owner() == Player.ONE ? worth : -worth;
        }
        // a piece in hand counts 15% more than the same piece on the board
        for (String type : HAND_TYPES) {
            // Integer division rounds down: a pawn in hand is 115, a rook 1150. Promoted kinds
            // never appear here because only the base kinds are listed.
            int worth = value(type) * 115 / 100;
            score += worth * (shogi.handCount(Player.ONE, type)
                              - shogi.handCount(Player.TWO, type));
        }
        // A side whose king is missing (index still -1) gets a safety term of 0.
        score += safety(board, oneKing, Player.ONE)
               - safety(board, twoKing, Player.TWO);
        return side == Player.ONE ? score : -score;
    }

    /** Friendly guards beside the king, capped; enemy men bearing down. */
    private static int safety(Piece[] board, int king, Player owner) {
        if (king < 0) {
            return 0;
        }
        int file = king % 9;
        int rank = king / 9;
        int guards = 0;
        int attackers = 0;
        // Scans the 5x5 box around the king, skipping the king's square and squares off the board.
        for (int df = -2; df <= 2; df++) {
            for (int dr = -2; dr <= 2; dr++) {
                int f = file + df;
                int r = rank + dr;
                if ((df == 0 && dr == 0) || f < 0 || f >= 9 || r < 0 || r >= 9) {
                    continue;
                }
                Piece piece = board[r * 9 + f];
                if (piece == null) {
                    continue;
                }
                if (piece.owner() == owner) {
                    if (Math.abs(df) <= 1 && Math.abs(dr) <= 1 && guard(piece.type())) {
                        guards++;
                    }
                } else {
                    // Enemy pieces of any kind count: 2 when touching the king, 1 in the outer
                    // ring.
                    attackers += Math.abs(df) <= 1 && Math.abs(dr) <= 1 ? 2 : 1;
                }
            }
        }
        // Example: two adjacent golds, one enemy silver adjacent and an enemy knight two files
        // away give 25 * 2 - 15 * (2 + 1) = 5. Guards beyond three add nothing.
        return 25 * Math.min(guards, 3) - 15 * attackers;
    }

    @Override
    public List<Move> candidates(GameState state) {
        List<Move> moves = new ArrayList<>(state.legalMoves());
        // Descending by order; ties keep the order legalMoves gave them.
        moves.sort(Comparator.comparingInt(move -> -order(state, move)));
        ShogiState shogi = (ShogiState) state;
        // While in check every reply is returned, with no drop pruning.
        if (shogi.inCheck()) {
            return moves;
        }
        Player mover = shogi.toMove();
        int theirKing = -1;
        int ownKing = -1;
        for (int square = 0; square < 81; square++) {
            Piece piece = shogi.pieceAt(square);
            if (piece != null && "king".equals(piece.type())) {
                if (piece.owner() == mover) {
                    ownKing = square;
                } else {
                    theirKing = square;
                }
            }
        }
        List<Move> kept = new ArrayList<>();
        List<List<Move>> byKind = new ArrayList<>();
        for (int i = 0; i < HAND_TYPES.length; i++) {
            byKind.add(new ArrayList<>());
        }
        for (Move move : moves) {
            if (ShogiState.isDrop(move)) {
                byKind.get(-2 - move.from()).add(move);
            } else {
                kept.add(move);
            }
        }
        List<Move> drops = new ArrayList<>();
        for (List<Move> kind : byKind) {
            if (kind.isEmpty()) {
                continue;
            }
            String type = ShogiState.dropType(kind.get(0));
            List<Move> rest = new ArrayList<>();
            for (Move move : kind) {
                // A drop that neither covers the enemy king's area nor stands next to the own king
                // can still survive through the nearest lists below.
                if ((theirKing >= 0
                        && coversKing(shogi, type, mover, move.to(), theirKing))
                        || (ownKing >= 0
                            && distance(move.to(), ownKing) == 1)) {
                    // drops bearing on the enemy king's square or its
                    // neighbours, and drops beside the own king, are always kept
                    drops.add(move);
                } else {
                    rest.add(move);
                }
            }
            // The attacking picks come from rest, so they can never repeat a drop already kept
            // above; only the defending picks need the contains check.
            drops.addAll(nearest(rest, theirKing, ATTACKING_DROPS, mover));
            for (Move move : nearest(rest, ownKing, DEFENDING_DROPS, mover)) {
                if (!drops.contains(move)) {
                    drops.add(move);
                }
            }
        }
        List<Move> out = new ArrayList<>(kept.size() + drops.size());
        // board moves with a full path first, then the kept drops, then the
        // remaining moves
        for (Move move : kept) {
            if (move.path().size() >= 2) {
                out.add(move);
            }
        }
        out.addAll(drops);
        for (Move move : kept) {
            if (move.path().size() < 2) {
                out.add(move);
            }
        }
        return out;
    }

    /**
     * The {@code count} drops nearest {@code square}, ties going to the drop
     * further forward for the mover; all drops when there are no more than
     * {@code count}, none when there is no square.
     */
    private static List<Move> nearest(List<Move> drops, int square, int count,
                                      Player mover) {
        // No king square yields no picks; with no more drops than count, all are returned in their
        // existing order.
        if (square < 0 || drops.size() <= count) {
            return square < 0 ? List.of() : drops;
        }
        // Player.ONE moves toward higher ranks, so with ahead = -1 a drop on a higher rank sorts
        // first among drops at equal distance. Example: king on rank 4, drops on ranks 5 and 3 at
        // distance 1 give keys -1 and 1 for Player.ONE, so rank 5 wins.
        int ahead = mover == Player.ONE ? -1 : 1;
        List<Move> sorted = new ArrayList<>(drops);
        sorted.sort(Comparator
                .<Move>comparingInt(move -> distance(move.to(), square))
                .thenComparingInt(move -> ahead * (move.to() / 9 - square / 9)));
        return sorted.subList(0, count);
    }

    /**
     * Would a piece of this kind standing on {@code from} attack the king's
     * square or one next to it?
     */
    private static boolean coversKing(ShogiState state, String type, Player mover,
                                      int from, int king) {
        // The king's own square is included, so a drop giving check counts as well as one covering
        // an escape square.
        int file = king % 9;
        int rank = king / 9;
        for (int df = -1; df <= 1; df++) {
            for (int dr = -1; dr <= 1; dr++) {
                int f = file + df;
                int r = rank + dr;
                if (f >= 0 && f < 9 && r >= 0 && r < 9
                        && attacks(state, type, mover, from, r * 9 + f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether an unpromoted piece of this type on {@code from} attacks {@code target}. */
    static boolean attacks(ShogiState state, String type, Player mover,
                           int from, int target) {
        int df = target % 9 - from % 9;
        int dr = target / 9 - from / 9;
        // dir is +1 for Player.ONE and -1 for Player.TWO, matching the forward direction used for
        // pawns in evaluate.
        int dir = mover == Player.ONE ? 1 : -1;
        return switch (type) {
            case "pawn" -> df == 0 && dr == dir;
            // Sliding pieces need every square strictly between from and target empty; the target
            // itself may be occupied.
            case "lance" -> df == 0 && dr * dir > 0 && clear(state, from, target);
            case "knight" -> Math.abs(df) == 1 && dr == 2 * dir;
            case "silver" -> (Math.abs(df) == 1 && Math.abs(dr) == 1)
                             || (df == 0 && dr == dir);
            case "gold" -> (Math.abs(df) <= 1 && dr == dir)
                           || (Math.abs(df) == 1 && dr == 0)
                           || (df == 0 && dr == -dir);
            case "bishop" -> Math.abs(df) == Math.abs(dr) && df != 0
                             && clear(state, from, target);
            case "rook" -> (df == 0) != (dr == 0) && clear(state, from, target);
            default -> false;
        };
    }

    /**
     * Steps one square at a time toward to by the sign of the file and rank differences; callers
     * only reach it once from and to share a file, a rank or a diagonal.
     */
    private static boolean clear(ShogiState state, int from, int to) {
        int sf = Integer.compare(to % 9, from % 9);
        int sr = Integer.compare(to / 9, from / 9);
        for (int square = from + sr * 9 + sf; square != to; square += sr * 9 + sf) {
            if (state.pieceAt(square) != null) {
                return false;
            }
        }
        return true;
    }

    private static int distance(int a, int b) {
        // Number of king steps between two squares: squares 0 and 20 differ by 2 files and 2
        // ranks, giving 2.
        return Math.max(Math.abs(a % 9 - b % 9), Math.abs(a / 9 - b / 9));
    }

    @Override
    public List<Move> noisy(GameState state) {
        List<Move> noisy = new ArrayList<>();
        for (Move move : state.legalMoves()) {
            // Only captures score above 1000; a promotion without a capture reaches only 500 and
            // is not noisy.
            if (order(state, move) > 1000) {
                noisy.add(move);
            }
        }
        noisy.sort(Comparator.comparingInt(move -> -order(state, move)));
        return noisy;
    }

    private static int order(GameState state, Move move) {
        if (move.path().size() < 2) {
            return -2;
        }
        if (ShogiState.isDrop(move)) {
            return -1;
        }
        Piece victim = state.pieceAt(move.to());
        int score = 0;
        if (victim != null) {
            Piece mover = state.pieceAt(move.from());
            // Most valuable victim first, cheaper capturer breaking ties: a pawn taking a rook
            // scores 1001 + 10000 - 10 = 10991, a rook taking a pawn 1001 + 1000 - 100 = 1901.
            score = 1001 + 10 * value(victim.type())
                    - (mover == null ? 0 : value(mover.type()) / 10);
        }
        if (move.promotion() != null) {
            score += 500;
        }
        return score;
    }
}
