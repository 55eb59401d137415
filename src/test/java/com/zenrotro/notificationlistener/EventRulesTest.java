package com.zenrotro.notificationlistener;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.notification.QueryFilter;
import app.notification.bundle.NotificationInterceptCommand;

import com.zenrotro.notificationlistener.service.ratelimit.RateLimiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the posted/removed event rests on: the title and text filters as the editor saves
 * them, and the listener's flood guard.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    private static QueryFilter filter(String title, boolean titleRegex, String text, boolean textRegex) {
        return QueryFilter.fromBundle(NotificationInterceptCommand.buildIntercept(null, 0, title, text, titleRegex, textRegex));
    }

    @Test
    public void titleFilterWildcardsCaseAndNegation() {
        // lower case ignores case; the title must match as a whole
        assertTrue(filter("anna*", false, "", false).matchesTitle("Anna Smith"));
        // "+" stands for at least one character
        assertTrue(filter("+smith", false, "", false).matchesTitle("Anna Smith"));
        assertFalse(filter("+smith", false, "", false).matchesTitle("Smith"));
        assertFalse(filter("anna", false, "", false).matchesTitle("Anna Smith"));
        // mixed case is exact
        assertFalse(filter("Anna*", false, "", false).matchesTitle("anna smith"));
        // "/" separates alternatives, "!" negates
        assertTrue(filter("bob/anna*", false, "", false).matchesTitle("Bob"));
        assertFalse(filter("!bob/anna*", false, "", false).matchesTitle("Anna Smith"));
        assertTrue(filter("!bob/anna*", false, "", false).matchesTitle("Carl"));
        // any other character matches itself
        assertTrue(filter("hi :(", false, "", false).matchesTitle("Hi :("));
        // regex is taken as it is
        assertTrue(filter("A\\w+ S.*", true, "", false).matchesTitle("Anna Smith"));
        assertFalse(filter("a\\w+ s.*", true, "", false).matchesTitle("Anna Smith"));
    }

    @Test
    public void textFilterSearchesEveryTextAndLine() {
        QueryFilter lunch = filter("", false, "lunch", false);
        assertTrue(lunch.matchesText(null, null, "Time for LUNCH?"));
        assertTrue(lunch.matchesText(new CharSequence[]{"hi", "lunch at 12"}, "hello", null));
        assertFalse(lunch.matchesText(new CharSequence[]{"hi"}, "hello", null));
        assertFalse(lunch.matchesText(new CharSequence[]{"hi"}));
        // no text at all matches
        assertTrue(lunch.matchesText(null, null, null));

        QueryFilter digits = filter("", false, "^\\d+ new$", true);
        assertTrue(digits.matchesText(null, "3 new"));
        assertFalse(digits.matchesText(null, "3 new messages"));
        assertFalse(filter("", false, "!spam", false).matchesText(null, "Spam offer"));
    }

    @Test
    public void rateLimiterHoldsBackFloodsPerKey() {
        RateLimiter limiter = new RateLimiter(500, 10, 10, 1000);
        // the first and the next eleven quick ones pass, the thirteenth is held back
        for (int t = 0; t <= 1100; t += 100) assertFalse(limiter.isLimited("a", t));
        assertTrue(limiter.isLimited("a", 1200));
        assertFalse(limiter.isLimited("b", 1200));
        // still flooding: one passes per second
        for (int t = 1300; t < 2100; t += 100) assertTrue(limiter.isLimited("a", t));
        assertFalse(limiter.isLimited("a", 2100));
        assertTrue(limiter.isLimited("a", 2200));
        // a pause lets it through again
        assertFalse(limiter.isLimited("a", 2800));
    }
}
