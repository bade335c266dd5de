package com.talronix.pepoandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talronix.pepoandroid.start.AppDriver;
import com.talronix.pepoandroid.start.AppServer;
import com.talronix.pepoandroid.start.PhoneCamera;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Camera, gallery, photo and video editing, players - each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = AppDriver.QUALIFIERS)
public class MediaTest {
    private AppServer server;

    @Before public void startServer() { server = AppServer.start(); }

    @After public void stopServer() { server.stop(); }

    /** The phone's media store (authority "media"): tables of images and videos, queried as SQL like the platform's. */
    public static class PhoneMediaStore extends android.content.ContentProvider {
        private android.database.sqlite.SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = android.database.sqlite.SQLiteDatabase.create(null);
            for (String t : new String[] {"images", "video"})
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                        + " datetaken INTEGER, date_modified INTEGER, duration INTEGER, mime_type TEXT)");
            return true;
        }

        private static String table(android.net.Uri uri) { return uri.getPathSegments().get(1).equals("images") ? "images" : "video"; }

        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.sqlite.SQLiteQueryBuilder qb = new android.database.sqlite.SQLiteQueryBuilder();
            qb.setTables(table(uri)); // as the platform's provider: the selection goes in as WHERE (selection)
            return qb.query(db, projection, selection, args, null, null, order);
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return android.content.ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** A photo the user took earlier: a JPEG file on the phone and its media store row in the album "Camera". */
    static File addGalleryPhoto(AppDriver app, String name) throws Exception {
        return addGalleryPhoto(app, name, System.currentTimeMillis());
    }

    /** As addGalleryPhoto, with this date taken (null: none, as a saved download has). */
    static File addGalleryPhoto(AppDriver app, String name, Long dateTaken) throws Exception {
        File file = new File(app.app().getExternalFilesDir(null), name);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(200, 80, 40));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) { photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out); }
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_id", "-1739773001");
        row.put("bucket_display_name", "Camera");
        row.put("datetaken", dateTaken);
        row.put("date_modified", System.currentTimeMillis() / 1000);
        row.put("mime_type", "image/jpeg");
        app.app().getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** A video the user took earlier: an MP4 file, its media store row in the album "Camera", and (as the phone's decoder gives) its frame and duration. */
    private static File addGalleryVideo(AppDriver app, String name) throws Exception {
        File file = new File(app.app().getExternalFilesDir(null), name);
        java.nio.file.Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm'});
        phoneDecodes(file);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("bucket_id", "-1739773001");
        row.put("bucket_display_name", "Camera");
        row.put("datetaken", System.currentTimeMillis());
        row.put("date_modified", System.currentTimeMillis() / 1000);
        row.put("duration", 3000);
        row.put("mime_type", "video/mp4");
        app.app().getContentResolver().insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        return file;
    }

    /** As the phone's decoder gives for this video: its middle frame (thumbnails) and a 3 s duration. */
    private static void phoneDecodes(File file) {
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(320, 240, android.graphics.Bitmap.Config.ARGB_8888);
        frame.eraseColor(android.graphics.Color.GREEN);
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(file.getAbsolutePath());
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(source, 1_500_000, frame); // the middle frame (thumbnails)
        int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                android.media.MediaMetadataRetriever.METADATA_KEY_BITRATE, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION};
        String[] values = {"3000", "320", "240", "800000", "0"};
        for (int i = 0; i < keys.length; i++) org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
    }

    /** As a phone: a back camera, and the user grants the permissions the camera asks for. */
    private static void phoneWithCamera(AppDriver app) {
        PhoneCamera.install(app.app());
    }

    /** The user holds the view with this id name down for ms (its long press fires as a device's does), then lets go. */
    private static AppDriver hold(AppDriver app, String id, long ms) {
        android.view.View v = app.usable(id);
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        app.settle(ms);
        t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        return app.settle();
    }

    /** Ann signs up and starts a channel through the app's own screens; the chat opens. */
    private AppDriver annInHerChannel(String title) {
        AppDriver d = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        d.click("add_view").click("create_a_channel").type("chat_title_edit", title).click("next_page").click("start_live_chat_button");
        d.await(ChatActivity.class, 5000);
        return d.settle(2000);
    }

    /** Ann opens a secret chat with Bob (who follows her) from his profile. */
    private AppDriver annInSecretChatWithBob() {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        server.api("15550002222", "POST", "user/update-profile", "{\"full_name\":\"Bob Stone\"}");
        server.api("15550002222", "POST", "user/1/follow", "{}");
        app.click("profile_view").await("followers_count", 5_000);
        app.click("followers_count").click("Bob Stone").await(UserProfileActivity.class, 5_000);
        app.await("send_secret_message", 5_000);
        app.click("send_secret_message").await(ChatActivity.class, 5_000);
        return app.settle(2000);
    }

    /** The only message on the server (its JSON). */
    private org.json.JSONObject onlyMessage() throws Exception {
        org.json.JSONObject msgs = server.state().getJSONObject("msgs");
        assertEquals(msgs.toString(), 1, msgs.length());
        return msgs.getJSONObject(msgs.keys().next());
    }

    /** Secret chat: the chat's camera, a shot, the photo editor (caption), Send: the photo is posted in the secret chat. */
    @Test
    public void postsCameraPhotoInSecretChat() throws Exception {
        AppDriver app = annInSecretChatWithBob();
        phoneWithCamera(app);
        app.click("camera_icon").await(CameraActivity.class, 5_000);
        app.press("btn_capture").await("caption", 5_000);
        app.keyIn("caption", "Just for you").click("send").await(ChatActivity.class, 5_000);
        app.settle(3000);
        org.json.JSONObject content = onlyMessage().getJSONObject("content");
        assertEquals("Just for you", content.getString("text"));
        assertEquals(1, content.getJSONArray("attachments").length());
    }

    /** Secret chat: the chat's gallery button, a video of the phone's gallery, the video editor (caption), Send: the video is posted. */
    @Test
    public void postsGalleryVideoInSecretChat() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInSecretChatWithBob();
        phoneWithCamera(app);
        addGalleryVideo(app, "VID_0001.mp4");
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await("caption", 5_000);
        app.keyIn("caption", "Our trip").click("send").await(ChatActivity.class, 5_000);
        app.settle(3000);
        org.json.JSONObject content = onlyMessage().getJSONObject("content");
        assertEquals("Our trip", content.getString("text"));
        assertTrue(server.state().getJSONObject("uploads").toString(), server.state().getJSONObject("uploads").toString().contains("video\\/mp4"));
    }

    /** Secret chat: the camera's button held records a clip; let go, the video editor (caption), Send: the video is posted. */
    @Test
    public void postsRecordedVideoInSecretChat() throws Exception {
        AppDriver app = annInSecretChatWithBob();
        phoneWithCamera(app);
        app.click("camera_icon").await(CameraActivity.class, 5_000);
        File[] takes = com.talronix.pepoandroid.helpers.FileUtils.getCacheDir(app.app(), "video-cache").listFiles(File::isDirectory);
        assertEquals(1, takes.length); // the camera's folder for this recording
        phoneDecodes(new File(takes[0], "Part1.mp4"));
        hold(app, "btn_capture", 2_000).await("caption", 5_000);
        app.keyIn("caption", "Recorded for you").click("send").await(ChatActivity.class, 5_000);
        app.settle(3000);
        assertEquals("Recorded for you", onlyMessage().getJSONObject("content").getString("text"));
        assertTrue(server.state().getJSONObject("uploads").toString(), server.state().getJSONObject("uploads").toString().contains("video\\/mp4"));
    }

    /** Channel: a gallery video goes to the composer; its preview plays full screen; back returns where it stopped, and it is posted. */
    @Test
    public void playsPickedVideoFullScreenAndPostsIt() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        addGalleryVideo(app, "VID_0002.mp4");
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await(MessageCreationActivity.class, 5_000);
        app.await("video_image", 5_000);
        FullScreenVideoPlayerActivity player = app.click("video_image").await(FullScreenVideoPlayerActivity.class, 5_000);
        ((android.widget.VideoView) app.view("surface")).seekTo(1_200); // played to 1.2 s
        app.back().await(MessageCreationActivity.class, 5_000);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(player).getResultCode()); // it returns where it stopped, still playing
        assertEquals(1_200, shadowOf(player).getResultIntent().getIntExtra("seek_time", -1));
        assertTrue(shadowOf(player).getResultIntent().getBooleanExtra("is_playing", false));
        app.type("edit_text", "Live set").click("next_page").click("post").settle(3000);
        assertEquals("Live set", onlyMessage().getJSONObject("content").getString("text"));
        assertTrue(server.state().getJSONObject("uploads").toString(), server.state().getJSONObject("uploads").toString().contains("video\\/mp4"));
    }

    /** Embedded link video (chat): Ann writes a video link in the composer (the server processes it), posts; the chat shows its video, whose image opens the post's page, where it plays. */
    @Test
    public void playsPostedVideoLinkFromChat() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        addGalleryPhoto(app, "IMG_0002.jpg");
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await(MessageCreationActivity.class, 5_000);
        app.click("remove_button").type("edit_text", "Last night's set https://media.example/clips/live-set.mp4").settle(2000); // instead of the photo, a link
        app.click("next_page").click("post").await(ChatActivity.class, 5_000);
        app.settle(3000).click("image").await(MessageDetailActivity.class, 5_000);
        android.widget.VideoView video = (android.widget.VideoView) app.settle(2000).view("video_surface");
        assertTrue(video.isShown());
        assertEquals("https://media.example/clips/live-set.mp4", shadowOf(video).getVideoURIString());
        android.media.MediaPlayer player = new android.media.MediaPlayer(); // as the phone's player, once the video is ready
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(video.isPlaying());
    }

    /** Channel cover: the details' photo button opens the gallery; "Choose Pepo Cover", a cover: the channel's cover is saved. */
    @Test
    public void picksChannelCoverFromGallery() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        app.click("toolbar").await("edit_photo", 5_000);
        app.click("edit_photo").await(GalleryActivity.class, 5_000);
        app.click(((android.widget.GridView) app.await("images", 5_000)).getChildAt(1)); // the "Pepo cover" tile
        app.click(((android.widget.GridView) app.await("pepo_covers_grid_view", 5_000)).getChildAt(2));
        app.await(ChatActivity.class, 5_000);
        app.settle(2000);
        org.json.JSONObject convs = server.state().getJSONObject("convs");
        assertEquals(convs.toString(), "2", convs.getJSONObject(convs.keys().next()).optString("coverId"));
    }

    /** Channel cover, image search: the gallery's web-search tile, a query, a result, the crop, Save: the found image is the cover. */
    @Test
    public void picksChannelCoverFromImageSearch() throws Exception {
        String sunset = server.uploadPhoto("15550002222", "sunset.jpg", android.graphics.Color.rgb(240, 140, 40)); // Bob's photo on the server
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        app.click("toolbar").await("edit_photo", 5_000);
        app.click("edit_photo").await(GalleryActivity.class, 5_000);
        app.click(((android.widget.GridView) app.await("images", 5_000)).getChildAt(2)); // the web-search tile
        app.type("search_txt", "Sunset").submit("search_txt");
        app.click(((android.widget.GridView) app.await("search_results_grid_view", 5_000)).getChildAt(0));
        app.await(ChatActivity.class, 5_000);
        app.await("edit_photo_save", 10_000); // shown once the found photo is in the crop
        app.click("edit_photo_save").settle(3000);
        org.json.JSONObject convs = server.state().getJSONObject("convs");
        String image = convs.getJSONObject(convs.keys().next()).getString("image");
        assertEquals(2, server.state().getJSONObject("uploads").length()); // the found photo's crop, uploaded
        assertTrue(image, image.contains("/files/") && !image.equals(sunset));
    }

    /** Channel cover, camera: the gallery's camera tile, a shot, the crop, Save: the photo is the cover; back in the app later, the crop stays closed. */
    @Test
    public void takesChannelCoverWithCamera() throws Exception {
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        app.click("toolbar").await("edit_photo", 5_000);
        app.click("edit_photo").await(GalleryActivity.class, 5_000);
        app.click(((android.widget.GridView) app.await("images", 5_000)).getChildAt(0)); // the camera tile
        app.await(CameraActivity.class, 5_000);
        app.press("btn_capture").await(ChatActivity.class, 5_000);
        app.await("edit_photo_save", 5_000);
        app.click("edit_photo_save").settle(3000);
        org.json.JSONObject convs = server.state().getJSONObject("convs");
        String image = convs.getJSONObject(convs.keys().next()).getString("image");
        assertTrue(image, image.contains("/files/" + server.state().getJSONObject("uploads").keys().next() + "/"));
        app.leaveAndReturn();
        assertTrue(!app.find("edit_photo_save").isShown());
    }

    /** A new channel's cover, camera: the creation screen's cover, the camera tile, a shot, the crop, Save: the cover is cut to the cover's shape. */
    @Test
    public void takesNewChannelCoverWithCamera() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        phoneWithCamera(app);
        app.click("add_view").click("create_a_channel").type("chat_title_edit", "Jazz Club").click("next_page");
        app.click("cover_photo").await(GalleryActivity.class, 5_000);
        app.click(((android.widget.GridView) app.await("images", 5_000)).getChildAt(0)); // the camera tile
        app.await(CameraActivity.class, 5_000);
        app.press("btn_capture").await(ChannelCreationActivity.class, 5_000);
        app.settle().click("edit_photo_save").settle(3000).click("start_live_chat_button").await(ChatActivity.class, 5_000);
        org.json.JSONObject convs = server.state().getJSONObject("convs");
        android.graphics.BitmapFactory.Options cover = new android.graphics.BitmapFactory.Options();
        cover.inJustDecodeBounds = true;
        try (java.io.InputStream in = new java.net.URL(convs.getJSONObject(convs.keys().next()).getString("image")).openStream()) { android.graphics.BitmapFactory.decodeStream(in, null, cover); }
        assertEquals("640x356", cover.outWidth + "x" + cover.outHeight); // the 640x480 shot, cut to the cover's 720x400 shape
    }

    /** Chat: the chat's gallery button, an album of the phone's gallery, a photo, the editor, and the photo is posted. */
    @Test
    public void postsGalleryPhotoFromChat() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        addGalleryPhoto(app, "IMG_0001.jpg");
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await(MessageCreationActivity.class, 5_000);
        app.type("edit_text", "Sunset at the club").click("next_page").click("post").settle(3000);
        org.json.JSONObject msgs = server.state().getJSONObject("msgs");
        org.json.JSONObject content = msgs.getJSONObject(msgs.keys().next()).getJSONObject("content");
        assertEquals("Sunset at the club", content.getString("text"));
        assertEquals(1, content.getJSONArray("attachments").length());
        org.json.JSONObject uploads = server.state().getJSONObject("uploads");
        assertEquals("image/jpeg", uploads.getJSONObject(uploads.keys().next()).getString("type"));
    }

    /** Chat: a photo with no date taken (a saved download) is listed in its album, picked and posted. */
    @Test
    public void postsUndatedGalleryPhotoFromChat() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInHerChannel("Jazz Club");
        phoneWithCamera(app);
        addGalleryPhoto(app, "IMG_0005.jpg", null);
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await(MessageCreationActivity.class, 5_000);
        app.type("edit_text", "Saved flyer").click("next_page").click("post").settle(3000);
        org.json.JSONObject content = onlyMessage().getJSONObject("content");
        assertEquals("Saved flyer", content.getString("text"));
        assertEquals(1, content.getJSONArray("attachments").length());
    }

    /** Secret chat: a gallery video, the video editor: a location added, then removed, Send: the video is posted without it. */
    @Test
    public void postsGalleryVideoWithoutRemovedLocation() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = annInSecretChatWithBob();
        phoneWithCamera(app);
        addGalleryVideo(app, "VID_0003.mp4");
        app.click("gallery_icon").await(CameraActivity.class, 5_000);
        app.click("Camera").click("gallery_album_picture").await("caption", 5_000);
        app.click("add_location").type("search", "park").click("Hyde Park");
        app.click("location_remove").keyIn("caption", "Our walk").click("send").await(ChatActivity.class, 5_000);
        app.settle(3000);
        org.json.JSONObject content = onlyMessage().getJSONObject("content");
        assertEquals("Our walk", content.getString("text"));
        assertTrue(content.toString(), !content.has("tagged_place"));
    }

    /** Edit profile: the editor's photo, the camera screen's gallery, a photo of the phone's gallery, the crop, Save: the cropped photo becomes the profile picture. */
    @Test
    public void changesProfilePhotoInEditor() throws Exception {
        org.robolectric.Robolectric.setupContentProvider(PhoneMediaStore.class, "media");
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee");
        phoneWithCamera(app);
        addGalleryPhoto(app, "IMG_0004.jpg");
        app.click("profile_view").await("Edit profile", 5_000);
        app.click("Edit profile").await("profile_pic", 5_000);
        app.click("profile_pic").await(CameraActivity.class, 5_000);
        app.click("btn_gallery").click("Camera").click("gallery_album_picture").await("updateButton", 5_000);
        app.click("updateButton").await(MyUserProfileActivity.class, 5_000);
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) app.settle(3000).view("profile_pic")).getDrawable()).getBitmap();
        int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2); // the editor shows the picked photo (200, 80, 40)
        assertTrue(Integer.toHexString(px), Math.abs(android.graphics.Color.red(px) - 200) < 10 && Math.abs(android.graphics.Color.green(px) - 80) < 10);
        app.click("save").settle(3000);
        String img = server.state().getJSONObject("users").getJSONObject("1").getString("img");
        assertTrue(img, img.contains("/files/" + server.state().getJSONObject("uploads").keys().next() + "/"));
    }

    /** Profile: sign-up's photo button, a camera shot, the crop, and the cropped photo is uploaded as the profile picture. */
    @Test
    public void takesProfilePhotoWithCameraAndCrop() throws Exception {
        AppDriver app = AppDriver.start(server).signUpByPhone("2015550123", "Ann Lee", "UpdateProfileFragment");
        phoneWithCamera(app);
        app.click("camera").await(CameraActivity.class, 5_000);
        app.press("btn_capture").await("updateButton", 5_000); // the shot opens in the round cropper
        app.click("updateButton").await(ProfileSetupActivity.class, 5_000);
        app.type("fullname", "Ann Lee").click("next").signUpByPhone("2015550123", "Ann Lee");
        String img = server.state().getJSONObject("users").getJSONObject("1").getString("img");
        String uploaded = server.state().getJSONObject("uploads").keys().next();
        assertTrue(img, img.contains("/files/" + uploaded + "/"));
    }
}
