/*
 * Calls UmengManager's reportError and reportEvent as Lua would and reads Analytics.events. That
 * list only grows across calls, so the checks look at its tail or compare sizes.
 */
package com.lanveria.entity.umeng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanveria.stubs.analytics.Analytics;
import com.lanveria.stubs.engine.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** UmengManager's jobs hand events to the analytics stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UmengManagerTest {
    private static final String MANAGER = "com.lanveria.entity.umeng.UmengManager";

    @Before
    public void start() throws Exception {
        Start.start(null);
    }

    @Test
    public void reportErrorWithAndWithoutKey() throws Exception {
        Start.lua(MANAGER, "reportError", "{\"error\":\"nil value\",\"key\":\"hall\"}", false);
        Start.lua(MANAGER, "reportError", "{\"error\":\"nil value\",\"key\":\" \"}", false);
        Start.pump();
        List<String> events = Analytics.events();
        // Both calls are async, and one pump runs them in order, so the keyed error sits second
        // from the end.
        assertEquals("error hall nil value", events.get(events.size() - 2));
        // A blank key is left out, so the line has no key part.
        assertEquals("error nil value", events.get(events.size() - 1));
    }

    @Test
    public void reportEventAndNothingOnBadJson() throws Exception {
        Start.lua(MANAGER, "reportEvent", "{\"eventId\":\"buy_chips\"}", false);
        Start.pump();
        int count = Analytics.events().size();
        assertTrue(Analytics.events().get(count - 1).equals("event buy_chips"));
        Start.lua(MANAGER, "reportEvent", "{eventId", false);
        Start.pump();
        // Malformed JSON records nothing, so the size stays at count.
        assertEquals(count, Analytics.events().size());
    }
}
