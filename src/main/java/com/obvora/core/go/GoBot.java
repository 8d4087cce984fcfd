/*
 * Picks a Go move by scoring every non-pass legal placement with a one-ply heuristic over a
 * snapshot of the board. choose shuffles the placements with the supplied Rng, then builds a
 * Board. The Board flood-fills stone groups to find their liberties and sizes, and flood-fills
 * empty regions to see which colour borders them. choose then ranks the placements by Board.score.
 * It passes early when at least one pass is recorded and this seat leads on area plus komi, and
 * also when no placement scores above PASS_SCORE. At EASY level it sometimes takes the second- or
 * third-ranked move instead of the best.
 */
package com.obvora.core.go;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/** Heuristic Go bot. */
public final class GoBot implements Bot {
  public static final GoBot BOT = new GoBot();
  /**
   * Out of 10: at EASY level, a roll of nextInt(10) below this value (4 in 10 turns) makes the bot
   * skip its best move.
   */
  private static final int EASY_SLIPS = 4;
  /**
   * A placement must score strictly above this value to count as worthwhile; Board.score pushes
   * plain fills of its own territory below it.
   */
  private static final int PASS_SCORE = 0;
  /**
   * These colour codes are relative to the seat being played, not fixed to black and white.
   */
  private static final int EMPTY = 0;
  private static final int MINE = 1;
  private static final int THEIRS = 2;

  private GoBot() {}

  @Override
  public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
    List<Move> legal = view.legalMoves();
    if (legal.isEmpty()) throw new IllegalStateException("No legal move for " + seat);
    if (legal.size() == 1) return legal.get(0);
    // Assumes the view is a GoState; the one-move shortcut above returns before this cast.
    GoState state = (GoState) view;
    // A pass is only returned here if it is actually among the legal moves.
    if (state.passes() > 0 && leads(state, seat) && legal.contains(Move.PASS)) return Move.PASS;
    Board board = new Board(state, seat);
    List<Move> moves = new ArrayList<>();
    for (Move move : legal) if (!move.isPass()) moves.add(move);
    // Fisher–Yates shuffle. Arrays.sort on objects is stable, so placements with equal scores keep
    // this random order and ties break randomly.
    for (int i = moves.size() - 1; i > 0; i--) {
      int j = rng.nextInt(i + 1);
      Move swap = moves.get(i);
      moves.set(i, moves.get(j));
      moves.set(j, swap);
    }
    int[] scores = new int[moves.size()];
    // Boxed indices so the array can be sorted with a comparator that reads scores.
    Integer[] order = new Integer[moves.size()];
    int worthwhile = 0;
    for (int i = 0; i < moves.size(); i++) {
      scores[i] = board.score(moves.get(i).to());
      order[i] = i;
      if (scores[i] > PASS_SCORE) worthwhile++;
    }
    // No placement beats passing: pass if that is legal, otherwise play the first shuffled
    // placement, which is a random one.
    if (worthwhile == 0) return legal.contains(Move.PASS) ? Move.PASS : moves.get(0);
    // Sorts indices by descending score.
    Arrays.sort(order, (a, b) -> Integer.compare(scores[b], scores[a]));
    int pick = 0;
    if (level == BotLevel.EASY && rng.nextInt(10) < EASY_SLIPS) {
      // Picks rank 1 or 2, capped at worthwhile-1 so a slip never lands on a move scoring at or
      // below PASS_SCORE. For example, worthwhile=2 and nextInt(2)=1 gives min(1,2)=1;
      // worthwhile=1 always keeps pick 0.
      pick = Math.min(worthwhile - 1, 1 + rng.nextInt(2));
    }
    return moves.get(order[pick]);
  }

  /**
   * Both areas are doubled so the half-point komi held as komiTimesTwo compares in integers.
   * Example: black area 40 and white area 37 with komiTimesTwo 13 gives 80 against 87, so white
   * leads. An exact tie counts as a lead for neither side.
   */
  private static boolean leads(GoState state, Player seat) {
    int black = 2 * state.area(Player.ONE);
    int white = 2 * state.area(Player.TWO) + state.komiTimesTwo();
    return seat == Player.ONE ? black > white : white > black;
  }

  /**
   * A read-only snapshot of the board from one seat's point of view, built once per choose call.
   */
  private static final class Board {
    private final int size;
    private final int points;
    private final int[] colour;
    /**
     * Group id for each stone point, or -1 for empty points; this id indexes both liberties and
     * stones.
     */
    private final int[] group;
    private final List<BitSet> liberties = new ArrayList<>();
    private final List<Integer> stones = new ArrayList<>();
    /**
     * For each empty point: MINE or THEIRS when its region touches only that colour, otherwise 0.
     */
    private final int[] territory;
    private final boolean opening;

    Board(GoState state, Player seat) {
      // The board is treated as square, with width used as both dimensions.
      size = state.rules().width();
      points = size * size;
      colour = new int[points];
      int placed = 0;
      for (int point = 0; point < points; point++) {
        Piece piece = state.pieceAt(point);
        colour[point] = piece == null ? EMPTY : piece.owner() == seat ? MINE : THEIRS;
        placed += piece == null ? 0 : 1;
      }
      // True while fewer than a sixth of the points are occupied, for example under 60 stones on a
      // 19x19 board (361/6 = 60).
      opening = placed < points / 6;
      group = new int[points];
      Arrays.fill(group, -1);
      // One stack serves both flood fills. Each point is marked before it is pushed, so it is
      // pushed at most once and points slots are always enough.
      int[] stack = new int[points];
      for (int start = 0; start < points; start++) {
        if (colour[start] == EMPTY || group[start] >= 0) continue;
        int id = liberties.size();
        BitSet libs = new BitSet(points);
        int count = 0;
        int top = 0;
        stack[top++] = start;
        group[start] = id;
        while (top > 0) {
          int point = stack[--top];
          count++;
          for (int next : neighbours(point)) {
            // Liberties go into a BitSet so a liberty shared by several stones of the group is
            // counted once.
            if (colour[next] == EMPTY) libs.set(next);
            else if (colour[next] == colour[start] && group[next] < 0) {
              group[next] = id;
              stack[top++] = next;
            }
          }
        }
        liberties.add(libs);
        stones.add(count);
      }
      territory = new int[points];
      int[] region = new int[points];
      Arrays.fill(region, -1);
      int[] member = new int[points];
      for (int start = 0; start < points; start++) {
        if (colour[start] != EMPTY || region[start] >= 0) continue;
        int top = 0;
        int members = 0;
        boolean touchesMine = false;
        boolean touchesTheirs = false;
        stack[top++] = start;
        // An empty region is labelled with the index of its first point; the label only marks the
        // point as visited.
        region[start] = start;
        while (top > 0) {
          int point = stack[--top];
          member[members++] = point;
          for (int next : neighbours(point)) {
            if (colour[next] == EMPTY) {
              if (region[next] < 0) {
                region[next] = start;
                stack[top++] = next;
              }
            } else if (colour[next] == MINE) touchesMine = true;
            else touchesTheirs = true;
          }
        }
        // A region bordered by both colours, or by none (an empty board), belongs to nobody.
        int owner = touchesMine == touchesTheirs ? 0 : touchesMine ? MINE : THEIRS;
        for (int i = 0; i < members; i++) territory[member[i]] = owner;
      }
    }

    /**
     * Orthogonal neighbours in row-major order (point = rank*size + file), trimmed at edges;
     * corner 0 yields {1, size}.
     */
    private int[] neighbours(int point) {
      int file = point % size;
      int rank = point / size;
      int[] out = new int[4];
      int n = 0;
      if (file > 0) out[n++] = point - 1;
      if (file < size - 1) out[n++] = point + 1;
      if (rank > 0) out[n++] = point - size;
      if (rank < size - 1) out[n++] = point + size;
      return n == 4 ? out : Arrays.copyOf(out, n);
    }

    /**
     * Heuristic value of placing this seat's stone on an empty point, built from the groups around
     * it and the point's position.
     */
    int score(int point) {
      int[] around = neighbours(point);
      BitSet merged = new BitSet(points);
      int ownStones = 0;
      int ownGroups = 0;
      int saved = 0;
      int captured = 0;
      int ataris = 0;
      int pressure = 0;
      boolean eye = true;
      // Group ids already handled, so a group that touches the point on several sides counts once.
      int[] seen = new int[4];
      int seenCount = 0;
      for (int next : around) {
        if (colour[next] == EMPTY) {
          merged.set(next);
          eye = false;
          continue;
        }
        int id = group[next];
        boolean repeat = false;
        for (int i = 0; i < seenCount; i++) repeat |= seen[i] == id;
        if (repeat) continue;
        seen[seenCount++] = id;
        BitSet libs = liberties.get(id);
        int libCount = libs.cardinality();
        if (colour[next] == MINE) {
          // The union of empty neighbours and adjacent own groups' liberties gives the liberties
          // of the group that the new stone would form.
          merged.or(libs);
          ownStones += stones.get(id);
          ownGroups++;
          if (libCount == 1) saved += stones.get(id);
        } else {
          eye = false;
          if (libCount == 1) captured += stones.get(id);
          else if (libCount == 2) ataris += stones.get(id);
          else if (libCount == 3) pressure += stones.get(id);
        }
      }
      // The new stone fills this point, so it cannot be one of its own liberties.
      merged.clear(point);
      // Any capture is credited with one extra liberty, standing in for the points freed by
      // removing the captured stones.
      int libs = merged.cardinality() + (captured > 0 ? 1 : 0);
      int score = 0;
      if (captured > 0) score += 100 + 40 * captured;
      // Self-atari or suicide, penalised more for larger merged groups: joining 3 own stones with
      // 1 liberty left gives -50-20*4 = -130.
      if (libs <= 1 && captured == 0) return -50 - 20 * (ownStones + 1);
      // Every neighbour is an own stone and nothing is rescued, so the move fills one of its own
      // eyes.
      if (eye && saved == 0) return -100;
      // Rescuing stones in atari is worth much more when the merged group ends with 3 or more
      // liberties: saving 2 stones then gives 80+60 = 140.
      if (saved > 0) score += libs >= 3 ? 80 + 30 * saved : 20 + 10 * saved;
      score += 25 * ataris + 6 * pressure + 2 * Math.min(libs, 4);
      // Small bonus for a placement that joins two or more own groups.
      if (ownGroups >= 2) score += 4;
      // Distance from the nearest edge; 0 is the edge line.
      int line = Math.min(Math.min(point % size, size - 1 - point % size),
          Math.min(point / size, size - 1 - point / size));
      if (opening) {
        score += switch (line) {
          case 0 -> -10;
          case 1 -> -3;
          case 2 -> 8;
          // The fourth line gets the full bonus only on boards of size 13 or larger.
          case 3 -> size >= 13 ? 8 : 4;
          default -> 2;
        };
        int file = Math.min(point % size, size - 1 - point % size);
        int rank = Math.min(point / size, size - 1 - point / size);
        // Extra bonus for the corner points two to three lines in from both edges.
        if (file >= 2 && file <= 3 && rank >= 2 && rank <= 3) score += 6;
      } else if (line == 0) score -= 2;
      // Filling own territory with no capture, rescue or atari scores at most -1, below
      // PASS_SCORE, so it is never worthwhile.
      if (territory[point] == MINE && captured == 0 && saved == 0 && ataris == 0) {
        return Math.min(score, PASS_SCORE) - 1;
      }
      // Every other move scores at least 1 and so counts as worthwhile, with a bonus of 3 for
      // playing inside the opponent's region.
      return Math.max(score, 1) + (territory[point] == THEIRS ? 3 : 0);
    }
  }
}
