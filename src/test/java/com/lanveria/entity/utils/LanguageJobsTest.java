/*
 * Checks the reply line from getCountry and the app context's resource locale after each
 * changeLanguage.
 */
package com.lanveria.entity.utils;

import static org.junit.Assert.assertEquals;

import com.lanveria.activity.Game;
import com.lanveria.stubs.engine.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.TimeZone;

/** DateUtils.getCountry and SwitchLanguage.changeLanguage, called as Lua calls them. */
@RunWith(RobolectricTestRunner.class)
public class LanguageJobsTest {

    @Before
    public void start() throws Exception {
        Start.start(null);
    }

    @Test
    public void getCountryGivesTimeZoneId() throws Exception {
        String group = "com_lanveria_entity_utils_DateUtils_getCountry";
        Start.lua("com.lanveria.entity.utils.DateUtils", "getCountry", "", false);
        // getCountry replies with the default time zone's ID, not a country code.
        Start.await("dict_set_string " + group + " " + group + " " + TimeZone.getDefault().getID());
    }

    @Test
    public void changeLanguagePicksLocaleByType() throws Exception {
        Start.lua("com.lanveria.entity.utils.SwitchLanguage", "changeLanguage", "{\"languageType\":2}", false);
        Start.pump();
        // languageType 2 selects English.
        assertEquals(Locale.ENGLISH, Game.mGame.getApplicationContext().getResources().getConfiguration().locale);
        // With no languageType the job falls back to Traditional Chinese and replaces the English
        // set just before.
        Start.lua("com.lanveria.entity.utils.SwitchLanguage", "changeLanguage", "{}", false);
        Start.pump();
        assertEquals(Locale.TRADITIONAL_CHINESE, Game.mGame.getApplicationContext().getResources().getConfiguration().locale);
    }
}
