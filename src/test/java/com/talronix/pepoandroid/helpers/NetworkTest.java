/*
 * Exercises the app's network code against a local AppServer that is started fresh for each test.
 * Its base url is published as the api.base system property. Each test first signs up a new user
 * through login(), then waits for callbacks with await(). await() keeps idling the Robolectric
 * main looper, so responses, listener calls and local broadcasts posted there get delivered.
 * Results pass from the callbacks to the test through AtomicReference holders and lists that the
 * await conditions poll. tearDown disconnects the socket singleton before stopping the server.
 */
package com.talronix.pepoandroid.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserStatisticsModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.CurrentUserParser;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.start.AppServer;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The network client against the replacement server: a request through ApiJsonRequest lands in the local tables, an
 * image goes up through GetConnectionParams and UploadPhotoTask and comes back at its url, and a socket push reaches
 * the app's local broadcast. Each test signs a new user in through the server's login and OTP endpoints.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetworkTest {
    /**
     * Static so it keeps counting across tests in the same run; login() turns each value into a
     * different phone number, so every call signs up a user that does not exist yet.
     */
    private static int phoneSeq = 1000;
    private AppServer server;
    private Context app;

    @Before
    public void setUp() {
        // Started before the property is set, since the value stored is this running server's base
        // url.
        server = AppServer.start();
        System.setProperty("api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The disconnect runs before the server stops, so the singleton closes its connection
        // while the other end is still up.
        SocketHelper.getInstance().disconnect();
        server.stop();
    }

    @Test
    public void apiResponseLandsInLocalTables() throws Exception {
        int userId = login();
        // Cleared before the request, so the selectById check at the end cannot be met by entries
        // left from earlier.
        UserStatisticsModel.getInstance().clearModelData();
        AtomicReference<List<String>> tabs = new AtomicReference<>();
        UserRequests requests = new UserRequests();
        requests.setProfileTabsListener(new UserRequests.ProfileTabsListener() {
            // Only the success callback records anything; an error or failure leaves tabs null,
            // and the test then fails by timing out in await.
            @Override public void onProfileTabsLoaded(long id, String updateProfileRequest, List<String> t) { tabs.set(t); }
            @Override public void onProfileTabsError(ApiError error) { }
            @Override public void onProfileTabsFailure(VolleyError error) { }
        });
        requests.loadProfileTabs(userId);
        await(() -> tabs.get() != null, 10_000);
        // The test passes only if the answer reached the listener with a conversations tab and
        // also left a statistics entry for the signed-in user.
        assertTrue(tabs.get().contains("conversations"));
        assertNotNull(UserStatisticsModel.getInstance().selectById(userId));
    }

    @Test
    public void imageUploadsAndIsServedBack() throws Exception {
        login();
        File photo = new File(app.getCacheDir(), "net_photo.jpg");
        // A 40 by 30 solid red bitmap; these are the dimensions the end of the test checks on the
        // image served back.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Written as JPEG at quality 90 into the cache file whose name keys the parameter
            // request below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AtomicReference<UploadInfo> info = new AtomicReference<>();
        // Asks for upload parameters for one image, named by its file name, and no videos;
        // onSuccess picks out that image's UploadInfo by the same name, and it supplies the id,
        // upload url, upload params and later the download url.
        new GetConnectionParams(new JSONArray().put(photo.getName()), new JSONArray(), new GetConnectionParams.ParamsListener() {
            @Override public void onSuccess(long id, String s, long t, HashMap<String, UploadInfo> images, HashMap<String, UploadInfo> videos) {
                info.set(images.get(photo.getName()));
            }
            @Override public void onFailure(long id) { }
        }).executeOnExecutor(AppGlobals.taskExecutor);
        await(() -> info.get() != null, 10_000);

        ArrayList<PhotoUploadItem> items = new ArrayList<>();
        items.add(new PhotoUploadItem("image", info.get().getId(), photo.getAbsolutePath(), info.get().getUploadUrl(),
                info.get().getUploadParams(), null, bitmap, new float[6]));
        UploadPhotoTask task = new UploadPhotoTask(items);
        // Errors set false rather than leaving null, so await ends at once and the assertEquals
        // below reports the failure instead of a timeout.
        AtomicReference<Boolean> done = new AtomicReference<>();
        task.setListener(new UploadPhotoTask.UploadListener() {
            @Override public void onProgress(long id, String nonce, long parent, long failureType, int progress) { }
            @Override public void onUploadError(long nonce, long postId) { done.set(false); }
            @Override public void onComplete(long nonce, String id, long postId, long ownerId, boolean merged) { done.set(true); }
        });
        task.uploadAll();
        await(() -> done.get() != null, 15_000);
        assertEquals(Boolean.TRUE, done.get());

        // Read back the way the app shows images: the image loader on the sorted queue.
        AtomicReference<Bitmap> back = new AtomicReference<>();
        // A response without a bitmap is ignored and only a non-null one ends the wait; an error
        // fails the test from inside the listener.
        VolleyManager.getImageLoader().get(info.get().getDownloadUrl(), new ImageLoader.ImageListener() {
            @Override public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) { }
            @Override public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                if (response.getBitmap() != null) back.set(response.getBitmap());
            }
            @Override public void onErrorResponse(VolleyError error) { throw new AssertionError("not served: " + error, error); }
        });
        await(() -> back.get() != null, 10_000);
        // A 40 by 30 result shows that the image stored and served back kept the uploaded size.
        assertEquals(40, back.get().getWidth());
        assertEquals(30, back.get().getHeight());
    }

    @Test
    public void socketPushReachesBroadcast() throws Exception {
        login();
        List<String> views = new ArrayList<>();
        // Registered before connecting so that no view push is missed; LocalBroadcastManager
        // delivers on the main looper, which await keeps idling.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { views.add(intent.getStringExtra("data")); }
        }, new IntentFilter("view"));
        SocketHelper.getInstance().connect();
        await(() -> SocketHelper.getInstance().isConnected(), 15_000);

        AtomicReference<JSONObject> started = new AtomicReference<>();
        JSONObject body = new JSONObject().put("conversation", new JSONObject().put("title", "Socket check").put("visibility", "publicly"));
        // Starts a public conversation; the wait needs both the HTTP answer and at least one view
        // broadcast, because the push may land before or after the response.
        VolleyManager.getRequestQueue().add(new ApiJsonRequest(1, "api/v1/conversation/start", body, null, started::set, null));
        await(() -> started.get() != null && !views.isEmpty(), 10_000);

        // The id from the start answer must match the entity_id of the first activity in the first
        // view push, which ties that push to this conversation.
        long convId = started.get().getJSONObject("data").getJSONObject("conversation").getLong("id");
        JSONObject pushed = new JSONObject(views.get(0));
        assertEquals("activities", pushed.getString("result_type"));
        assertEquals(convId, pushed.getJSONArray("activities").getJSONObject(0).getLong("entity_id"));
        assertTrue(pushed.getBoolean("data_source_node")); // went through NodeDataListener (DataProcessor) first

        // chatQueue: a post in the channel comes back to its members as "messages" on chatId_<id>.
        List<String> chat = new ArrayList<>();
        // Subscribed to this conversation's chat action before posting, so the echo cannot arrive
        // unheard.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { chat.add(intent.getStringExtra("data")); }
        }, new IntentFilter("chatId_" + convId));
        JSONObject post = new JSONObject().put("content", new JSONObject().put("text", "hello")).put("device_message_id", "net-1");
        // No success listener is given; the only check is that some chat broadcast carries
        // result_type messages before the timeout.
        VolleyManager.getRequestQueue().add(new ApiJsonRequest(1, "api/v1/conversation/" + convId + "/post-message", post, null, null, null));
        await(() -> chat.stream().anyMatch(d -> d.contains("\"result_type\":\"messages\"")), 10_000);
    }

    /** Signs a new user up: login, the OTP the server made, otp-verification stored by the app's CurrentUserParser. */
    private int login() throws Exception {
        // For example, phoneSeq 1000 gives 5551210000, with the E.164 form +15551210000 sent
        // alongside it.
        String phone = "55512" + (phoneSeq++) + "0";
        JSONObject login = new JSONObject().put("intent", "signup").put("phone_no", phone).put("dialing_code", "1")
                .put("e164_phone_number", "+1" + phone).put("suppress_error", true);
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        VolleyManager.getRequestQueue().add(new ApiJsonRequest(1, "api/v1/user/login", login, null, sent::set, null));
        await(() -> sent.get() != null, 10_000);
        assertTrue(sent.get().toString(), sent.get().getBoolean("success"));

        // The OTP is read straight from the server object under the same E.164 number that the
        // login body carries.
        String otp = server.otpFor("+1" + phone);
        // The copy goes through the string form, so adding otp leaves the login object untouched;
        // verify holds every login field plus otp.
        JSONObject verify = new JSONObject(login.toString()).put("otp", otp);
        AtomicReference<JSONObject> verified = new AtomicReference<>();
        VolleyManager.getRequestQueue().add(new ApiJsonRequest(1, "api/v1/user/otp-verification", verify, null, r -> {
            // Runs before verified is set, so the isUserLoggedIn check after await already sees
            // what the parser stored.
            new CurrentUserParser(r);
            verified.set(r);
        }, null));
        await(() -> verified.get() != null, 10_000);
        // The response text is the assertion message, so a failed verification shows what the
        // server answered.
        assertTrue(verified.get().toString(), CommonUtils.isUserLoggedIn());
        return UserPreferences.getInstance().getUserId();
    }

    /** Runs the main looper until cond holds (Volley and the socket answer on their own threads). */
    private static void await(BooleanSupplier cond, long ms) throws InterruptedException {
        // The deadline is in wall-clock time, because the looper time that idleFor advances is
        // separate.
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            // Each round advances the main looper by 20 ms of Robolectric time and then sleeps 20
            // ms of real time, so posted main-thread work runs while the other threads get time to
            // answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
