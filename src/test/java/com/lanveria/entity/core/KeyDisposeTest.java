/*
 * Checks that the Lua-called exit job on KeyDispose records the analytic event and finishes the
 * game activity; the Game reference is taken before the call so its finishing state can still be
 * read after pumping.
 */
package com.lanveria.entity.core;

import static org.junit.Assert.assertTrue;

import com.lanveria.activity.Game;
import com.lanveria.stubs.analytics.Analytics;
import com.lanveria.stubs.engine.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyDisposeTest {

    @Test
    public void exitReportsEventAndEndsGame() throws Exception {
        Start.start(null);
        Game game = Game.mGame;
        Start.lua("com.lanveria.entity.core.KeyDispose", "exit", "", false);
        Start.pump();
        assertTrue(Analytics.events().contains("event event_1"));
        assertTrue(game.isFinishing());
    }
}
