package com.obvora.core.mahjong;

import static com.obvora.core.game.Player.FOUR;
import static com.obvora.core.game.Player.ONE;
import static com.obvora.core.game.Player.THREE;
import static com.obvora.core.game.Player.TWO;
import static com.obvora.core.mahjong.MahjongState.PON;
import static com.obvora.core.mahjong.MahjongState.RON;
import static com.obvora.core.mahjong.MahjongState.TENPAI;
import static com.obvora.core.mahjong.MahjongState.TSUMO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

// Tiles: 0-8 man, 9-17 pin, 18-26 sou, 27-30 winds, 31-33 dragons. Positions are written in
// MahjongState's encoding; the dora indicator 31 makes 32 the dora, which no hand below holds.
class MahjongStateTest {

    private static final String START = " 0 25000,25000,25000,25000 0 ";
    private static final String EMPTY = " -/-/-/-";

    private static int[] counts(int... tiles) {
        int[] c = new int[MahjongState.TYPES];
        for (int t : tiles) c[t]++;
        return c;
    }

    private static Move discard(int tile) {
        return Move.place(tile, "discard");
    }

    private static void assertPoints(MahjongState s, int one, int two, int three, int four) {
        assertEquals(List.of(one, two, three, four),
                List.of(s.points(ONE), s.points(TWO), s.points(THREE), s.points(FOUR)));
    }

    @Test
    void completeHandsAndSevenPairs() {
        assertTrue(RiichiHand.isComplete(counts(0, 1, 2, 3, 4, 5, 9, 9, 9, 20, 21, 22, 31, 31)));
        assertFalse(RiichiHand.isComplete(counts(0, 1, 2, 3, 4, 5, 9, 9, 9, 20, 21, 23, 31, 31)));
        // 8m 9m 1p is no sequence: suits do not run into each other.
        assertFalse(RiichiHand.isComplete(counts(7, 8, 9, 0, 1, 2, 3, 4, 5, 10, 11, 12, 31, 31)));
        assertTrue(RiichiHand.isComplete(counts(0, 0, 4, 4, 9, 9, 15, 15, 20, 20, 27, 27, 33, 33)));
        assertFalse(RiichiHand.isComplete(counts(0, 0, 0, 0, 9, 9, 15, 15, 20, 20, 27, 27, 33, 33)));
        assertEquals(List.of(0, 5, 27, 31), List.of(RiichiHand.dora(8), RiichiHand.dora(4),
                RiichiHand.dora(30), RiichiHand.dora(33)));

        // Seven pairs (2 han) drawn concealed (1 han): 3000 points, 1000 from each other seat.
        MahjongState s = MahjongState.decode("1 0 0" + START + "-1 -1 33 - 0 31"
                + " 0,0,4,4,9,9,15,15,20,20,27,27,33,33/-/-/-" + EMPTY + EMPTY + EMPTY + " 5");
        assertTrue(s.legalMoves().contains(TSUMO));
        MahjongState next = s.apply(TSUMO);
        assertPoints(next, 28_000, 24_000, 24_000, 24_000);
        assertEquals(1, next.round());
        assertEquals(1, next.dealer());
    }

    @Test
    void aWinNeedsAYaku() {
        // Open after a pon of 9m, no simples and no value honour: complete, but no tsumo.
        MahjongState open = MahjongState.decode("1 0 0" + START + "-1 -1 20 - 0 31"
                + " 0,1,2,9,10,11,18,19,20,29,29/p8/-/-" + EMPTY + EMPTY + EMPTY + " 5");
        assertFalse(open.legalMoves().contains(TSUMO));
        MahjongState closed = MahjongState.decode("1 0 0" + START + "-1 -1 20 - 0 31"
                + " 0,1,2,8,8,8,9,10,11,18,19,20,29,29/-/-/-" + EMPTY + EMPTY + EMPTY + " 5");
        assertTrue(closed.legalMoves().contains(TSUMO));

        // ONE waits on west; FOUR discards one. Without riichi no ron is offered and ONE draws.
        String head = "4 0 0" + START + "-1 -1 29 - 0 31 0,1,2,8,8,8,9,10,11,18,19,20,29/-/";
        String rest = EMPTY + EMPTY + " 29,30/-/-/- 5,6";
        MahjongState after = MahjongState.decode(head + "-/-" + rest).apply(discard(29));
        assertEquals(0, after.phase());
        assertEquals(ONE, after.toMove());
        MahjongState riichi = MahjongState.decode(head + "-/R" + rest).apply(discard(29));
        assertEquals(1, riichi.phase());
        assertEquals(List.of(RON, Move.PASS), riichi.legalMoves());
        // Furiten: west in ONE's own river forbids the ron.
        assertEquals(0, MahjongState.decode(head + "29/R" + rest).apply(discard(29)).phase());
    }

    @Test
    void ronOutranksPonAndPonOutranksChi() {
        // ONE discards 5p: TWO can chi it, THREE pon it, FOUR (riichi, waiting on 5p) ron it.
        MahjongState s = MahjongState.decode("1 0 0" + START + "-1 -1 13 - 0 31 13,30/-/-/-"
                + " 11,12,33/-/-/- 13,13,30/-/-/- 0,0,0,13/-/-/R 5,6").apply(discard(13));
        assertEquals(13, s.lastTile());
        assertEquals(List.of(Move.place(11, "chi"), Move.PASS), s.legalMoves());
        s = s.apply(Move.place(11, "chi"));
        assertEquals(List.of(PON, Move.PASS), s.legalMoves());
        s = s.apply(PON);
        // A riichi hand may not call, only win.
        assertEquals(List.of(RON, Move.PASS), s.legalMoves());

        MahjongState pon = s.apply(Move.PASS);
        assertEquals(List.of(new RiichiHand.Meld(false, 13)), pon.melds(THREE));
        assertEquals(List.of(11, 12, 33), pon.hand(TWO));
        assertTrue(pon.melds(TWO).isEmpty());
        // After a call the caller discards, without a draw or a tsumo.
        assertEquals(THREE, pon.toMove());
        assertEquals(List.of(discard(30)), pon.legalMoves());

        MahjongState ron = s.apply(RON);
        assertPoints(ron, 24_000, 25_000, 25_000, 26_000);
        assertEquals(1, ron.round());
    }

    @Test
    void noSwapCallingAfterAPonOrChi() {
        String one = "1 0 0" + START + "-1 -1 0 - 0 31 0,30/-/-/- ";
        // TWO chis ONE's 1m onto 2m 3m: it may discard neither 1m nor 4m, the tile beyond the far end.
        MahjongState chi = MahjongState.decode(one + "0,1,2,3,33/-/-/-" + EMPTY + EMPTY + " 5,6").apply(discard(0));
        assertEquals(List.of(discard(33)), chi.apply(Move.place(0, "chi")).legalMoves());
        // With only 4m 4m besides, no discard would remain: no chi is offered and TWO draws.
        assertEquals(0, MahjongState.decode(one + "1,2,3,3/-/-/-" + EMPTY + EMPTY + " 5,6").apply(discard(0)).phase());
        // TWO pons ONE's north: its last north may not go straight back.
        MahjongState pon = MahjongState.decode(one + "5,30,30,30/-/-/-" + EMPTY + EMPTY + " 5,6").apply(discard(30));
        assertEquals(List.of(discard(5)), pon.apply(PON).legalMoves());
    }

    @Test
    void riichiNeedsFourTilesLeftInTheLiveWall() {
        String s = "1 0 0" + START + "-1 -1 30 - 0 31 1,2,3,4,5,6,10,11,12,19,20,21,22,30/-/-/-" + EMPTY + EMPTY + EMPTY;
        assertTrue(MahjongState.decode(s + " 33,33,33,22").isLegal(Move.place(30, "riichi")));
        assertFalse(MahjongState.decode(s + " 33,33,33").isLegal(Move.place(30, "riichi")));
    }

    @Test
    void riichiStakesLocksTheHandAndScores() {
        MahjongState s = MahjongState.decode("1 0 0" + START + "-1 -1 30 - 0 31"
                + " 1,2,3,4,5,6,10,11,12,19,20,21,22,30/-/-/-" + EMPTY + EMPTY + EMPTY + " 33,33,33,22");
        // Riichi only with a discard that leaves the hand tenpai.
        assertEquals(List.of(19, 22, 30), s.legalMoves().stream()
                .filter(m -> "riichi".equals(m.promotion())).map(Move::to).toList());
        MahjongState given = s;
        assertThrows(IllegalArgumentException.class, () -> given.apply(Move.place(1, "riichi")));

        s = s.apply(Move.place(30, "riichi"));
        assertTrue(s.riichi(ONE));
        assertFalse(s.riichi(Player.FIVE));
        assertEquals(24_000, s.points(ONE));
        assertEquals(List.of(30), s.river(ONE));
        for (int i = 0; i < 3; i++) s = s.apply(discard(33));
        // ONE draws 5s: the locked hand may only let it go, or win.
        assertEquals(List.of(TSUMO, discard(22)), s.legalMoves());
        // Riichi, concealed self-draw and all simples: 3000 from the others, and the stake back.
        assertPoints(s.apply(TSUMO), 28_000, 24_000, 24_000, 24_000);
    }

    @Test
    void exhaustiveDrawPaysTheTenpaiSeatsAndEndsTheGame() {
        // The last hand (dealer FOUR): FOUR discards the wall's last tile; THREE holds a pair of it
        // but may not pon the last discard.
        MahjongState s = MahjongState.decode("4 0 3" + START + "-1 -1 13 - 0 31"
                + " 0,1,2,3,4,5,9,10,11,18,19,20,27/-/-/- 0,1,2,3,4,5,9,10,11,18,19,20,28/-/-/-"
                + " 13,13,30,32/-/-/- 13,31,33/-/-/- -").apply(discard(13));
        assertEquals(2, s.phase());
        assertEquals(FOUR, s.toMove());
        assertEquals(List.of(Move.PASS), s.legalMoves());
        s = s.apply(Move.PASS);
        assertEquals(List.of(TENPAI, Move.PASS), s.legalMoves());
        s = s.apply(TENPAI).apply(TENPAI);
        assertEquals(List.of(Move.PASS), s.legalMoves());
        s = s.apply(Move.PASS);
        assertPoints(s, 26_500, 26_500, 23_500, 23_500);
        assertEquals(GameStatus.winFor(Set.of(ONE, TWO)), s.status());
        assertTrue(s.legalMoves().isEmpty());
    }

    @Test
    void dealsFollowTheSeedAndViewsHideHandsAndWall() {
        MahjongState s = MahjongState.initial(7);
        assertEquals(s, MahjongState.initial(7));
        assertNotEquals(s.hand(ONE), MahjongState.initial(8).hand(ONE));
        s = s.apply(s.legalMoves().get(0));
        while (s.phase() != 0) s = s.apply(Move.PASS);
        MahjongState view = s.viewFor(Set.of(s.toMove()));
        assertEquals(s.legalMoves(), view.legalMoves());
        assertEquals(s.hand(s.toMove()), view.hand(s.toMove()));
        assertEquals(List.of(-1), view.hand(ONE).stream().distinct().toList());
        assertEquals(List.of(), s.viewFor(Set.of(ONE)).legalMoves());
        assertEquals(s.river(ONE), view.river(ONE));
        assertFalse(view.encode().contains(s.encode().split(" ")[16]));
    }
}
