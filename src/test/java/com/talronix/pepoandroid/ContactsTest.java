package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import com.talronix.production.R;
import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Find and invite friends (followers, following, suggestions; address book; Facebook), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class ContactsTest {
    private static final String BOB = "12015550155", CAT = "15550003333", DAN = "15550004444", ANN = "12015550123";
    private AppServer server;
    private AppDriver app;

    @Before public void start() {
        server = AppServer.start();
        app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
    }

    @After public void stop() { server.stop(); }

    private long userId(String name) throws Exception {
        JSONObject users = server.state().getJSONObject("users");
        for (String id : users.keySet()) if (users.getJSONObject(id).getString("name").equals(name)) return Long.parseLong(id);
        throw new AssertionError("no user " + name);
    }

    /** From Home's add-people button (My Friends): Bob, who follows Ann, is among her followers; Dan, whom Ann follows, under
     *  Following; Cat is among the suggestions. */
    @Test
    public void followersAndSuggestions() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        server.api(BOB, "POST", "user/" + userId("Ann Lee") + "/follow", "{}");
        server.api(DAN, "POST", "user/update-profile", "{\"full_name\":\"Dan Fox\"}");
        server.api(ANN, "POST", "user/" + userId("Dan Fox") + "/follow", "{}");
        server.api(CAT, "POST", "user/update-profile", "{\"full_name\":\"Cat Reed\"}");
        app.click("addPeopleComponent").click("followers_tab_tv");
        app.await("Bob Ray", 5000);
        app.click("following_tab_tv");
        app.await("Dan Fox", 5000);
        app.click("suggestions_tab_tv");
        app.await("Cat Reed", 5000);
    }

    /** Ann has 25 followers: a scroll whose next-page request fails (no network) leaves later scrolls able to load it. */
    @Test
    public void followersNextPageAfterAFailedRequest() throws Exception {
        for (int i = 10; i < 35; i++) {
            server.api("155500010" + i, "POST", "user/update-profile", "{\"full_name\":\"Fan " + i + "\"}");
            server.api("155500010" + i, "POST", "user/" + userId("Ann Lee") + "/follow", "{}");
        }
        nextPageAfterAFailedRequest("followers_tab_tv", "Fan 10");
    }

    /** The same on Following: Ann follows 25. */
    @Test
    public void followingNextPageAfterAFailedRequest() throws Exception {
        for (int i = 10; i < 35; i++) {
            server.api("155500010" + i, "POST", "user/update-profile", "{\"full_name\":\"Star " + i + "\"}");
            server.api(ANN, "POST", "user/" + userId("Star " + i) + "/follow", "{}");
        }
        nextPageAfterAFailedRequest("following_tab_tv", "Star 10");
    }

    private void nextPageAfterAFailedRequest(String tab, String first) {
        app.click("addPeopleComponent").click(tab);
        app.await(first, 5000);
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) app.row(first).getParent();
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(25, app.scrollPastAFailedRequest(list));
    }

    /** Suggestions: following Cat lands on the server; skipping Dan is told to the server. */
    @Test
    public void followAndSkipSuggestions() throws Exception {
        server.api(CAT, "POST", "user/update-profile", "{\"full_name\":\"Cat Reed\"}");
        server.api(DAN, "POST", "user/update-profile", "{\"full_name\":\"Dan Fox\"}");
        app.click("addPeopleComponent").click("suggestions_tab_tv");
        app.await("Cat Reed", 5000);
        app.click("action_button").settle(2000);
        JSONObject ann = server.state().getJSONObject("users").getJSONObject(String.valueOf(userId("Ann Lee")));
        assertTrue(ann.toString(), ann.getJSONArray("followees").toString().matches(".*\\b" + userId("Cat Reed") + "\\b.*"));
        app.await("Dan Fox", 5000);
        app.click("skip").settle(2000);
        ann = server.state().getJSONObject("users").getJSONObject(String.valueOf(userId("Ann Lee")));
        assertTrue(ann.toString(), ann.getJSONArray("skipped").toString().matches(".*\\b" + userId("Dan Fox") + "\\b.*"));
    }

    /** Address book: Ann's phone holds Bob and Eve; the server finds Bob on the app (1 friend shown); invite the rest by SMS. */
    @Test
    public void addressBookImportShowsFriendsOnAppAndInvites() throws Exception {
        server.api(BOB, "POST", "user/update-profile", "{\"full_name\":\"Bob Ray\"}");
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        addContact("Bob Ray", "(201) 555-0155");
        addContact("Eve Moss", "(201) 555-0177");
        shadowOf(app.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.click("addPeopleComponent").click("address_book_iv");
        TextView count = (TextView) app.await("friends_count_tv", 8000);
        assertEquals("1", count.getText().toString());
        JSONObject ann = server.state().getJSONObject("users").getJSONObject(String.valueOf(userId("Ann Lee")));
        assertTrue(ann.toString(), ann.getJSONArray("contacts").toString().matches(".*\\b" + userId("Bob Ray") + "\\b.*"));
        app.click("invite_friends_tv");
        Intent sms = app.current().getIntent(); // the share, opened where the driver opens it: the app that takes text shares (here, the app's own InitActivity)
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).contains("invite"));
    }

    /** Address book, with the contacts permission: its last-sync request fails (no network); the page leaves its loader for the sync state. */
    @Test
    public void addressBookShownAfterAFailedRequest() {
        shadowOf(app.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.click("addPeopleComponent").await("address_book_iv", 5000);
        String base = System.getProperty("api.base");
        System.setProperty("api.base", "http://127.0.0.1:1/"); // the network is gone
        app.click("address_book_iv");
        System.setProperty("api.base", base);
        app.await("resync_contacts", 5000);
    }

    /** My Friends with the phone turned (the screen is made again), then a swipe to the address book: its page shows. */
    @Test
    public void addressBookPageAfterTurningThePhone() {
        app.click("addPeopleComponent").await("address_book_iv", 5000);
        app.current().recreate();
        View tabs = (View) app.settle().view("address_book_iv").getParent();
        ((ViewPager) ((View) tabs.getParent()).findViewById(R.id.pager)).setCurrentItem(1);
        app.settle().await("sync_contacts_tv", 5000);
    }

    /** Facebook tab: the login comes back cancelled; the page stays on its connect button, no loader left. */
    @Test
    public void facebookConnectCancelled() {
        app.click("addPeopleComponent").click("facebook_iv");
        app.click("fb_connect_tv");
        View page = app.await("fb_connect_tv", 5000);
        while (page.getId() != R.id.root_fl) page = (View) page.getParent();
        assertEquals(View.GONE, page.findViewById(R.id.load_progress).getVisibility());
    }

    /** Facebook tab: the "verified account" link opens the Facebook verification screen (not the secret channels). */
    @Test
    public void facebookVerifiedAccountLinkOpensVerification() {
        app.click("addPeopleComponent").click("facebook_iv");
        TextView link = (TextView) app.await("fb_connect_tv", 5000).getRootView().findViewById(R.id.fb_connect_text_tv);
        int at = link.getText().toString().indexOf("verified account") + 3;
        android.text.Layout layout = link.getLayout();
        float x = link.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at);
        float y = link.getTotalPaddingTop() + (layout.getLineTop(layout.getLineForOffset(at)) + layout.getLineBottom(layout.getLineForOffset(at))) / 2f;
        app.usable(link, "fb_connect_text_tv");
        long t = android.os.SystemClock.uptimeMillis();
        link.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
        app.settle().await("Verify with Facebook", 5000);
    }

    private void addContact(String name, String phone) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        app.app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** The phone's address book (the platform's contacts provider): phone and email rows. */
    public static class PhoneContacts extends android.content.ContentProvider {
        private android.database.sqlite.SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            for (String t : new String[] {"phones", "emails"})
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT, photo_id INTEGER)");
            return true;
        }

        private static String table(Uri uri) { return uri.getLastPathSegment().equals("emails") ? "emails" : "phones"; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query(table(uri), projection, selection, args, null, null, order);
        }

        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values)); }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
