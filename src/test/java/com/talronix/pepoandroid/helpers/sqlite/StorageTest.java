/*
 * Checks the app's SQLite storage as the Robolectric application sets it up through
 * AppGlobals.databaseHelper. It covers the fresh-install and upgrade migration paths,
 * DataProcessor writing a server answer into the entity tables that CachedEntityGetter reads back,
 * pending-message rows, and CrashHandler removing the database when the same crash repeats. Model
 * writes are queued, so tests call settleWrites() before reading. They clear the models' in-memory
 * data when a read must come from the tables. answer() and message() always build the same
 * conversation 501 with two users and two messages; only the conversation's uts and title vary.
 */
package com.talronix.pepoandroid.helpers.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.CrashHandler;
import com.talronix.pepoandroid.helpers.response.DataProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.CrashRecord;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.SchemaMigration;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.MessageData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The storage layer as MyApplication sets it up: the app's DatabaseHelper (pepodb), its migrations,
 * DataProcessor with the entity models behind CachedEntityGetter, pending messages and CrashHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallRunsAll43MigrationsInOrder() {
        // The checks below rely on the setup done by MyApplication, which makes
        // AppGlobals.databaseHelper available to them.
        assertTrue(app instanceof MyApplication);
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        // 43 is the expected version, and the recorded versions must be 1 through 43 in order.
        assertEquals(43, db.getVersion());
        List<Integer> expected = new ArrayList<>();
        for (int v = 1; v <= 43; v++) expected.add(v);
        assertEquals(expected, appliedMigrations(db));
        // message_source is missing at version 36, as the upgrade test shows, so finding it here
        // confirms that the later migrations ran.
        assertTrue(columns(db, "pending_messages").contains("message_source"));
    }

    @Test
    public void upgradeRunsOnlyTheMigrationsAfterTheStoredVersion() throws Exception {
        // Closes the helper's connection and deletes the file, so its next open sees only the
        // database built by hand below.
        AppGlobals.databaseHelper.close();
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        // a database left by a version-36 install: migrations 1..36 applied and recorded
        SQLiteDatabase old = app.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, 0, null);
        // Replays migrations 1 to 36 by calling each DbMigration class's static execute method
        // through reflection, and records each one in schema_migrations.
        for (int v = 1; v <= 36; v++) {
            Class.forName("com.talronix.pepoandroid.helpers.sqlite.dbMigrations.DbMigration" + v)
                    .getMethod("execute", SQLiteDatabase.class).invoke(null, old);
            new SchemaMigration().addExecutedMigration(old, v);
        }
        // Version 36 makes the helper's next open an upgrade from 36.
        old.setVersion(36);
        // This establishes that message_source comes from a migration above 36.
        assertFalse(columns(old, "pending_messages").contains("message_source"));
        // Closed so the helper opens the same file on its own connection.
        old.close();

        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        assertEquals(43, db.getVersion());
        List<Integer> expected = new ArrayList<>();
        for (int v = 1; v <= 43; v++) expected.add(v);
        // Exactly 1 to 43, each listed once: versions 1 to 36 were not recorded a second time, so
        // only 37 to 43 were added.
        assertEquals(expected, appliedMigrations(db));
        assertTrue(columns(db, "pending_messages").contains("message_source"));
        assertFalse(columns(db, "messages_extended_table").isEmpty());
    }

    @Test
    public void dataProcessorStoresAnswerThatReadsBackThroughTheModels() throws Exception {
        DataProcessor.getInstance().processResponse(answer(1.0, "Trail runners"));
        settleWrites();
        // forget the in-memory copies: what follows is read from the tables
        ConversationEntityModel.getInstance().clearModelData();
        MessageEntityModel.getInstance().clearModelData();
        UserEntityModel.getInstance().clearModelData();

        // Reads conversation 501 from the table and expects the title and the total_messages of 2
        // that answer() wrote.
        ConversationData conversation = CachedEntityGetter.getInstance().getNullableConversationData(501);
        assertNotNull(conversation);
        assertEquals("Trail runners", conversation.getTitle());
        assertEquals(2, conversation.getTotalMessages());

        // Both messages of conversation 501 come back; the first is the position-1 post, and each
        // one's author is looked up from user_id 11 or 12.
        MessageEntityModel.MessageResultSet page = MessageEntityModel.getInstance().fetchMessages(1, 501);
        assertEquals(2, page.getMessages().size());
        MessageData first = page.getMessages().get(0);
        assertEquals("first post", first.getText());
        assertEquals(501, first.getConversationId());
        UserData author = first.getUserData();
        assertEquals("Ada Lovelace", author.getFullName());
        assertEquals("Grace Hopper", page.getMessages().get(1).getUserData().getFullName());
    }

    @Test
    public void entityIsReparsedOnlyWhenItsUtsChanges() throws Exception {
        DataProcessor.getInstance().processResponse(answer(1.0, "Trail runners"));
        settleWrites();
        // Keeps the cached instance so the later assertSame can show that an update changes it in
        // place.
        ConversationData conversation = CachedEntityGetter.getInstance().getConversationData(501);

        // Same uts 1.0 with a new title: the stored title stays, so an unchanged uts means the
        // conversation is not parsed again.
        DataProcessor.getInstance().processResponse(answer(1.0, "Same uts, new title"));
        settleWrites();
        assertEquals("Trail runners", CachedEntityGetter.getInstance().getConversationData(501).getTitle());

        // uts 2.0 brings the new title onto the same cached object.
        DataProcessor.getInstance().processResponse(answer(2.0, "Road runners"));
        settleWrites();
        ConversationData updated = CachedEntityGetter.getInstance().getConversationData(501);
        assertSame(conversation, updated);
        assertEquals("Road runners", updated.getTitle());
        // After the cache is cleared the new title still reads back, so the change reached the
        // table too.
        ConversationEntityModel.getInstance().clearModelData();
        assertEquals("Road runners", CachedEntityGetter.getInstance().getConversationData(501).getTitle());
    }

    @Test
    public void pendingMessageIsInsertedReadAndDeleted() throws Exception {
        PendingMessageEntityModel model = PendingMessageEntityModel.getInstance();
        long deviceMessageId = 7001;
        // 7001 is the device message id used by every lookup and the delete below.
        model.insertPendingMessage(deviceMessageId, 501, 0, PendingMessageEntityModel.PENDING_STATUS, 0,
                new SpannableStringBuilder("hello from the queue"), false, null, null, null, null, null,
                false, "conversation", "post");
        settleWrites();
        // Cleared so that the fetch and the lookup below read the row from the table.
        model.clearModelData();

        // The fetch returns device message ids, so the single row gives a list holding only 7001.
        assertEquals(List.of(deviceMessageId), model.fetchAllPendingMessages(501, 0, false));
        PendingMessage pending = CachedEntityGetter.getInstance().getPendingMessageObject(deviceMessageId);
        assertNotNull(pending);
        assertEquals(501, pending.getConversationId());
        assertEquals(PendingMessageEntityModel.PENDING_STATUS, pending.getStatus());

        // The delete is checked straight away, with no settleWrites in between.
        model.deleteMessage(deviceMessageId, false);
        assertTrue(model.fetchAllPendingMessages(501, 0, false).isEmpty());
    }

    @Test
    public void repeatedCrashDeletesTheDatabase() throws Exception {
        AppGlobals.databaseHelper.getWritableDatabase();
        assertTrue(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).exists());
        // Saved and restored in finally, so the replacement default set below does not outlive
        // this test.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // the handler hands each crash on to the one that was the default when it was made
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            CrashHandler handler = new CrashHandler();
            IllegalStateException crash = new IllegalStateException("boom");

            // The first crash is handed on at once but recorded in the background, so the loop
            // polls for up to 10 seconds until CrashRecord counts it under its printed stack
            // trace.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, passedOn.get());
            long deadline = System.currentTimeMillis() + 10_000;
            while (CrashRecord.getCrash(stackOf(crash)).optInt("count") < 1) {
                assertTrue("crash was not recorded", System.currentTimeMillis() < deadline);
                Thread.sleep(20);
            }
            // A single recorded crash leaves the database file in place.
            assertTrue(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).exists());

            // The same crash again, with a count of one already on record, deletes the database
            // file.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertFalse(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).exists());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
    }

    /** A server answer shaped as stubs/server's Store writes it: keyed entity maps under data. */
    private static JSONObject answer(double conversationUts, String title) throws Exception {
        // Users 11 and 12 each have uts 1.0; conversation 501 is started by 11, and its
        // last_message_id of 9002 and total_messages of 2 match the two messages below.
        JSONObject data = new JSONObject();
        data.put("users", new JSONObject()
                .put("11", new JSONObject().put("id", 11).put("uts", 1.0).put("full_name", "Ada Lovelace").put("profile_img", "").put("badge", ""))
                .put("12", new JSONObject().put("id", 12).put("uts", 1.0).put("full_name", "Grace Hopper").put("profile_img", "").put("badge", "")));
        data.put("conversations", new JSONObject().put("501", new JSONObject().put("id", 501).put("uts", conversationUts)
                .put("status", "active").put("started_by", 11).put("timestamp", 1000).put("pagination_timestamp", 1000)
                .put("total_messages", 2).put("last_message_id", 9002).put("title", title).put("visibility", "public")
                .put("last_message_position", 2).put("broadcast", 0).put("image_url", "").put("pepo_cover_id", 0)
                .put("description", "").put("kind", "public").put("co_hosts_can_add_other_co_hosts", 0)
                .put("request_co_host_allowed", 1).put("hosts_accepting_ama_post", 1).put("auto_approve_participants", 1)
                .put("live_spotlight_count", 0)));
        data.put("messages", new JSONObject()
                .put("9001", message(9001, 11, 1, "first post"))
                .put("9002", message(9002, 12, 2, "second post")));
        return new JSONObject().put("success", true).put("data", data);
    }

    /**
     * Every message belongs to conversation 501 with uts 1.0, and its timestamp is 1000 plus its
     * position, so position 2 gives 1002.
     */
    private static JSONObject message(long id, long user, int position, String text) throws Exception {
        return new JSONObject().put("id", id).put("message_id", id).put("conversation_id", 501).put("user_id", user)
                .put("position", position).put("timestamp", 1000 + position).put("kind", "message").put("sub_kind", "post")
                .put("status", "active").put("primary_entity_id", 0).put("uts", 1.0)
                .put("content", new JSONObject().put("text", text)).put("recent_reply_ids", new JSONArray());
    }

    /** Waits for the models' queued table writes, then runs the clean-ups they post to the main thread. */
    private static void settleWrites() throws InterruptedException {
        // Queues a countdown behind the writes already submitted and waits up to 10 seconds for it
        // to run.
        CountDownLatch done = new CountDownLatch(1);
        AsyncQueryExecutor.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Runs the main-looper tasks that were posted while the writes ran.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> appliedMigrations(SQLiteDatabase db) {
        List<Integer> versions = new ArrayList<>();
        // Ordered by _id, which is insertion order, so the list shows the order migrations were
        // recorded and not just which ones were.
        try (Cursor c = db.rawQuery("SELECT version FROM schema_migrations ORDER BY _id", null)) {
            while (c.moveToNext()) versions.add(c.getInt(0));
        }
        return versions;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        // table_info gives one row per column, and nothing for an unknown table, in which case the
        // list is empty.
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    private static String stackOf(Throwable e) {
        // The full printed stack trace is the text the crash test uses as the key when it queries
        // CrashRecord.
        java.io.StringWriter sw = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(sw));
        return sw.toString();
    }
}
