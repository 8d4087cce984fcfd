/*
 * Tests the Truco bot. `choose` makes the seat's view, checks that the view offers the same legal
 * moves as the full state and hides the opponent's hand, and asks the bot for a move from that
 * view. The test has the bot answer ONE's truco call, then play cards for ONE and TWO once the
 * call is accepted.
 */
package com.obvora.core.truco;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Budget;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.obvora.core.truco.TrucoStateTest.call;
import static org.junit.jupiter.api.Assertions.*;

class TrucoBotTest {

    private static Move choose(TrucoState s, Player seat) {
        TrucoState view = s.viewFor(Set.of(seat));
        assertEquals(s.legalMoves(), view.legalMoves());
        assertTrue(view.hand(seat.other()).isEmpty());
        return TrucoBot.BOT.choose(view, seat, BotLevel.NORMAL, new Rng(5), Budget.nodes(100));
    }

    @Test
    void botAnswersACallAndPlaysACard() {
        TrucoState s = TrucoState.initial(TrucoRuleset.VALENCIAN, 2, 11).apply(call("truco"));
        Move answer = choose(s, Player.TWO);
        // An empty path marks a call rather than a card, so TWO's answer must be a call.
        assertTrue(answer.path().isEmpty() && s.isLegal(answer), answer::toString);
        // ONE's own truco, accepted: no call is left to ONE, only its cards.
        s = s.apply(call("quiero"));
        Move card = choose(s, Player.ONE);
        // After its truco is accepted, ONE must play a single card.
        assertTrue(card.isSingle() && s.isLegal(card), card::toString);
        s = s.apply(card);
        assertTrue(s.isLegal(choose(s, Player.TWO)));
    }
}
