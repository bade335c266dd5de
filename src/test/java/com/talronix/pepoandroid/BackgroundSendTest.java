package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import com.talronix.pepoandroid.helpers.PepoFirebaseMessagingService;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.postmessage.PostMessageService;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** From the app's start: sending in the background, retries, connectivity, push, launch attribution. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class BackgroundSendTest {
    private static final String OFFLINE = "No Internet Connection";
    private AppServer server;

    @Before public void startServer() throws Exception {
        // a state file: the server can go down and come back on its port with what it held
        File state = File.createTempFile("pepo-state", ".json");
        state.delete();
        System.setProperty("pepo.state", state.getPath());
        server = AppServer.start();
    }

    @After public void stopServer() {
        server.stop();
        System.clearProperty("pepo.state");
    }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    private String msgs() { return server.state().optJSONObject("msgs").toString(); }

    private static List<Long> pending() { return PendingMessageEntityModel.getInstance().fetchAllPendingMessages(0, 0, true); }

    /** The device's network goes (null) or comes back, and the system says so. */
    private static void network(AppDriver d, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) d.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        d.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        d.settle();
    }

    /** A text sent in the chat goes into pending_messages, PostMessageService posts it, the row goes, the service stops. */
    @Test
    public void postGoesThroughTheSendQueue() {
        AppDriver d = annInHerChannel("Jazz Club");
        d.type("chat_edit_text", "first words").click("send").settle(3000);
        assertTrue(msgs(), msgs().contains("first words"));
        assertTrue(pending().toString(), pending().isEmpty());
        assertNull(d.service(PostMessageService.class));
    }

    /** With the server down a post fails and stays pending (status failed); when the network returns MessageRetrialService sends it. */
    @Test
    public void failedPostIsResentWhenTheNetworkReturns() {
        AppDriver d = annInHerChannel("Jazz Club");
        int port = Uri.parse(server.baseUrl()).getPort();
        network(d, false);
        server.stop();
        d.type("chat_edit_text", "sent while offline").click("send").settle(5000);
        assertEquals(1, pending().size());
        assertEquals(PendingMessageEntityModel.FAILED_STATUS, CachedEntityGetter.getInstance().getPendingMessageObject(pending().get(0)).getStatus());

        server = AppServer.start(port, 0);
        assertFalse(msgs().contains("sent while offline"));
        network(d, true);
        d.settle(3000);
        assertTrue(msgs(), msgs().contains("sent while offline"));
        assertTrue(pending().toString(), pending().isEmpty());
        assertNull(d.service(MessageRetrialService.class));
    }

    /** Retry rule: automatic retries stop once retrial_count passes 3; the posts stay pending after the server returns.
     *  The chat shows each as "Message not delivered": a tap on its row offers Resend, which sends it; so does My posts'. */
    @Test
    public void automaticRetriesStopAtTheLimitThenResendSendsThePost() {
        AppDriver d = annInHerChannel("Jazz Club");
        int port = Uri.parse(server.baseUrl()).getPort();
        network(d, false);
        server.stop();
        d.type("chat_edit_text", "first try").click("send").settle(3000);
        d.type("chat_edit_text", "second try").click("send").settle(3000);
        for (int i = 0; i < 5; i++) {
            network(d, true);
            d.settle(2000);
            network(d, false);
        }
        assertEquals(2, pending().size());
        for (long id : pending()) assertEquals(4, CachedEntityGetter.getInstance().getPendingMessageObject(id).getRetrialCount());

        server = AppServer.start(port, 0);
        network(d, true);
        d.settle(3000);
        assertFalse(msgs(), msgs().contains("first try"));
        assertEquals(2, pending().size());
        assertEquals(d.texts().toString(), 2, d.texts().stream().filter(t -> t.contains("Message not delivered")).count());

        d.clickInRow("first try", "message_overlay").click("Resend").settle(3000); // its row in the chat: the overlay over it takes the tap
        assertTrue(msgs(), msgs().contains("first try") && !msgs().contains("second try"));
        assertEquals(d.texts().toString(), 1, d.texts().stream().filter(t -> t.contains("Message not delivered")).count());
        assertEquals(1, pending().size());

        d.launch().click("My posts").await("second try", 5_000);
        assertEquals(d.texts().toString(), 1, d.texts().stream().filter(t -> t.contains("Message not delivered")).count());
        d.click("progress_bar_ll").click("Resend").settle(3000); // the failed post's overlay
        assertTrue(msgs(), msgs().contains("second try"));
        assertTrue(pending().toString(), pending().isEmpty());
    }

    /** "Resend all": posts that failed while the server was down are listed in My posts with their overlay; its Resend all sends every one. */
    @Test
    public void resendAllSendsEveryFailedPost() {
        AppDriver d = annInHerChannel("Jazz Club");
        int port = Uri.parse(server.baseUrl()).getPort();
        server.stop();
        d.type("chat_edit_text", "first try").click("send").settle(3000);
        d.type("chat_edit_text", "second try").click("send").settle(3000);
        d.back().await(MainActivity.class, 5_000);
        d.click("My posts").await("first try", 5_000);
        assertEquals(2, pending().size());

        server = AppServer.start(port, 0);
        d.click("progress_bar_ll").click("Resend all").settle(3000);
        assertTrue(msgs(), msgs().contains("first try") && msgs().contains("second try"));
        assertTrue(pending().toString(), pending().isEmpty());
    }

    /** A post the server refuses (an error answer: its channel was closed meanwhile) ends failed: it stays pending
     *  with the failed status, the server holds nothing, and the chat shows it not delivered. No snackbar over the chat
     *  the post is in; resent from My posts (the closed channel's permission now sends it to post-ama, refused too), the
     *  failure snackbar shows. */
    @Test
    public void postTheServerRefusesEndsFailed() {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = d.current().getIntent().getLongExtra("conversation_id", 0);
        server.api("12015550123", "POST", "conversation/" + cid + "/archive", "{}");
        d.type("chat_edit_text", "too late").click("send").settle(3000);
        assertFalse(msgs(), msgs().contains("too late"));
        assertEquals(1, pending().size());
        assertEquals(PendingMessageEntityModel.FAILED_STATUS, CachedEntityGetter.getInstance().getPendingMessageObject(pending().get(0)).getStatus());
        assertNull(d.find("snackbar"));
        assertTrue(d.texts().toString(), d.texts().contains("Message not delivered")); // the post's state, in the chat

        d.back().await(MainActivity.class, 5_000);
        d.click("My posts").await("too late", 5_000);
        d.click("progress_bar_ll").click("Resend"); // the snackbar lasts about 2.75 s: look before settling longer
        assertTrue(d.texts().toString(), d.find("snackbar") != null && d.texts().contains("Message posting failed in Jazz Club"));
        assertFalse(msgs(), msgs().contains("too late"));
        assertEquals(1, pending().size());
    }

    /** Losing the network, or airplane mode, shows the offline bar; regaining it hides the bar. */
    @Test
    public void offlineBarFollowsTheNetwork() {
        AppDriver d = annInHerChannel("Jazz Club");
        network(d, false);
        assertTrue(d.texts().toString(), d.texts().contains(OFFLINE));
        network(d, true);
        assertFalse(d.texts().toString(), d.texts().contains(OFFLINE));

        Settings.Global.putInt(d.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        d.app().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        d.settle();
        assertTrue(d.texts().toString(), d.texts().contains(OFFLINE));
    }

    /** A push builds a notification whose tap opens the chat its data names; the token Firebase made at the
     *  app's first start reaches the server. */
    @Test
    public void pushOpensTheChatAndTokenIsRegistered() throws Exception {
        AppDriver d = annInHerChannel("Jazz Club");
        long cid = d.current().getIntent().getLongExtra("conversation_id", 0);
        d.back().settle();

        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertTrue(server.state().getJSONObject("users").toString(), server.state().getJSONObject("users").toString().contains(token));

        d.app().startService(new Intent(d.app(), PepoFirebaseMessagingService.class)
                .putExtra("text", "Bob posted in Jazz Club").putExtra("title_text", "Jazz Club").putExtra("g", "c").putExtra("c", String.valueOf(cid)));
        d.settle();
        List<Notification> shown = shadowOf((NotificationManager) d.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Bob posted in Jazz Club", shadowOf(shown.get(0)).getContentText().toString());
        shown.get(0).contentIntent.send();
        ChatActivity chat = d.await(ChatActivity.class, 10_000);
        assertEquals(cid, chat.getIntent().getLongExtra("conversation_id", 0));
    }

    /** Opening the app from a link reports the launch to ads/app-launch-track with the link. */
    @Test
    public void launchFromALinkIsReported() throws Exception {
        AppDriver d = AppDriver.start(server);
        String link = server.baseUrl() + "c/jazz-club";
        d.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(d.app(), InitActivity.class)).settle(2000);
        String launches = server.state().getJSONArray("launches").toString();
        assertTrue(launches, launches.contains("jazz-club"));
    }
}
