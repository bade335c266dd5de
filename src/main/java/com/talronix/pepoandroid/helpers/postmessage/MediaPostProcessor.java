/*
 * Drives one pending post attachment, either an image or a video with its thumbnail image, from
 * its local record through optional filtering or compression to upload. Each step's state is
 * stored in MediaLocalEntityModel, so a later processMedia call resumes from the recorded state.
 * loadMediaInfo must run first to fill the cached entities. processMedia then branches on the
 * entity state, and the filter, compression and thumbnail steps call processMedia again once they
 * have advanced that state. At STATE_PROCESSED it requests upload parameters through
 * GetConnectionParams, whose onSuccess starts UploadPhotoTask or UploadVideoTask; their callbacks
 * mark the record uploaded, while shared weight fields merge each stage's percentage into one
 * progress value for a weakly held ProcessingCallback.
 */
package com.talronix.pepoandroid.helpers.postmessage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talronix.pepoandroid.helpers.GetConnectionParams;
import com.talronix.pepoandroid.helpers.UploadPhotoTask;
import com.talronix.pepoandroid.helpers.UploadVideoTask;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.CustomVideoCompressor.VideoCompressor;
import com.talronix.pepoandroid.helpers.CustomVideoCompressor.format.FormatStrategies;
import com.talronix.pepoandroid.helpers.gpuimage.util.GPUImageFilterTools.FilterTypesForVideo;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.HashedFileName;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.videoprocessor.CustomVideoProcessor;
import com.talronix.pepoandroid.helpers.videoprocessor.FilterProcessorResultReceiver;
import com.talronix.pepoandroid.helpers.videoprocessor.Filters.GrayscaleFilter;
import com.talronix.pepoandroid.helpers.videoprocessor.Filters.NormalBlendFilter;
import com.talronix.pepoandroid.helpers.videoprocessor.Filters.OverlayFilter;
import com.talronix.pepoandroid.helpers.videoprocessor.Filters.GpuFilter;
import com.talronix.pepoandroid.helpers.videoprocessor.Filters.ToneCurveFilter;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.MediaItem;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.MediaItem2;
import com.talronix.production.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one attachment: mediaId is the image record (the thumbnail when the
 * attachment is a video), and videoId is the video record, which is read only when mediaType is
 * the video type.
 */
public class MediaPostProcessor implements GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener, UploadVideoTask.UploadListener, FilterProcessorResultReceiver.ResultListener {

    /**
     * Compressed and copied videos are written here, each named by the current millisecond time.
     */
    private File videoCacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");

    /**
     * Read from the "from_gallery" flag in the entity data. When it is set, the processed file is
     * not passed to CommonUtils.cacheFileFromPath before compression or image upload.
     */
    private boolean fromGallery;

    private int mediaId;
    private int videoId;
    private int mediaType;

    /**
     * Set only by cancel. It makes processMedia and onSuccess return at once and stops
     * updateTaskState from calling onTaskRemoved.
     */
    private boolean cancelled;
    private MediaItem2 mediaEntity;
    private MediaItem2 videoEntity;
    /**
     * Starts as an empty reference, so every listener.get() before setListener returns null and
     * the callbacks are skipped. The caller must keep its own strong reference, or progress and
     * results are dropped.
     */
    private WeakReference<ProcessingCallback> listener = new WeakReference<>(null);
    private boolean processing = false;

    /**
     * Share of progressMax counted as done before the upload starts; onProgress adds the upload
     * percentage times stageScale on top. With 0.5 and 0.5, an upload at 40 reports 50 + 20 = 70.
     */
    private float progressWeight = 0;

    /**
     * Shares of the two filter stages, read by onResult. First-stage percentages are scaled by
     * firstStageWeight, and the overlay stage starts at firstStageWeight * progressMax and adds
     * its percentage times secondStageWeight.
     */
    private float firstStageWeight = 0f, secondStageWeight = 0f;

    private UploadPhotoTask photoUploadTask;
    private UploadVideoTask videoUploadTask;
    private boolean singleItem;
    private boolean filterEnabled;
    private float stageScale = 1;
    private int progressMax = 100;

    /**
     * Extracted thumbnail images are written here, separately from videoCacheDir.
     */
    private File cacheDir =  FileUtils.getCacheDir(AppGlobals.application, "cache");
    private FilterProcessorResultReceiver resultReceiver;

    /**
     * The ids are record keys in MediaLocalEntityModel. Nothing is loaded here, so loadMediaInfo
     * must be called before processMedia or isFinished.
     */
    public MediaPostProcessor(int mediaType, int mediaId, int videoId) {
        this.mediaType = mediaType;
        this.mediaId = mediaId;
        this.videoId = videoId;

        // The receiver is built with a Handler on the main looper, and filter progress is
        // delivered back to onResult on this object.
        this.resultReceiver = new FilterProcessorResultReceiver(new Handler(Looper.getMainLooper()));
        this.resultReceiver.setListenerRef(this);
    }

    /**
     * Always fills mediaEntity, and fills videoEntity only for the video type. fromGallery comes
     * from the video record's data for videos and from the image record otherwise. compressVideo
     * calls this again after storing the compressed path, so the cached entities match the stored
     * record.
     */
    public void loadMediaInfo() {
        mediaEntity = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId);
        if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
            videoEntity = CachedEntityGetter.getInstance().getLocalMediaInfo(videoId);
            fromGallery = videoEntity.getData().optBoolean("from_gallery");
        }else{
            fromGallery = mediaEntity.getData().optBoolean("from_gallery");
        }
    }

    public void setListener(ProcessingCallback listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Only the id changes; the cached entity follows only after a later loadMediaInfo.
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setSingleItem(boolean singleItem) {
        this.singleItem = singleItem;
    }

    /**
     * Marks the image record uploaded. For the image type, this removes the handler entry and
     * fires onTaskRemoved through updateTaskState.
     */
    @Override
    public void onComplete(long postId, String uploadId, long parentId, long ownerId, boolean success) {
        updateTaskState(mediaId, MediaLocalEntityModel.STATE_UPLOADED);
    }

    /**
     * Marks the video record uploaded, which for the video type ends the task in updateTaskState.
     */
    @Override
    public void onVideoUploaded(long uploadMediaId, String mediaUrl, long ownerId, long durationMillis, boolean isPublic) {
        updateTaskState(videoId, MediaLocalEntityModel.STATE_UPLOADED);
    }

    @Override
    public void onImageUploaded(long uploadMediaId, String mediaUrl, long ownerId, long durationMillis, boolean isPublic) {
        updateTaskState(mediaId, MediaLocalEntityModel.STATE_UPLOADED);
    }

    /**
     * After a plain copy, progressWeight is 0 and stageScale is 1, so upload progress passes
     * through unchanged.
     */
    @Override
    public void onProgress(long requestId, String currentEventName, long uploadId, long max, int progress) {
        ProcessingCallback current = listener.get();
        if (current != null) {
            current.onProgress((int) (progressMax  * progressWeight + (progress * stageScale)));
        }
    }

    /**
     * An upload failure clears processing and reports onError. The record state is left as it was,
     * so a later processMedia call retries from the same state.
     */
    @Override
    public void onError(long uploadMediaId, long durationMillis) {
        processing = false;
        ProcessingCallback current = listener.get();
        if (current != null) {
            current.onError();
        }
    }

    @Override
    public void onUploadError(long postId, long ownerId) {
        processing = false;
        ProcessingCallback current = listener.get();
        if (current != null) {
            current.onError();
        }
    }

    /**
     * Performs only the step for the current state. For a video, INITIAL filters or compresses,
     * FILTER_APPLIED adds the overlay, and PROCESSED fetches upload parameters. For an image,
     * INITIAL only signals onStart and PROCESSED fetches parameters. Any other state, such as
     * STATE_UPLOADED, matches no case and does nothing.
     */
    public void processMedia() {
        try {
            if (cancelled) return;
            if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                switch (videoEntity.getState()) {
                    case MediaLocalEntityModel.STATE_INITIAL:
                        ProcessingCallback current = listener.get();
                        if (current != null) {
                            current.onStart();
                        }
                        // With filters enabled, the video is rendered on the calling thread
                        // through CustomVideoProcessor; otherwise it goes straight to compression.
                        if (filterEnabled) {
                            try {
                                String path = videoEntity.getOriginalPath();
                                JSONObject extraData = videoEntity.getData();
                                // optInt gives 0 when no filter is stored. The value is used as an
                                // index into FilterTypesForVideo.values(), so it must lie within
                                // the enum's range.
                                int filterId = extraData.optInt("filter");
                                String overlayPath = extraData.optString("overlay_image_path");

                                // createFilter returns null for types it does not build, and that
                                // counts as having no first-stage filter below.
                                GpuFilter filter = createFilter(FilterTypesForVideo.values()[filterId], null);

                                // Filter stages fill the first half of the bar and the upload
                                // fills the second half. With both stages, each covers 25 points;
                                // with a single stage, that stage covers all 50.
                                if (filter != null && !TextUtils.isEmpty(overlayPath)) {
                                    //Two filters will be applied
                                    firstStageWeight = 0.25f;
                                    secondStageWeight = 0.25f;
                                    progressWeight = firstStageWeight + secondStageWeight;
                                    stageScale = 0.5f;
                                } else if (filter != null) {
                                    //Only first filter will be applied
                                    firstStageWeight = 0.5f;
                                    secondStageWeight = 0f;
                                    progressWeight = firstStageWeight + secondStageWeight;
                                    stageScale = 0.5f;
                                } else if (!TextUtils.isEmpty(overlayPath)) {
                                    //Only second overlay filter will be applied
                                    firstStageWeight = 0f;
                                    secondStageWeight = 0.5f;
                                    progressWeight = firstStageWeight + secondStageWeight;
                                    stageScale = 0.5f;
                                } else {
                                    //No processing required
                                    firstStageWeight = 0f;
                                    secondStageWeight = 0f;
                                    // Nothing is rendered, so the first half is counted as done.
                                    // The compressVideo call reached through generateThumbnail
                                    // then sets its own weights.
                                    progressWeight = 0.5f;
                                    stageScale = 0.5f;
                                }

                                // Becomes true only when a render produced a new file. It decides
                                // whether the record is marked processed here or the video still
                                // goes through compression.
                                boolean doUpdateLocalEntity = false;
                                if (filter != null) {
                                    path = new CustomVideoProcessor().process(new
                                            File(path), filter, 0, resultReceiver, false);
                                    doUpdateLocalEntity = true;
                                }

                                // Recorded even when no filter ran, using the original path, so a
                                // restart after this point resumes at the overlay step instead of
                                // rendering again.
                                MediaLocalEntityModel.getInstance().updateMediaStateAndProcessedPath(videoId, MediaLocalEntityModel.STATE_FILTER_APPLIED, path);
                                updateTaskState(videoId, MediaLocalEntityModel.STATE_FILTER_APPLIED);

                                // The overlay is a NORMAL_BLEND filter built from the overlay
                                // image, and its process call passes true as the last argument,
                                // unlike the first stage.
                                if (!TextUtils.isEmpty(overlayPath)) {
                                    //Add second overlay
                                    GpuFilter overlayFilter = createFilter(FilterTypesForVideo.NORMAL_BLEND, overlayPath);
                                    path = new CustomVideoProcessor().process(new File(path), overlayFilter, 0, resultReceiver, true);
                                    doUpdateLocalEntity = true;
                                }

                                CommonUtils.cacheFileFromPath(videoEntity.getProcessedPath(), false);

                                // Marking the video processed here fires onSuccess through
                                // updateTaskState, because the media type is video.
                                if (doUpdateLocalEntity) {
                                    //Update local entity for final processed video.
                                    MediaLocalEntityModel.getInstance().updateMediaStateAndProcessedPath(videoId, MediaLocalEntityModel.STATE_PROCESSED, path);
                                    updateTaskState(videoId, MediaLocalEntityModel.STATE_PROCESSED);
                                }
                                // A rendered video skips compression and goes straight back to
                                // processMedia; an unrendered one is compressed first.
                                generateThumbnail(doUpdateLocalEntity, path);
                            } catch (Throwable e) {
                                processing = false;
                                e.printStackTrace();
                                current = listener.get();
                                if (current != null) {
                                    current.onError();
                                }
                            }
                        } else {
                            // The unfiltered path names its output by the current millisecond
                            // time, and compressVideo advances the state either later or before it
                            // returns.
                            String videoPath = videoCacheDir + File.separator + System.currentTimeMillis() + ".mp4";
                            processing = true;

                            if (!fromGallery) {
                                CommonUtils.cacheFileFromPath(videoEntity.getProcessedPath(), false);
                            }
                            compressVideo(videoEntity.getOriginalPath(), videoPath);
                        }
                        break;
                    // Resumes after the first stage. The stored processed path holds the
                    // first-stage output, or the original file, and only the overlay remains to be
                    // applied.
                    case MediaLocalEntityModel.STATE_FILTER_APPLIED:
                        try {
                            String path = videoEntity.getProcessedPath();
                            JSONObject extraData = videoEntity.getData();
                            String overlayPath = extraData.optString("overlay_image_path");
                            if (!TextUtils.isEmpty(overlayPath)) {
                                //Add second overlay
                                GpuFilter overlayFilter = createFilter(FilterTypesForVideo.NORMAL_BLEND, overlayPath);
                                path = new CustomVideoProcessor().process(new
                                                File(path), overlayFilter,
                                        0, resultReceiver, true);

                            }
                            CommonUtils.cacheFileFromPath(videoEntity.getProcessedPath(), false);
                            MediaLocalEntityModel.getInstance().updateMediaStateAndProcessedPath(videoId, MediaLocalEntityModel.STATE_PROCESSED, path);
                            updateTaskState(videoId, MediaLocalEntityModel.STATE_PROCESSED);
                            // Passing true skips compression. generateThumbnail re-enters
                            // processMedia, which now sees STATE_PROCESSED because updateTaskState
                            // set it just above.
                            generateThumbnail(true, path);
                        } catch (Throwable e) {
                            processing = false;
                            e.printStackTrace();
                            current = listener.get();
                            if (current != null) {
                                current.onError();
                            }
                        }
                        break;
                    // Only file names are sent: the text after the last "/" of each processed
                    // path, so "a/b/123.mp4" becomes "123.mp4". onSuccess looks up the returned
                    // maps by these same names.
                    case MediaLocalEntityModel.STATE_PROCESSED:
                        processing = true;
                        JSONArray imagesArray = new JSONArray();
                        String[] paths = mediaEntity.getProcessedPath().split("/");
                        String mediaPath = paths[paths.length - 1];
                        imagesArray.put(mediaPath);

                        JSONArray videosArray = new JSONArray();
                        String[] videoPaths = videoEntity.getProcessedPath().split("/");
                        String videoPath = videoPaths[videoPaths.length - 1];
                        videosArray.put(videoPath);
                        // Runs on AppGlobals.taskExecutor with this object as listener. The
                        // returned images and videos maps are handled in onSuccess.
                        new GetConnectionParams(imagesArray, videosArray, this).executeOnExecutor(AppGlobals.taskExecutor);
                        break;
                }
            } else if (mediaType == MediaLocalEntityModel.IMAGE_MEDIA_TYPE) {
                switch (mediaEntity.getState()) {
                    // Images need no work at this stage; the record must already be
                    // STATE_PROCESSED before a later call starts an upload.
                    case MediaLocalEntityModel.STATE_INITIAL:
                        ProcessingCallback current = listener.get();
                        if (current != null) {
                            current.onStart();
                        }
                        break;
                    case MediaLocalEntityModel.STATE_PROCESSED:
                        processing = true;
                        if (!fromGallery) {
                            CommonUtils.cacheFileFromPath(mediaEntity.getProcessedPath(), false);
                        }
                        JSONArray imagesArray = new JSONArray();
                        String[] paths = mediaEntity.getProcessedPath().split("/");
                        String mediaPath = paths[paths.length - 1];
                        imagesArray.put(mediaPath);
                        // With singleItem set, the name goes through setProfilePics instead of the
                        // images list, and no video list is sent.
                        if (singleItem) {
                            GetConnectionParams task = new GetConnectionParams(this);
                            task.setProfilePics(imagesArray);
                            task.executeOnExecutor(AppGlobals.taskExecutor);
                        } else {
                            new GetConnectionParams(imagesArray, new JSONArray(), this).executeOnExecutor(AppGlobals.taskExecutor);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ProcessingCallback current = listener.get();
            if (current != null) {
                current.onError();
            }
        }
    }

    /**
     * Takes the frame 100000 microseconds (0.1 s) into the video and writes it as a JPEG at
     * quality 100 in cacheDir. It then stores that file as the image record's processed path with
     * STATE_PROCESSED. The file name's extension is copied from the image record's original path.
     */
    private void generateThumbnail(boolean filtered, String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            Bitmap bitmap = retriever.getFrameAtTime(100000);
            retriever.release();
            String imagePath = cacheDir + File.separator + System.currentTimeMillis() + "." +
                    CommonUtils.getFileExtension(mediaEntity.getOriginalPath());

            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(imagePath));
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            } finally {
                stream.close();
            }

            MediaLocalEntityModel.getInstance().updateMediaStateAndProcessedPath(mediaId, MediaLocalEntityModel.STATE_PROCESSED, imagePath);
        } catch (IOException e) {
            e.printStackTrace();
            processing = false;
            ProcessingCallback current = listener.get();
            if (current != null) {
                current.onError();
            }
            return;
        }

        // An unrendered video is compressed from the path given, and the compressed file keeps
        // that path's extension.
        if (!filtered) {
            String videoPath = videoCacheDir + File.separator + System.currentTimeMillis() + "." +
                    CommonUtils.getFileExtension(path);
            processing = true;
            compressVideo(path, videoPath);
        } else {
            processMedia();
        }
    }

    /**
     * Sets the in-memory state on whichever cached entity the id matches, checking the video
     * record first. Callbacks fire only for the entity that matches mediaType: onSuccess on
     * STATE_PROCESSED, and on STATE_UPLOADED, removal from AppGlobals.messageHandlers plus
     * onTaskRemoved unless cancelled. A video's thumbnail record only has its state set. Nothing
     * is written to the database here.
     */
    private void updateTaskState(int entityId, int state) {
        if (entityId == videoId && videoEntity != null) {
            videoEntity.setState(state);
            ProcessingCallback current = listener.get();
            if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE && state == MediaLocalEntityModel.STATE_PROCESSED && current != null) {
                current.onSuccess();
            } else if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE && state == MediaLocalEntityModel.STATE_UPLOADED) {
                AppGlobals.messageHandlers.remove(Integer.valueOf(videoId));
                if (current != null && !cancelled) {
                    current.onTaskRemoved();
                }
            }
        } else if (entityId == mediaId && mediaEntity != null) {
            mediaEntity.setState(state);
            ProcessingCallback current = listener.get();
            if (mediaType == MediaLocalEntityModel.IMAGE_MEDIA_TYPE && state == MediaLocalEntityModel.STATE_PROCESSED && current != null) {
                current.onSuccess();
            } else if (mediaType == MediaLocalEntityModel.IMAGE_MEDIA_TYPE && state == MediaLocalEntityModel.STATE_UPLOADED) {
                AppGlobals.messageHandlers.remove(Integer.valueOf(mediaId));
                if (current != null && !cancelled) {
                    current.onTaskRemoved();
                }
            }
        }

    }

    /**
     * Requires loadMediaInfo to have run. Only the entity for the current type is checked, so a
     * video counts as finished once its video record is uploaded, whatever the state of its
     * thumbnail.
     */
    public boolean isFinished() {
        return mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE ? videoEntity.getState() == MediaLocalEntityModel.STATE_UPLOADED :
                mediaEntity.getState() == MediaLocalEntityModel.STATE_UPLOADED;
    }

    /**
     * Static pass-through to insertOrUpdateMedia that uses no instance state.
     */
    public static void saveMediaRecord(int id, JSONObject mediaInfo, String originalPath, String processedPath, String downloadUrl, int processingState, int removingState) {
        MediaLocalEntityModel.getInstance().insertOrUpdateMedia(id, mediaInfo, originalPath, processedPath, downloadUrl, processingState, removingState);
    }

    /**
     * The maps hold upload slots keyed by file name. Download URLs are stored first for each
     * record found in them. For a video, the local file is also copied into the video cache before
     * upload; if that copy fails, cacheVideo has already reported onError, so this returns.
     */
    @Override
    public void onSuccess(long requestId, String sessionId, long timestamp,
                          HashMap<String, UploadInfo> images, HashMap<String, UploadInfo> videos) {
        if (cancelled) return;
        try {
            String imagePath = mediaEntity.getProcessedPath();
            String imageKey = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1, imagePath.length());
            if (images != null && images.containsKey(imageKey)) {
                UploadInfo data = images.get(imageKey);
                String url = data.getDownloadUrl();
                MediaLocalEntityModel.getInstance().updateDownloadUrl(mediaId, url);
            }
            if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
                String videoPath = videoEntity.getProcessedPath();
                String videoKey = videoPath.substring(videoPath.lastIndexOf(File.separator) + 1, videoPath.length());
                if (videos != null && videos.containsKey(videoKey)) {
                    UploadInfo data = videos.get(videoKey);
                    String url = data.getDownloadUrl();
                    MediaLocalEntityModel.getInstance().updateDownloadUrl(videoId, url);
                    if (!cacheVideo(url, videoPath)) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            processing = false;
            ProcessingCallback current = listener.get();
            if (current != null) {
                current.onError();
            }
            return;
        }
        // A video whose record is no longer STATE_PROCESSED is not uploaded, and any media type
        // other than image or video also stops here.
        if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE &&
                (videoEntity.getState() != MediaLocalEntityModel.STATE_PROCESSED)) return;
        if (mediaType != MediaLocalEntityModel.IMAGE_MEDIA_TYPE && mediaType != MediaLocalEntityModel.VIDEO_MEDIA_TYPE) return;
        startUpload(images, videos);
    }

    @Override
    public void onFailure(long requestId) {
        processing = false;
        ProcessingCallback current = listener.get();
        if (current != null) {
            current.onError();
        }
    }

    /**
     * Builds the upload items from the same maps. The image item is needed for both types: it is
     * the thumbnail of a video or the photo itself.
     */
    private void startUpload(HashMap<String, UploadInfo> images, HashMap<String, UploadInfo> videos) {

        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        ArrayList<PhotoUploadItem> photoItems = new ArrayList<>();
        String imagePath = mediaEntity.getProcessedPath();
        String imageKey = imagePath.substring(imagePath.lastIndexOf(File.separator) + 1, imagePath.length());
        if (images != null && images.containsKey(imageKey)) {
            UploadInfo data = images.get(imageKey);
            String imageId = data.getId();
            final String downloadUrl = data.getDownloadUrl();
            String url = data.getUploadUrl();
            JSONObject params = data.getUploadParams();
            // Decoded at sample size 1. A null bitmap aborts the whole upload, including the
            // video.
            final Bitmap thumbnail = BitmapUtils.decodeFileWithSample(imagePath, 1);
            if (thumbnail == null) {
                ProcessingCallback current = listener.get();
                if (current != null) {
                    current.onError();
                }
                return;
            }
            mediaItems.add(new MediaItem("image", imageId, imagePath, url, downloadUrl, params));
            photoItems.add(new PhotoUploadItem("image", imageId, imagePath, url, params, null, thumbnail, new float[6]));
            // The display call is posted to the main looper and pairs the remote download URL with
            // the local bitmap.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.displayImage(downloadUrl, thumbnail, true);
                }
            });
        }
        if (mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE) {
            String videoPath = videoEntity.getProcessedPath();
            String videoKey = videoPath.substring(videoPath.lastIndexOf(File.separator) + 1, videoPath.length());
            // Stays empty when the maps hold no slot for the video, and the upload task is still
            // started with it.
            String downloadUrl = "";
            if (videos != null && videos.containsKey(videoKey)) {
                UploadInfo data = videos.get(videoKey);
                // This local string is the server id from UploadInfo, and it hides the int videoId
                // field inside this block.
                String videoId = data.getId();
                downloadUrl = data.getDownloadUrl();
                String url = data.getUploadUrl();
                JSONObject params = data.getUploadParams();
                mediaItems.add(new MediaItem("video", videoId, videoPath, url, downloadUrl, params));
            }
            processing = true;
            try {
                // mediaItems may hold both the image item and the video item, and both go to one
                // UploadVideoTask.
                videoUploadTask = new UploadVideoTask(mediaItems, videoPath, downloadUrl);
                videoUploadTask.setListener(this);
                videoUploadTask.start();
            } catch (Exception e) {
                e.printStackTrace();
                ProcessingCallback current = listener.get();
                if (current != null) {
                    current.onError();
                }
            }
        } else if (mediaType == MediaLocalEntityModel.IMAGE_MEDIA_TYPE) {
            processing = true;
            try {
                photoUploadTask = new UploadPhotoTask(photoItems);
                photoUploadTask.setListener(this);
                photoUploadTask.uploadAll();
            } catch (Exception e) {
                e.printStackTrace();
                ProcessingCallback current = listener.get();
                if (current != null) {
                    current.onError();
                }
            }
        }
    }

    /**
     * Stops any upload task and removes the handler entry for the active record (videoId for
     * videos, mediaId for images). It reports onError once, then drops the listener so later
     * callbacks from work still running reach no one. cancelled stays true for the rest of this
     * object's life.
     */
    public void cancel() {
        cancelled = true;
        processing = false;
        AppGlobals.messageHandlers.remove(Integer.valueOf(mediaType == MediaLocalEntityModel.VIDEO_MEDIA_TYPE ? videoId : mediaId));
        if (photoUploadTask != null) {
            photoUploadTask.cancelAll();
        }
        if (videoUploadTask != null) {
            videoUploadTask.cancel();
        }
        ProcessingCallback current = listener.get();
        if (current != null) {
            current.onError();
            listener = new WeakReference<>(null);
        }
    }

    /**
     * Re-encodes or copies sourcePath to videoPath, and in both cases onCompleted stores the
     * result. Re-encoding runs through VideoCompressor, started from the main looper; copying
     * happens synchronously on the calling thread.
     */
    private void compressVideo(final String sourcePath, final String videoPath) {
        final long startTime = System.currentTimeMillis();
        final VideoCompressor.Listener listener = new VideoCompressor.Listener() {
            @Override
            public void onProgress(double progress) {
                // Progress arrives as a fraction. For example, 0.4 becomes 40, which is reported
                // as 20 when progressWeight is 0.5.
                double prog = progress * 100;
                Log.d(getClass().getName(), "Compression Percentage: " + prog);
                ProcessingCallback current = MediaPostProcessor.this.listener.get();
                if (current != null) {
                    current.onProgress((int) (prog * progressWeight));
                }
            }

            @Override
            public void onCompleted() {
                Log.d(getClass().getName(), "Time taken to compress:" + (System.currentTimeMillis() - startTime));
                // The order matters. The record is written first, then the entities are reloaded
                // so videoEntity carries the new path. Setting PROCESSED then fires onSuccess, and
                // processMedia requests upload parameters.
                MediaLocalEntityModel.getInstance().updateMediaStateAndProcessedPath(videoId, MediaLocalEntityModel.STATE_PROCESSED, videoPath);
                MediaPostProcessor.this.loadMediaInfo();
                MediaPostProcessor.this.updateTaskState(videoId, MediaLocalEntityModel.STATE_PROCESSED);
                MediaPostProcessor.this.processMedia();
            }

            @Override
            public void onCanceled() {
                // Both a cancel and a failure go through cancel, which reports onError and leaves
                // this processor cancelled.
                MediaPostProcessor.this.cancel();
            }

            @Override
            public void onFailed(Exception e) {
                MediaPostProcessor.this.cancel();
                e.printStackTrace();
            }
        };


        try {
            // Metadata values are read as strings and parsed. A missing key or a non-numeric value
            // throws, and the catch below reports it.
            HashMap<Integer, Object> info = CommonUtils.getVideoMetadata(sourcePath);
            int width = Integer.valueOf((String) info.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.valueOf((String) info.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int bitrate = Integer.valueOf((String) info.get(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            // Only videos above this bitrate are re-encoded; others are copied as they are
            if (bitrate > 1536000) {
                // Compression fills the first half, so the upload later reports 50 plus half its
                // own percentage.
                progressWeight = 0.5f;
                stageScale = 0.5f;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            VideoCompressor.getInstance().compress(sourcePath, videoPath, FormatStrategies.defaultStrategy(), listener);
                        } catch (IOException e) {
                            e.printStackTrace();
                            ProcessingCallback current = MediaPostProcessor.this.listener.get();
                            if (current != null) {
                                current.onError();
                            }
                        }
                    }
                });
            } else {
                // A plain copy reports no progress of its own, so the upload gets the full range.
                progressWeight = 0;
                stageScale = 1;
                CommonUtils.copyFile(new File(sourcePath), new File(videoPath));
                // Called directly, so the state update and processMedia run before compressVideo
                // returns.
                listener.onCompleted();
            }

        } catch (Exception e) {
            e.printStackTrace();
            ProcessingCallback current = this.listener.get();
            if (current != null) {
                current.onError();
            }
        }
    }

    int getMediaType() {
        return mediaType;
    }

    /**
     * onStart comes when a record is processed from its initial state, and onProgress carries the
     * combined progress value. onSuccess comes when the record reaches STATE_PROCESSED,
     * onTaskRemoved after the upload, and onError on any failure or cancel.
     */
    public interface ProcessingCallback {
        void onStart();

        void onProgress(int progress);

        void onSuccess();

        void onTaskRemoved();

        void onError();
    }

    /**
     * Copies the final video into the video cache under the name HashedFileName derives from the
     * uploaded URL. The local cacheDir points at "video-cache" and hides the cacheDir field, which
     * points at "cache".
     */
    private boolean cacheVideo(String uploadedUrl, String videoPath) {
        HashedFileName hashedFileName = new HashedFileName();
        String hFName = hashedFileName.getHashedFileName(uploadedUrl);
        Log.d(getClass().getName(), "Adding video from " + videoPath + " to cache for url: " + uploadedUrl + ". MD5:: " + hFName);
        File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
        File finalVideo = new File(videoPath);
        boolean status = true;
        // A missing file reports onError and returns false, which makes onSuccess stop before
        // upload.
        if (!finalVideo.exists()) {
            ProcessingCallback current = listener.get();
            if (current != null) {
                current.onError();
            }
            status = false;
        } else {
            File destVideo = new File(cacheDir, hFName);
            CommonUtils.copyFile(finalVideo, destVideo);
        }
        return status;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        if (resultCode == 101) {
            boolean isFinalOverlayFilter = resultData.getBoolean("isFinalOverlayFilter");
            int percent = resultData.getInt("progress_percentage");
            ProcessingCallback current = listener.get();
            if (current != null) {
                current.onProgress((int) (isFinalOverlayFilter ? (firstStageWeight * progressMax) +
                        (percent * secondStageWeight) : firstStageWeight * percent));
            }
        }
    }

    /**
     * Builds the filter for one enum value and returns null for values not listed. The tone-curve
     * filters load their curves from raw resources.
     */
    private GpuFilter createFilter(FilterTypesForVideo filterType, String overlay) {
        GpuFilter filter = null;
        switch (filterType) {
            case GRAYSCALE:
                filter = new GrayscaleFilter();
                break;

            case TONE_CURVE_RETRO:
                filter = new ToneCurveFilter();
                ((ToneCurveFilter) filter).loadCurve(AppGlobals.application.getResources().openRawResource(R.raw.retro_curve_3));
                break;

            case TONE_CURVE_CRAZY_BLUE:
                filter = new ToneCurveFilter();
                ((ToneCurveFilter) filter).loadCurve(AppGlobals.application.getResources().openRawResource(R.raw.crazyblue_curve_1));
                break;


            case NORMAL_BLEND:
                filter = createFilterInstance(NormalBlendFilter.class, overlay);
                break;
        }
        return filter;
    }

    /**
     * Creates the overlay filter through its no-argument constructor and gives it the bitmap
     * decoded from imagePath. Any exception leaves the caller with null.
     */
    private GpuFilter createFilterInstance(Class<? extends OverlayFilter> clazz, String imagePath) {
        OverlayFilter overlayFilter;
        try {
            overlayFilter = clazz.newInstance();
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            overlayFilter.setOverlayBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
            overlayFilter = null;
        }
        return overlayFilter;
    }

}
