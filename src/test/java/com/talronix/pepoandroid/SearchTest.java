package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Search and tag pages, each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class SearchTest {
    private static final String BOB = "15550002222", CAT = "15550003333";
    private AppServer server;
    private AppDriver app;

    @Before public void start() {
        server = AppServer.start();
        app = AppDriver.start(server);
        app.signUpByPhone("2015550123", "Ann Lee");
        // Bob hosts a public channel tagged hiking and camping; Cat, into hiking, has a private one
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Hiking Bob\"}");
        server.api(BOB, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Mountain hikes\",\"visibility\":\"publicly\"},\"tags\":[\"hiking\",\"camping\"]}");
        server.api(CAT, "POST", "user/update-profile", "{\"full_name\":\"Cat Reed\",\"tags\":[\"hiking\"]}");
        server.api(CAT, "POST", "conversation/start", "{\"conversation\":{\"title\":\"Secret trails\",\"visibility\":\"secretly\"},\"tags\":[\"hiking\"]}");
    }

    @After public void stop() { server.stop(); }

    /** Presses back (up to 3 times) until the screen is of this class. */
    private AppDriver backTo(Class<?> screen) {
        for (int i = 0; i < 3 && !screen.isInstance(app.current()); i++) app.back();
        return app;
    }

    /** Search from the Stream tab: suggestions, results per tab, a result opens its screen, the search is kept as recent. */
    @Test
    public void searchFindsChatsPeopleAndTagsAndKeepsRecentSearches() {
        app.click("stream_view").click("searchComponent");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("SUGGESTIONS", "hiking", "Mountain hikes")));
        app.type("search", "hik").submit("search");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("Mountain hikes", "Hiking Bob", "hiking")));
        assertFalse(app.texts().toString(), app.texts().contains("Secret trails"));
        app.click("chats_tv").click("Mountain hikes");
        app.await(ChatActivity.class, 5000);
        backTo(SearchActivity.class).click("people_tv").click("Hiking Bob");
        app.await(UserProfileActivity.class, 5000);
        backTo(SearchActivity.class).click("related_tv").click("hiking");
        app.await(TagPageActivity.class, 5000);
        backTo(SearchActivity.class).click("search_close");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("SEARCH HISTORY", "hik")));
    }

    /** Leaving the search right after typing, before the typed query is applied (500 ms): the Stream screen again, no crash. */
    @Test
    public void leavingRightAfterTypingGoesBackToTheStream() {
        app.click("stream_view").click("searchComponent");
        long wait = app.waitMs;
        app.waitMs = 100; // the user closes the search at once
        app.type("search", "hik").back();
        app.waitMs = wait;
        app.settle();
        app.await(ChannelListActivity.class, 5000);
    }

    /** A tag page from a search result: its chats, people and related tags; a related tag opens its own page. */
    @Test
    public void tagPageShowsChatsPeopleAndRelatedTags() {
        app.click("stream_view").click("searchComponent").type("search", "hiking").click("related_tv").click("hiking");
        app.await(TagPageActivity.class, 5000);
        app.await("Mountain hikes", 5000);
        assertNull(app.find("Secret trails")); // Cat's secret channel stays hidden
        app.click("people_tv").await("Cat Reed", 5000);
        app.click("related_tv").click("camping");
        assertEquals("camping", app.await(TagPageActivity.class, 5000).getIntent().getStringExtra("tag_name"));
        app.await("Mountain hikes", 5000);
    }

    /** A tag page's empty tab suggests searches; a tap on one opens the search for it. */
    @Test
    public void tagPageEmptyTabSuggestsSearches() {
        app.drawFrames = true; // the tag page's tabs are a ViewPager: its page changes move on when drawn
        app.click("stream_view").click("searchComponent").type("search", "camping").click("related_tv").click("camping");
        app.await(TagPageActivity.class, 5000);
        app.click("people_tv").await("search_string", 5000); // no one is into camping
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.List.of("No results for camping",
                "hiking  (PepoTextView)", "Mountain hikes  (PepoTextView)")));
        app.click("search_string"); // the first suggestion, "hiking"
        assertEquals("hiking", app.await(SearchActivity.class, 5000).getIntent().getStringExtra("q"));
        app.await("Hiking Bob", 5000);
    }
}
