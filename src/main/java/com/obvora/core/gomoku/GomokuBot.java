/*
 * Provides board evaluation and move ordering for a generic SearchBot on a fixed 15x15 board.
 * evaluate sums every five-cell window in four directions: a window holding only one side's stones
 * is worth OPEN_ROW of its stone count, and a mixed window is worth nothing. The side to move has
 * its own total scaled by 5/4. candidates restricts the search to empty cells next to a stone,
 * ranked by urgency, and keeps the top twelve.
 */
package com.obvora.core.gomoku;

import com.obvora.core.bot.SearchBot;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Five-in-a-row evaluator for the search bot. */
public final class GomokuBot implements SearchBot.Evaluation {
  public static final SearchBot BOT = new SearchBot(new GomokuBot());
  private static final int SIZE = 15;
  private static final int CELLS = SIZE * SIZE;
  /**
   * Each line orientation appears once, so each window is visited from a single start cell.
   */
  private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
  /**
   * Value of a window by its stone count 0–4; evaluate caps five stones at the 4 entry.
   */
  private static final int[] OPEN_ROW = {0, 1, 12, 150, 2_500};
  private static final int WIDEST = 12;

  private GomokuBot() {}

  @Override
  public int evaluate(GameState state, Player side) {
    int[] cells = cells(state, side);
    int mine = 0;
    int theirs = 0;
    for (int square = 0; square < CELLS; square++) {
      for (int[] dir : DIRECTIONS) {
        // Positive values are this side's windows and negative values the opponent's; the sign
        // splits them into two totals.
        int value = row(cells, square % SIZE, square / SIZE, dir[0], dir[1]);
        if (value > 0) mine += value;
        else theirs -= value;
      }
    }
    // The side to move weighs its own rows by 5/4; otherwise the opponent's rows get that weight.
    return state.toMove() == side ? mine * 5 / 4 - theirs : mine - theirs * 5 / 4;
  }

  private static int[] cells(GameState state, Player side) {
    int[] cells = new int[CELLS];
    for (int square = 0; square < CELLS; square++) {
      Piece piece = state.pieceAt(square);
      cells[square] = piece == null ? 0 : piece.owner() == side ? 1 : -1;
    }
    return cells;
  }

  private static int row(int[] cells, int x, int y, int dx, int dy) {
    int counts = counts(cells, x, y, dx, dy);
    if (counts < 0) return 0;
    // Unpacks counts: the opponent's count sits in the low 3 bits, which is enough for at most
    // five stones.
    int mine = counts >> 3;
    int theirs = counts & 7;
    if (mine > 0 && theirs > 0) return 0;
    // An empty window yields -OPEN_ROW[0], which is 0.
    return mine > 0 ? OPEN_ROW[Math.min(mine, 4)] : -OPEN_ROW[Math.min(theirs, 4)];
  }

  // Stones owned by each side in the five cells starting at (x,y) along
  // (dx,dy), packed as mine*8+theirs; -1 when any cell leaves the board.
  private static int counts(int[] cells, int x, int y, int dx, int dy) {
    // A window is straight, so checking its first and last cells is enough to keep all five on the
    // board.
    int endX = x + 4 * dx;
    int endY = y + 4 * dy;
    if (x < 0 || x >= SIZE || y < 0 || y >= SIZE
        || endX < 0 || endX >= SIZE || endY < 0 || endY >= SIZE) return -1;
    int mine = 0;
    int theirs = 0;
    for (int i = 0; i < 5; i++) {
      int cell = cells[(y + i * dy) * SIZE + x + i * dx];
      if (cell > 0) mine++;
      else if (cell < 0) theirs++;
    }
    // For example, 3 own stones and 1 opposing stone pack to 25.
    return mine * 8 + theirs;
  }

  @Override
  public List<Move> candidates(GameState state) {
    Player mover = state.toMove();
    int[] cells = cells(state, mover);
    List<Integer> points = new ArrayList<>();
    for (int square = 0; square < CELLS; square++) {
      if (cells[square] == 0 && nextToStone(cells, square)) points.add(square);
    }
    if (points.isEmpty()) {
      // An empty board opens at the centre cell 112, which is (7, 7).
      int centre = CELLS / 2;
      return cells[centre] == 0 ? List.of(Move.place(centre)) : state.legalMoves();
    }
    int[] urgency = new int[CELLS];
    for (int square : points) urgency[square] = urgency(cells, square);
    Integer[] order = points.toArray(new Integer[0]);
    Arrays.sort(order, (a, b) -> Integer.compare(urgency[b], urgency[a]));
    // At most twelve candidates are kept, in urgency order.
    List<Move> moves = new ArrayList<>(Math.min(order.length, 12));
    for (int i = 0; i < order.length && i < 12; i++) moves.add(Move.place(order[i]));
    return moves;
  }

  private static boolean nextToStone(int[] cells, int square) {
    int x = square % SIZE;
    int y = square / SIZE;
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        int nx = x + dx;
        int ny = y + dy;
        if ((dx != 0 || dy != 0) && nx >= 0 && nx < SIZE && ny >= 0 && ny < SIZE
            && cells[ny * SIZE + nx] != 0) return true;
      }
    }
    return false;
  }

  /**
   * Scores an empty cell over all five windows that contain it in each direction. A window free of
   * opposing stones adds the next OPEN_ROW step times 11/10, or 10,000,000 when it already holds
   * four own stones. A window free of own stones adds the next step, or 1,000,000 for blocking
   * four. Example: 3 own stones give OPEN_ROW[4]*11/10 = 2750, and a fully empty window adds 1 + 1
   * = 2.
   */
  private static int urgency(int[] cells, int square) {
    int x = square % SIZE;
    int y = square / SIZE;
    int total = 0;
    for (int[] dir : DIRECTIONS) {
      for (int back = 0; back < 5; back++) {
        int counts = counts(cells, x - back * dir[0], y - back * dir[1], dir[0], dir[1]);
        if (counts < 0) continue;
        int mine = counts >> 3;
        int theirs = counts & 7;
        if (theirs == 0) {
          total += mine == 4 ? 10_000_000 : OPEN_ROW[mine + 1] * 11 / 10;
        }
        if (mine == 0) total += theirs == 4 ? 1_000_000 : OPEN_ROW[theirs + 1];
      }
    }
    return total;
  }
}
