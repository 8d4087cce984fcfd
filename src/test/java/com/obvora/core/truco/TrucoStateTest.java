/*
 * Exercises Truco rulesets and states. Each move is either a call (an empty path with a token,
 * built by `call`) or a card placement. The tests cover card strength with and without a muestra,
 * envido and flor counts, raising and refusing bets, the tie rules of tricks, and Valencian camas.
 * `find` searches seeds from 0 upward for a deal that fits a test, so that tie cases can be
 * staged.
 */
package com.obvora.core.truco;

import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.spanish.SpanishCard;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import static com.obvora.core.spanish.SpanishCard.Suit.*;
import static com.obvora.core.truco.TrucoRuleset.*;
import static org.junit.jupiter.api.Assertions.*;

class TrucoStateTest {

    static Move call(String token) {
        return new Move(List.of(), token);
    }

    private static SpanishCard c(int rank, SpanishCard.Suit suit) {
        return new SpanishCard(rank, suit);
    }

    /**
     * Asserts that each card is strictly stronger than the next under the ruleset and muestra.
     */
    private static void descending(TrucoRuleset r, SpanishCard muestra, SpanishCard... cards) {
        for (int i = 1; i < cards.length; i++) {
            assertTrue(r.strength(cards[i - 1], muestra) > r.strength(cards[i], muestra), cards[i - 1] + " > " + cards[i]);
        }
    }

    @Test
    void cardStrengthWithAndWithoutMuestra() {
        descending(ARGENTINE, null, c(1, ESPADAS), c(1, BASTOS), c(7, ESPADAS), c(7, OROS), c(3, COPAS), c(2, OROS),
                c(1, COPAS), c(12, BASTOS), c(11, OROS), c(10, COPAS), c(7, COPAS), c(6, OROS), c(5, ESPADAS), c(4, BASTOS));
        // Two threes of different suits have equal strength without a muestra.
        assertEquals(ARGENTINE.strength(c(3, OROS), null), ARGENTINE.strength(c(3, BASTOS), null));
        // The muestra 4 of copas is a pieza, so the 12 of copas plays in its place.
        SpanishCard muestra = c(4, COPAS);
        descending(URUGUAYAN, muestra, c(2, COPAS), c(12, COPAS), c(5, COPAS), c(11, COPAS), c(10, COPAS), c(1, ESPADAS));
        assertTrue(URUGUAYAN.isPieza(c(12, COPAS), muestra));
        // Against a muestra of the 3 of copas, the 12 of copas is not a pieza; against a muestra
        // of the 4 of copas, the 2 of oros is not one either.
        assertFalse(URUGUAYAN.isPieza(c(12, COPAS), c(3, COPAS)));
        assertFalse(URUGUAYAN.isPieza(c(2, OROS), muestra));
    }

    @Test
    void envidoAndFlorCounting() {
        // Two cards of a suit add 20 to their values: 7 + 6 + 20 = 33, and the 12 and 11 of copas
        // count 0 + 0 + 20 = 20. With no pair the best single card counts, giving 7.
        assertEquals(33, ARGENTINE.envido(List.of(c(7, OROS), c(6, OROS), c(1, ESPADAS)), null));
        assertEquals(20, ARGENTINE.envido(List.of(c(12, COPAS), c(11, COPAS), c(3, BASTOS)), null));
        assertEquals(7, ARGENTINE.envido(List.of(c(7, OROS), c(6, COPAS), c(12, ESPADAS)), null));
        // A pieza counts 30 for the 2, plus the best other card.
        assertEquals(37, URUGUAYAN.envido(List.of(c(2, COPAS), c(7, OROS), c(6, BASTOS)), c(4, COPAS)));
        // Three cards of one suit make a flor: 7 + 6 + 5 + 20 = 38. Without one flor returns -1,
        // and Valencian always returns -1 here.
        assertEquals(38, ARGENTINE.flor(List.of(c(7, OROS), c(6, OROS), c(5, OROS)), null));
        assertEquals(-1, ARGENTINE.flor(List.of(c(7, OROS), c(6, OROS), c(5, COPAS)), null));
        assertEquals(-1, VALENCIAN.flor(List.of(c(7, OROS), c(6, OROS), c(5, OROS)), null));
        // With a pieza (the 4 counts 29) the other two need only share a suit.
        assertEquals(42, URUGUAYAN.flor(List.of(c(4, COPAS), c(7, OROS), c(6, OROS)), c(3, COPAS)));

        // A refused real gives its caller the envido below it.
        TrucoState s = TrucoState.initial(VALENCIAN, 2, 1).apply(call("envido")).apply(call("real"));
        // Envido then real is staked at 5 if accepted; a refusal gives TWO, who called real, 2
        // points.
        assertEquals(5, s.stake(call("quiero")));
        s = s.apply(call("noquiero"));
        assertEquals(2, s.score(1));
        // Once the envido is settled, it cannot be called again.
        assertFalse(s.isLegal(call("envido")));
    }

    @Test
    void trucoRaisedAndRefused() {
        TrucoState s = TrucoState.initial(ARGENTINE, 2, 7).apply(call("truco"));
        TrucoState pending = s;
        assertEquals(List.of(new TrucoState.Bet(TrucoState.BetKind.TRUCO, "truco")), s.pendingBets());
        assertEquals(Player.TWO, s.toMove());
        // While a bet is pending, playing a card is refused.
        assertThrows(IllegalArgumentException.class,
                () -> pending.apply(Move.place(pending.hand(Player.TWO).get(0).id())));
        s = s.apply(call("retruco"));
        assertEquals(Player.ONE, s.toMove());
        assertEquals(3, s.stake(call("quiero")));
        assertEquals(2, s.stake(call("noquiero")));
        // Refusing the retruco gives TWO, who raised, 2 points; a new hand is dealt with TWO as
        // mano and three cards each.
        s = s.apply(call("noquiero"));
        assertEquals(List.of(0, 2), List.of(s.score(0), s.score(1)));
        assertEquals(Player.TWO, s.mano());
        assertEquals(3, s.hand(Player.ONE).size());
        // ARGENTINE has no call beyond vale4.
        assertFalse(s.apply(call("truco")).apply(call("retruco")).apply(call("vale4")).isLegal(call("jocfora")));

        // Valencian's top level stakes the whole game.
        s = TrucoState.initial(VALENCIAN, 2, 7);
        for (String token : List.of("truco", "retruco", "vale4", "jocfora")) s = s.apply(call(token));
        // A stake of -1 marks the whole game as staked.
        assertEquals(-1, s.stake(call("quiero")));
        assertEquals(4, s.stake(call("noquiero")));
    }

    private static SpanishCard strongest(TrucoState s, Player seat) {
        // A seat's strongest card, with no muestra.
        return s.hand(seat).stream().max(Comparator.comparingInt(card -> s.ruleset().strength(card, null))).get();
    }

    private static int[] strengths(TrucoState s, Player seat) {
        // A seat's card strengths, sorted ascending, so two hands can be compared as lists.
        return s.hand(seat).stream().mapToInt(card -> s.ruleset().strength(card, null)).sorted().toArray();
    }

    /** The first position, from seed 0 up, that passes {@code test}. */
    private static TrucoState find(LongFunction<TrucoState> start, Predicate<TrucoState> test) {
        // Has no upper bound, so it spins forever if no seed passes; it also builds the winning
        // state twice.
        for (long seed = 0; ; seed++) if (test.test(start.apply(seed))) return start.apply(seed);
    }

    @Test
    void tieRulesOfTheTricks() {
        // All three tricks tied: mano's team (TWO, in the second hand) takes the hand.
        TrucoState s = find(seed -> TrucoState.initial(ARGENTINE, 2, seed).apply(call("truco")).apply(call("noquiero")),
                t -> Arrays.equals(strengths(t, Player.ONE), strengths(t, Player.TWO)));
        assertEquals(Player.TWO, s.mano());
        s = s.apply(Move.place(strongest(s, Player.TWO).id())).apply(Move.place(strongest(s, Player.ONE).id()));
        assertEquals(Collections.singletonList(null), s.trickWinners());
        assertEquals(Player.TWO, s.cardTurn());
        // The remaining four strongest-card plays also tie, so mano TWO takes the hand: 1–1.
        for (int i = 0; i < 4; i++) s = s.apply(Move.place(strongest(s, s.toMove()).id()));
        assertEquals(List.of(1, 1), List.of(s.score(0), s.score(1)));

        // A tied first trick lets the second decide the hand.
        s = find(seed -> TrucoState.initial(ARGENTINE, 2, seed), t -> strengths(t, Player.ONE)[0] == strengths(t, Player.TWO)[0]
                && strengths(t, Player.ONE)[2] > strengths(t, Player.TWO)[2]);
        for (Player seat : List.of(Player.ONE, Player.TWO)) {
            // `t` is an effectively final copy for the lambda, since `s` is reassigned in the
            // loop.
            TrucoState t = s;
            s = s.apply(Move.place(t.hand(seat).stream().min(Comparator.comparingInt(card -> t.ruleset().strength(card, null))).get().id()));
        }
        s = s.apply(Move.place(strongest(s, Player.ONE).id())).apply(Move.place(strongest(s, Player.TWO).id()));
        // ONE wins the second trick after the tied first, which decides the hand: 1–0.
        assertEquals(List.of(1, 0), List.of(s.score(0), s.score(1)));
        assertTrue(s.playCards().isEmpty());
    }

    @Test
    void valencianCama() {
        TrucoState s = TrucoState.initial(VALENCIAN, 2, 3).apply(call("falta"));
        // An accepted falta is staked at 12.
        assertEquals(12, s.stake(call("quiero")));
        s = s.apply(call("quiero"));
        int team = s.camas(0) == 1 ? 0 : 1;
        // The winner of the falta gains a cama and its score restarts at 0.
        assertEquals(List.of(1, 0), List.of(s.camas(team), s.score(team)));
        assertFalse(s.status().isOver());
        while (!s.status().isOver()) s = s.apply(call("falta")).apply(call("quiero"));
        team = s.camas(0) == 2 ? 0 : 1;
        assertEquals(2, s.camasToWin());
        assertEquals(Set.of(Player.of(team)), s.status().winners());
        assertTrue(s.legalMoves().isEmpty());
    }
}
