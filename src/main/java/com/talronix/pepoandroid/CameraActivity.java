/*
 * Runs a capture-and-edit flow in one activity. It reads the launch extras, then places a gallery,
 * an edit screen or the camera in one container, and swaps in each later screen with a fragment
 * transaction. Callbacks from those fragments branch on the launching source string to crop, hand
 * the image to the Adobe editor, show an edit fragment, or finish with a result bundle. A private
 * list of FragmentHolder entries mirrors the fragment back stack: every method that adds a
 * back-stack entry also adds a holder, and onBackPressed pops both so currentFragment can be
 * restored. Adobe editor results are recorded in onActivityResult and handled in onPostResume, and
 * clearStack makes onStop empty the fragments once a result has been set.
 */
package com.talronix.pepoandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.Log;
import android.widget.FrameLayout;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.filters.ToolsFactory;
import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.fragments.EditPhotoFragment;
import com.talronix.pepoandroid.fragments.EditVideoFragment;
import com.talronix.pepoandroid.fragments.GalleryAlbumsFragment;
import com.talronix.pepoandroid.fragments.GalleryImageFragment;
import com.talronix.pepoandroid.fragments.GpuImageCameraFragment;
import com.talronix.pepoandroid.fragments.ImageAlbumFragment;
import com.talronix.pepoandroid.fragments.RectangularCropperFragment;
import com.talronix.pepoandroid.fragments.SelectFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.FragmentHolder;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as the single listener for every child fragment, so each fragment reports back through
 * these callbacks rather than through its own navigation.
 */
public class CameraActivity extends BaseActivity implements EditPhotoFragment.EditPhotoFragmentListener,
        EditVideoFragment.EditVideoListener,
        GalleryAlbumsFragment.AlbumSelectionListener,
        GalleryImageFragment.OnGalleryImageInteractionListener,
        GpuImageCameraFragment.OnGpuImageCameraFragmentInteractionListener,
        ImageAlbumFragment.OnAlbumActionListener,
        RectangularCropperFragment.ImageCropListener, SelectFragment.OnSelectListener, LocationFragment.LocationFragmentListener {
  /**
   * Gates every Log.d call in this class; with the value false, nothing is logged.
   */
  private static boolean DEBUG = false;

  /**
   * Assigned at construction and again in onCreate. All transactions go through this field except
   * those in openRectCropper and openLocationPicker, which fetch the manager themselves.
   */
  FragmentManager fragmentManager = getSupportFragmentManager();
  /**
   * Kept so onDestroy can unregister the same listener instance that onCreate registered.
   */
  private FragmentManager.OnBackStackChangedListener backStackListener;

  /**
   * Becomes true when media comes from a gallery pick or back from the Adobe editor, and false
   * when a preview is closed. It is passed into the edit fragments and the result bundles.
   */
  private boolean fromGallery;
  /**
   * Both come from the extras and default to 0 when absent. messageId replaces chatId as source_id
   * only on the accept-AMA page.
   */
  private long chatId, messageId;
  private long tempMessageId;
  /**
   * When true, onCreate opens the edit screen directly, and onBackPressed treats that edit screen
   * as the root and cancels.
   */
  private boolean openEditMedia;
  boolean showRectCropper;
  /**
   * The most recent media path from the extras, a gallery pick or a camera capture. showEditPhoto
   * reads it.
   */
  private String localMediaPath;
  /**
   * Launch source read from the extras. Every is* predicate calls equalsIgnoreCase on it, so the
   * extra must be present or those calls throw NullPointerException.
   */
  String source;
  private String location;
  Editable chatText;
  private String subKind;
  private boolean isVideo;
  /**
   * Timestamped .jpg path fixed in onCreate. The Adobe editor writes its output here and
   * onPostResume reads the edited image back from it.
   */
  private File outputFile;

  /**
   * onActivityResult only stores these values. onPostResume processes them later, after the
   * activity has resumed its fragments, so the fragment transaction in showEditPhotoWithSize runs
   * in a resumed state.
   */
  private boolean hasActivityResult;
  private int requestCode, resultCode;
  Intent resultIntent;
  public boolean isAddReplyPage() {
    return source.equalsIgnoreCase("add_reply_page");
  }

  private boolean isStartChatPage() {
    return source.equalsIgnoreCase("start_chat_page");
  }

  /**
   * These tags label the fragment transactions and are recorded in FragmentHolder entries. The
   * gallery screens use the literals "Upload Photo" and "Choose Photo" instead.
   */
  private final String editPhotoTag = "Edit Photo";
  private final String previewTag = "Preview";
  private final String cameraTag = "Camera";
  private final String selectTag = "Select";
  private final String cropTag = "Crop";
  private final String locationTag = "Get Location";
  /**
   * Set just before each finish() in this class. onStop clears the fragment back stack only when
   * it is true.
   */
  private boolean clearStack;
  /**
   * The fragment this class treats as showing. onBackPressed and refreshNetworkViews branch on its
   * type, so every screen change must update it.
   */
  private Fragment currentFragment = null;
  public Fragment getCurrentFragment() {
    return currentFragment;
  }
  /**
   * Directory where both cropper callbacks write their JPEG output.
   */
  private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");


  /**
   * Launch flags from the extras. When a flag is missing, getBoolean returns false, which
   * overrides the true initial value of showVideo.
   */
  boolean showVideo = true;
  boolean justGallery = false;
  boolean justCamera = false;
  /**
   * Root container for every fragment. It gets a reference to this activity, which onDestroy
   * clears.
   */
  CustomFrameLayout homeLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getExtras() must be non-null. Missing long keys read as 0 and missing strings as null.
    Bundle extras = getIntent().getExtras();
    chatId = extras.getLong("chat_id");
    messageId = extras.getLong("message_id");
    CharSequence chatTextExtra = extras.getCharSequence("chat_text");
    // Copies the incoming text into an Editable for the edit fragments; a missing extra stays
    // null.
    chatText = chatTextExtra == null ? null : Editable.Factory.getInstance().newEditable(chatTextExtra);
    source = extras.getString("source");
    location = getIntent().getStringExtra("location");
    showRectCropper = getIntent().getBooleanExtra("show_rect_cropper", false);
    tempMessageId = extras.getLong("temp_message_id");
    justGallery = extras.getBoolean("just_gallery");
    justCamera = extras.getBoolean("just_camera");
    showVideo = extras.getBoolean("show_video");
    isVideo = extras.getBoolean("is_video");
    fromGallery = extras.getBoolean("from_gallery", false);
    subKind = extras.getString("sub_kind");
    openEditMedia = extras.getBoolean("open_edit_media");
    localMediaPath = extras.getString("media_path");

    // Profile, edit-profile and rectangular-crop flows handle still images only, so video is
    // turned off before any screen is built.
    if (isProfilePage() || isEditProfile() || showRectCropper) {
      showVideo = false;
    }
    setContentView(R.layout.activity_camera);
    File outputDir = CommonUtils.getCacheDirectory();
    // Names the output file by the current milliseconds. If the shared cache directory cannot be
    // created, it falls back to the app cache directory.
    boolean isDirPresent = true;
    if (!outputDir.exists()) {
      isDirPresent = outputDir.mkdirs();
    }
    if (isDirPresent) {
      outputFile = new File(outputDir + "/" + System.currentTimeMillis() + ".jpg");
    } else {
      outputFile = new File(FileUtils.getCacheDir(AppGlobals.application, "cache") + "/" + System.currentTimeMillis() + ".jpg");
    }
    // Picks the first screen in priority order: justGallery beats openEditMedia, which beats the
    // camera.
    if (justGallery) {
      onGalleryRequested();
    }
    else if (openEditMedia) {
      if (isVideo) {
        showEditVideo(localMediaPath, false);
      } else {
        showEditPhoto();
      }
    } else {
      showCamera(justCamera);
    }

    homeLayout = (CustomFrameLayout) findViewById(R.id.home_layout);
    homeLayout.setActivity(this);
    FrameLayout networkViewFrameLayout = (FrameLayout) findViewById(R.id.connectivity_view);
    FrameLayout.LayoutParams errorMessageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    // The network views get full-width layout params with a top margin equal to the screen height.
    errorMessageLayoutParams.topMargin = AppGlobals.screenHeight;
    initViews(networkViewFrameLayout);
    setViewLayoutParams(errorMessageLayoutParams);

    fragmentManager = getSupportFragmentManager();
    // The error banner depends on which fragment is showing, so it is refreshed on every
    // back-stack change.
    backStackListener = new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
        refreshNetworkViews();
      }
    };
    fragmentManager.addOnBackStackChangedListener(backStackListener);
  }




  @Override
  public void onAlbumSelected(String bucketId, String albumName) {
    // Pushes the album's image grid over the album list. The holder records the list fragment so a
    // back press restores it as current.
    ImageAlbumFragment fragment = ImageAlbumFragment.newInstance(bucketId, albumName, showVideo);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, "Choose Photo");
    fragmentTransaction.addToBackStack("Upload Photo");
    fragmentStack.add(new FragmentHolder(currentFragment, "Choose Photo"));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent result) {
    super.onActivityResult(requestCode, resultCode, result);
    // Records the result only; see onPostResume.
    hasActivityResult = true;
    this.requestCode = requestCode;
    this.resultCode = resultCode;
    resultIntent = result;

  }


  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (DEBUG) Log.d("CameraActivity", "On Post Resume");
    // Acts only on request code 218, the Adobe editor launched in openAdobeEditor, with RESULT_OK.
    // Any other result just has its fields reset.
    if (hasActivityResult) {
      if(resultIntent == null)
        return;
      if (requestCode == 218 && resultCode == RESULT_OK) {
        Bundle b = resultIntent.getExtras();
        if (b != null) {
          fromGallery = true;
          boolean isImageChanged = b.getBoolean("bitmap-changed");
          if (DEBUG) Log.d("CameraActivity", "Image changed? " + isImageChanged + "\n\t localMediaPath = " +
              localMediaPath + "\n\t outputFile = " + outputFile +
              "\n\t EXTRA_OUTPUT = " + b.getString("output", "[NULL]"));
        }
        // Conversation flows return the edited image straight to the caller with its pixel size.
        // Other flows open the edit screen on the edited file with a zero touch point.
        if (isConversationMessageFlow()) {
          // A sample size of 1 decodes at full resolution, so width and height are the real
          // dimensions of the edited file.
          Bitmap mBitmap = BitmapUtils.decodeFileWithSample(outputFile.getAbsolutePath(), 1);
          int width = mBitmap.getWidth();
          int height = mBitmap.getHeight();
          Intent intent = new Intent();
          Bundle data = new Bundle();
          data.putBoolean("video", false);
          data.putLong("chat_id", chatId);
          data.putString("source", source);
          // Example: on accept_ama_page, source_id carries messageId; on message_creation_flow, it
          // carries chatId.
          data.putLong("source_id", isAcceptAmaPage() ? messageId : chatId);
          data.putString("temp_file_name", outputFile.getAbsolutePath());
          data.putLong("temp_message_id", tempMessageId);
          data.putInt("width", width);
          data.putInt("height", height);
          data.putBoolean("from_gallery", fromGallery);
          data.putBoolean("message_creation_flow", true);
          intent.putExtras(data);
          setResult(Activity.RESULT_OK, intent);
          clearStack = true;
          finish();
        } else {
          showEditPhotoWithSize(outputFile.getAbsolutePath(), 0, 0);
        }
      }
      // Resetting these fields stops a later resume from replaying the same result.
      hasActivityResult = false;
      resultIntent = null;
      requestCode = 0;
      resultCode = 0;
    }
  }

  @Override
  public void canPause() {
    onBackPressed();
  }

  @Override
  public void onImageSelected(String imagePath) {
    localMediaPath = imagePath;
    fromGallery = true;
    // Routes a gallery image by source. Profile and rectangular-crop flows go to a cropper; chat,
    // creation, accept-AMA, details and reply pages go to the Adobe editor. Any other source, such
    // as start_chat_page, leaves the screen unchanged apart from the two fields set above.
    if (isProfilePage() || isEditProfile() || showRectCropper) {
      routeToCropper(imagePath, 0, 0);
    } else if (isChatPage() || isMessageCreationFlow() || isAcceptAmaPage()) {
      openAdobeEditor(imagePath);
    } else if (isMessageDetailsPage() || isAddReplyPage()) {
      openAdobeEditor(imagePath);
    }
  }

  /**
   * Delegates to onImageConfirmed, which picks the GalleryImageFragment cropper for profile pages
   * and the rectangular cropper otherwise.
   */
  private void routeToCropper(String imagePath, float targetWidth, float targetHeight) {
    onImageConfirmed(imagePath, targetWidth, targetHeight);
  }

  @Override
  public void canSeekBackward() {
    onBackPressed();
  }

  @Override
  public void onVideoSelected(String vidPath) {

    localMediaPath = vidPath;
    fromGallery = true;
    // Conversation flows return the gallery video at once with from_gallery true; other flows open
    // the video edit screen.
    if (isConversationMessageFlow()) {
      finishWithVideo(vidPath, true);
    } else {
      showEditVideo(vidPath, false);
    }
  }

  @Override
  public void onPreviewClosed(long chatId, String source, long sourceId) {
    // Resetting fromGallery keeps the next capture from being marked as a gallery pick.
    fromGallery = false;
    onBackPressed();
  }

  @Override
  public void onPhotoPreviewClosed(long chatId, String source, long sourceId) {
    fromGallery = false;
    onBackPressed();
  }

  @Override
  public void onMessageSent(long chatId, String source, long sourceId, long tempMessageId) {
    Intent intent = new Intent();
    Bundle data = new Bundle();
    data.putLong("chat_id", chatId);
    data.putString("source", source);
    data.putLong("source_id", sourceId);
    data.putLong("temp_message_id", tempMessageId);
    intent.putExtras(data);
    setResult(Activity.RESULT_OK, intent);
    clearStack = true;
    finish();
  }

  public void showCropper(String imagePath, float targetWidth, float targetHeight) {
    // Pushes the GalleryImageFragment cropper. Its result comes back through
    // onGalleryImageCropped.
    GalleryImageFragment fragment = GalleryImageFragment.newInstance(imagePath, targetWidth, targetHeight);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, cropTag);
    fragmentTransaction.addToBackStack(null);
    fragmentStack.add(new FragmentHolder(currentFragment, cropTag));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  public boolean isProfilePage() {
    return source.equalsIgnoreCase("profile_page");
  }

  public boolean isEditProfile() {
    return source.equalsIgnoreCase("edit_profile");
  }

  public boolean isChatPage() {
    return source.equalsIgnoreCase("chat_page");
  }

  public boolean isMessageDetailsPage() {
    return source.equalsIgnoreCase("message_details_page");
  }

  public boolean isSpotlightMessageDetailsPage() {
    return source.equalsIgnoreCase("spotlightmessage_details_page");
  }

  public boolean isMessageCreationFlow() {
    return source.equalsIgnoreCase("message_creation_flow");
  }

  public boolean isAcceptAmaPage() {
    return source.equalsIgnoreCase("accept_ama_page");
  }

  /**
   * Accept-AMA and message-creation flows always count. A chat page counts only when a cached
   * conversation exists for chatId and is not secret; for example, a secret chat returns false and
   * goes to the edit screen instead.
   */
  public boolean isConversationMessageFlow() {
    boolean isCreationFlow = isAcceptAmaPage() || isMessageCreationFlow();
    if (!isCreationFlow && isChatPage()) {
      ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(chatId);
      isCreationFlow = conversationData != null && !conversationData.isSecret();
    }
    return isCreationFlow;
  }

  private void openAdobeEditor(String imagePath) {
    // The path is parsed as a Uri for the editor. The edited image goes to outputFile, and request
    // code 218 must match the check in onPostResume.
    Uri imageUri = Uri.parse(imagePath);
    ToolsFactory.Tools[] tools = new ToolsFactory.Tools[]{ToolsFactory.Tools.ENHANCE, ToolsFactory.Tools.EFFECTS, ToolsFactory.Tools.CROP,
        ToolsFactory.Tools.TEXT, ToolsFactory.Tools.MEME, ToolsFactory.Tools.DRAW, ToolsFactory.Tools.FRAMES,
        ToolsFactory.Tools.STICKERS, ToolsFactory.Tools.OVERLAYS, ToolsFactory.Tools.ADJUST, ToolsFactory.Tools.SHARPNESS,
        ToolsFactory.Tools.FOCUS, ToolsFactory.Tools.VIGNETTE, ToolsFactory.Tools.ORIENTATION, ToolsFactory.Tools.PERSPECTIVE,
        ToolsFactory.Tools.SPLASH, ToolsFactory.Tools.BLEMISH, ToolsFactory.Tools.BLUR, ToolsFactory.Tools.REDEYE, ToolsFactory.Tools.WHITEN};
    if (DEBUG) Log.d("CameraActivity", "openAdobeCreativeSdk called:\n\t imageUri : " + imageUri + "\n\t filePath : " + imagePath);
    startActivityForResult(
        new AdobeImageIntent.Builder(this)
            .setData(imageUri)
            .withToolList(tools)
            .withOutput(outputFile)
            .build(), 218);
  }

  public void showEditPhotoWithSize(String imagePath, float targetWidth, float targetHeight) {
    // The target size is passed as the fragment's touch point, and the location extra is passed
    // through. onPostResume calls this with 0, 0.
    EditPhotoFragment fragment = EditPhotoFragment.newInstanceWithLocation(imagePath, editPhotoTag, source, chatId, messageId, chatText, tempMessageId, location);
    fragment.setFromGallery(fromGallery);
    fragment.setTouchPoint(targetWidth, targetHeight);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, editPhotoTag);
    fragmentTransaction.addToBackStack(null);
    fragmentStack.add(new FragmentHolder(currentFragment, editPhotoTag));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  public void showEditPhoto() {
    // Edits localMediaPath as given in the extras and passes no location, unlike
    // showEditPhotoWithSize.
    EditPhotoFragment fragment = EditPhotoFragment.newInstance(localMediaPath, editPhotoTag, source, chatId, messageId, chatText, tempMessageId);
    fragment.setFromGallery(fromGallery);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, editPhotoTag);
    fragmentTransaction.addToBackStack(null);
    fragmentStack.add(new FragmentHolder(currentFragment, editPhotoTag));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  public void showEditVideo(String vidPath, boolean takenFromCamera) {
    // takenFromCamera is true from onVideoReady and false for gallery or directly opened video.
    EditVideoFragment fragment = EditVideoFragment.newInstance(vidPath, previewTag, chatId, messageId, source, chatText, takenFromCamera, tempMessageId, location);
    fragment.setFromGallery(fromGallery);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, previewTag);
    fragmentTransaction.addToBackStack(null);
    fragmentStack.add(new FragmentHolder(currentFragment, previewTag));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  private void showCamera(boolean cameraLaunchedInVideoMode) {
    // faceCamera is 1 for accept-AMA and message-creation flows and -1 otherwise.
    // GpuImageCameraFragment decides what each value selects.
    int faceCamera = -1;
    if (isAcceptAmaPage() || isMessageCreationFlow()) {
      faceCamera = 1;
    }
    GpuImageCameraFragment cameraFragment = GpuImageCameraFragment.newInstance(showVideo, cameraLaunchedInVideoMode, faceCamera);
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    // The camera is a root screen: it gets no back-stack entry and no holder.
    // executePendingTransactions attaches it immediately instead of waiting for the queued commit.
    fragmentTransaction.replace(R.id.home_layout, cameraFragment, cameraTag);
    fragmentTransaction.commit();
    fragmentManager.executePendingTransactions();
    currentFragment = cameraFragment;
  }

  @Override
  public void onImageReady(String imagePath) {
    localMediaPath = imagePath;

    // Routes a camera photo by source. Cropper flows crop, most message pages go to the Adobe
    // editor, and start_chat_page finishes at once with the local path. Any other source does
    // nothing.
    if (isProfilePage() || isEditProfile() || showRectCropper) {
      routeToCropper(imagePath, 0, 0);
    } else if (isChatPage() || isMessageDetailsPage() || isSpotlightMessageDetailsPage()
        || isAddReplyPage() || isMessageCreationFlow() || isAcceptAmaPage()) {
      openAdobeEditor(imagePath);
    } else if (isStartChatPage()) {
      finishWithLocalPath(imagePath, 0, 0);
    }
  }

  private void finishWithLocalPath(String imagePath, float targetWidth, float targetHeight) {
    Intent intent = new Intent();
    Bundle data = new Bundle();
    // Width and height are stored as doubles here, unlike the int sizes in the conversation
    // result, so readers must use matching getters.
    data.putBoolean("video", false);
    data.putString("source", source);
    data.putDouble("width", targetWidth);
    data.putDouble("height", targetHeight);
    data.putString("local_image_path", imagePath);
    intent.putExtras(data);
    setResult(Activity.RESULT_OK, intent);
    clearStack = true;
    finish();
  }

  @Override
  public void onVideoReady(String vidPath, int height) {
    // Conversation flows return the recorded video with from_gallery false; other flows open the
    // video edit screen marked as taken from the camera.
    if (isConversationMessageFlow()) {
      finishWithVideo(vidPath, false);
    } else {
      showEditVideo(vidPath, true);
      if (DEBUG) Log.d("CameraActivity", "Video Path :" + vidPath);
    }
  }

  private void finishWithVideo(String videoFilePath, boolean takenFromGallery) {
    Intent intent = new Intent();
    Bundle data = new Bundle();
    data.putBoolean("video", true);
    data.putLong("chat_id", chatId);
    data.putString("source", source);
    data.putLong("source_id", isAcceptAmaPage() ? messageId : chatId);
    data.putString("temp_file_name", videoFilePath);
    data.putBoolean("from_gallery", takenFromGallery);
    data.putBoolean("message_creation_flow", true);
    intent.putExtras(data);
    setResult(Activity.RESULT_OK, intent);
    clearStack = true;
    finish();
  }


  @Override
  public void onGalleryRequested() {
    // With justGallery the album list is the root: it gets no back-stack entry or holder, so a
    // back press there cancels. An IllegalStateException from the transaction is printed and the
    // screen stays as it was.
    try {
      GalleryAlbumsFragment fragment = GalleryAlbumsFragment.newInstance(showVideo);
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      fragmentTransaction.replace(R.id.home_layout, fragment, "Upload Photo");
      if (!justGallery) {
        fragmentTransaction.addToBackStack(cameraTag);
        fragmentStack.add(new FragmentHolder(currentFragment, "Camera"));
      }
      currentFragment = fragment;
      fragmentTransaction.commit();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }

  public void cancelAndFinish() {
    // Reports RESULT_CANCELED but still sends source, chat_id and message_id so the caller can
    // tell which flow was abandoned.
    Intent intent = new Intent();
    Bundle data = new Bundle();
    data.putString("source", source);
    data.putLong("chat_id", chatId);
    data.putLong("message_id", messageId);
    intent.putExtras(data);
    setResult(Activity.RESULT_CANCELED, intent);
    clearStack = true;
    finish();
  }

  @Override
  public void onRedo() {
    onBackPressed();
  }

  @Override
  public void onImageConfirmed(String imagePath, float targetedWidth, float targetedHeight) {
    // Profile pages use the GalleryImageFragment cropper. Every other caller, in practice the
    // rectangular-crop flow, uses RectangularCropperFragment.
    if (isProfilePage() || isEditProfile()) {
      showCropper(imagePath, targetedWidth, targetedHeight);
    } else {
      openRectCropper(imagePath, targetedWidth, targetedHeight);
    }
  }

  private void openRectCropper(String imagePath, float targetedWidth, float targetedHeight) {
    RectangularCropperFragment fragment = RectangularCropperFragment.newInstance(imagePath, targetedWidth, targetedHeight);
    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.home_layout, fragment, cropTag);
    fragmentTransaction.addToBackStack(null);
    fragmentStack.add(new FragmentHolder(currentFragment, cropTag));
    currentFragment = fragment;
    fragmentTransaction.commit();
  }

  @Override
  public void onImageCropped(Bitmap croppedBitmap) {
    // The file is named chatId_millis.jpg in cacheDir, written at JPEG quality 100. The stream is
    // closed in finally even if compress throws.
    String fileName = cacheDir.getAbsolutePath() + File.separator + chatId + "_" + System.currentTimeMillis() + ".jpg";
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(fileName);
      try {
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      } finally {
        fileOutputStream.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    Intent intent = new Intent();
    Bundle data = new Bundle();
    data.putLong("chat_id", chatId);
    // The caller receives the file path under image_url, not a media record id.
    data.putString("image_url", fileName);
    intent.putExtras(data);
    setResult(Activity.RESULT_OK, intent);
    clearStack = true;
    finish();
  }

  @Override
  public void onGalleryImageCropped(Bitmap croppedBitmap) {
    String fileName = cacheDir.getAbsolutePath() + File.separator + chatId + "_" + System.currentTimeMillis() + ".jpg";
    // The cast applies to currentTimeMillis before the multiplication, so the id is the low 32
    // bits of the time, negated.
    int id = (int) System.currentTimeMillis() * -1;
    try {
      FileOutputStream fileOutputStream = new FileOutputStream(fileName);
      try {
        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
      } finally {
        fileOutputStream.close();
      }
      JSONObject mediaInfo = new JSONObject();
      mediaInfo.put("width", croppedBitmap.getWidth());
      mediaInfo.put("height", croppedBitmap.getHeight());
      mediaInfo.put("from_gallery", fromGallery);
      // Saves a media record keyed by id, with the cropped size and gallery flag as JSON. Any
      // failure in writing or saving cancels the flow instead of returning an id.
      MediaPostProcessor.saveMediaRecord(id, mediaInfo, fileName, fileName, null, 1, 2);
    } catch (Exception e) {
      e.printStackTrace();
      cancelAndFinish();
      return;
    }
    Intent intent = new Intent();
    Bundle data = new Bundle();
    data.putInt("media_id", id);
    intent.putExtras(data);
    setResult(Activity.RESULT_OK, intent);
    clearStack = true;
    finish();
  }

  @Override
  public void onStop() {
    if (DEBUG) Log.d("CameraActivity", "onStop called! clearStack : " + clearStack);
    // clearStack is set only on the paths that finish with a result, so ordinary backgrounding
    // keeps the fragments.
    if (clearStack) {
      clearBackStack();
    }
    super.onStop();
  }

  private void clearBackStack() {
    try {
      if (fragmentManager != null) {
        // pops the whole back stack
        fragmentManager.popBackStack(null, 1);
        // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE; with a null name, every entry is
        // popped.
        Fragment fragment = null;
        // The root fragment was never on the back stack, so it is looked up by the tag it was
        // added with and removed separately.
        if(justGallery)
          fragment = fragmentManager.findFragmentByTag("Upload Photo");
        else
          fragment = fragmentManager.findFragmentByTag(cameraTag);
        if (fragment != null) {
          fragmentManager.beginTransaction().remove(fragment).commit();
        }
      }
      currentFragment = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onBackClicked() {
    onBackPressed();
  }

  /**
   * Finishes with RESULT_CANCELED when leaving a root screen: the gallery opened with justGallery,
   * the edit screen opened directly via open_edit_media, or the camera. It still pops
   * fragmentStack and calls super so both stacks stay aligned.
   */
  @Override
  public void onBackPressed() {
    if (justGallery) {
      if (currentFragment instanceof GalleryAlbumsFragment) {
        cancelAndFinish();
        currentFragment = null;
      }
    } else if (openEditMedia && (currentFragment instanceof EditPhotoFragment || currentFragment instanceof EditVideoFragment)) {
      cancelAndFinish();
      currentFragment = null;
    } else if(currentFragment instanceof GpuImageCameraFragment) {
      cancelAndFinish();
      currentFragment = null;
    }

    // Popping the holder restores currentFragment to the screen recorded when the current one was
    // pushed. super then pops the matching fragment entry, or finishes the activity when the back
    // stack is empty.
    popFragmentStack();
    super.onBackPressed();
  }

  public void popFragmentStack() {
    // An empty holder list leaves currentFragment null.
    int size = fragmentStack.size();
    if (size > 0) {
      FragmentHolder fragmentHolder = fragmentStack.remove(size - 1);
      currentFragment = fragmentHolder.getFragment();
    } else {
      currentFragment = null;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Unregisters the listener and drops the layout's reference to this activity so neither
    // outlives the activity.
    fragmentManager.removeOnBackStackChangedListener(backStackListener);
    this.backStackListener = null;
    if(homeLayout != null) {
      homeLayout.setActivity(null);
      homeLayout = null;
    }
  }

  @Override
  public void onCameraCloseRequested() {
    cancelAndFinish();
  }

  /**
   * Parallel to the fragment back stack. Each holder stores the fragment that was current before a
   * push, and popFragmentStack restores it.
   */
  private ArrayList<FragmentHolder> fragmentStack = new ArrayList<>();

  @Override
  public void openLocationPicker() {
    FragmentManager fragmentManager = getSupportFragmentManager();

    LocationFragment locationFragment = LocationFragment.newInstance();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    // Uses add rather than replace, so the edit fragment stays attached underneath and keeps its
    // state while the picker slides over it.
    fragmentTransaction.add(R.id.home_layout, locationFragment, locationTag);
    String tag;
    // The tag records which kind of edit screen the picker covers: the photo tag for
    // EditPhotoFragment, otherwise the preview tag.
    if (currentFragment instanceof EditPhotoFragment) {
      tag = editPhotoTag;
    } else {
      tag = previewTag;
    }
    fragmentStack.add(new FragmentHolder(currentFragment, tag));
    fragmentTransaction.addToBackStack(tag);
    fragmentTransaction.commit();
    // Remembered so onLocationPicked can hand the chosen place to the edit fragment underneath.
    previousFragment = currentFragment;
    currentFragment = locationFragment;
  }

  @Override
  public void onLocationPicked(Place place) {
    // Hands the place to whichever edit fragment opened the picker. The back press that follows
    // pops the picker and restores that fragment as current.
    if (previousFragment instanceof EditPhotoFragment) {
      ((EditPhotoFragment) previousFragment).setLocation(place);
    } else if (previousFragment instanceof EditVideoFragment) {
      ((EditVideoFragment) previousFragment).setLocation(place);
    }
    previousFragment = null;
    onBackPressed();
  }

  private Fragment previousFragment = null;

  @Override
  public void onPickerClosed() {
    // Hides the picker's keyboard before the back press removes it.
    if (currentFragment instanceof LocationFragment) {
      ((LocationFragment) currentFragment).hideKeyboard();
    }
    previousFragment = null;
    onBackPressed();
  }

  @Override
  public void refreshNetworkViews() {
    // Does nothing until the layout and both network views exist. Over the camera, the error view
    // is always removed.
    if(homeLayout != null && getErrorView() != null && getNoInternetView() != null) {
      if (currentFragment instanceof GpuImageCameraFragment) {
        if (getErrorView() != null && getErrorView().getParent() != null) {
          homeLayout.removeView(getErrorView());
        }
      } else {
        // While offline, the error view is added, or removed and added again so it becomes the
        // last child and is drawn on top of any newer fragment views.
        if (!AppGlobals.isOnline) {
          if (getErrorView() != null && getErrorView().getParent() == null) {
            homeLayout.addView(getErrorView());
          } else if (getErrorView() != null && getErrorView().getParent() != null) {
            homeLayout.removeView(getErrorView());
            homeLayout.addView(getErrorView());
          }
        } else {
          // When back online, and only if the error view was showing, the no-internet view is
          // shown for 3000 ms and the error view is removed.
          if (getNoInternetView() != null && getNoInternetView().getParent() == null
              && (getErrorView() != null && getErrorView().getParent() != null)) {
            homeLayout.addView(getNoInternetView());
            homeLayout.postDelayed(new Runnable() {
              @Override
              public void run() {
                // onDestroy may have cleared homeLayout before the delayed removal runs.
                if (homeLayout != null) {
                  homeLayout.removeView(getNoInternetView());
                }
              }
            }, 3000);
          }
          if (getErrorView() != null && getErrorView().getParent() != null) {
            homeLayout.removeView(getErrorView());
          }
        }
      }
    }
  }
}
