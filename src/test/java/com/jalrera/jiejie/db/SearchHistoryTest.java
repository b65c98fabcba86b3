/*
 * Tests the keyword history in SearchHistoryControl: newest-first order, a repeated keyword moving
 * to the front, reading with a limit, clearing, the asynchronous write, and trimming to the newest
 * fifty. Here, the first flag false with an empty list clears the history, and true with a keyword
 * adds it.
 */
package com.jalrera.jiejie.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryTest {

    @Test
    public void writesNewestFirstWithLimitAndClears() throws Exception {
        SearchHistoryControl.writeSearchHistory(Arrays.asList("cat", "dog"), false, false);
        // The short sleeps keep consecutive writes from landing at the same instant, so
        // newest-first order has no ties.
        Thread.sleep(5);
        SearchHistoryControl.writeSearchHistory(Collections.singletonList("fish"), true, false);
        Thread.sleep(5);
        // a repeated keyword moves to the front instead of being stored twice
        SearchHistoryControl.writeSearchHistory(Collections.singletonList("cat"), true, false);

        List<String> all = SearchHistoryControl.readSearchHistory(10);
        // cat was written first and again last, so it appears once, at the front. fish follows,
        // and dog, from the first write, comes last.
        assertEquals(Arrays.asList("cat", "fish", "dog"), all);
        assertEquals(Arrays.asList("cat", "fish"), SearchHistoryControl.readSearchHistory(2));

        SearchHistoryControl.writeSearchHistory(Collections.<String>emptyList(), false, false);
        assertTrue(SearchHistoryControl.readSearchHistory(10).isEmpty());

        // the asynchronous write lands on the database's own thread
        SearchHistoryControl.writeSearchHistory(Collections.singletonList("bird"), true, true);
        // Polls for up to five seconds because the asynchronous write returns before the keyword
        // is stored; if nothing arrives, the next assertion fails.
        long end = System.currentTimeMillis() + 5000;
        while (SearchHistoryControl.readSearchHistory(10).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(Collections.singletonList("bird"), SearchHistoryControl.readSearchHistory(10));
    }

    @Test
    public void keepsTheNewestFiftySearches() throws Exception {
        SearchHistoryControl.writeSearchHistory(Collections.<String>emptyList(), false, false);
        // Fifty-two writes against a limit of fifty: the two oldest, k0 and k1, are dropped, and
        // k51 is the newest.
        for (int i = 0; i < 52; i++) {
            SearchHistoryControl.writeSearchHistory(Collections.singletonList("k" + i), true, false);
            Thread.sleep(2);
        }
        // A limit of -1 reads every stored keyword, here all fifty.
        List<String> all = SearchHistoryControl.readSearchHistory(-1);
        assertEquals(50, all.size());
        assertEquals("k51", all.get(0));
        assertFalse(all.contains("k0"));
        assertFalse(all.contains("k1"));
    }
}
