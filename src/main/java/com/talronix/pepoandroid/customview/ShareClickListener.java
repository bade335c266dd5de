/*
 * Click listener that shares the message whose id is stored as the clicked view's tag. It fetches
 * the message's share info through CachedEntityGetter. It then does one of four things: shows why
 * sharing is not allowed, sends the share text to a fixed app chosen by shareTarget, shares plain
 * text, or loads the image attachments with ImageBatchLoader and shares the bitmaps. An optional
 * ShareProgressListener, held weakly, is told when the work starts and when the waiting ends.
 * cancel detaches a pending image load.
 */
package com.talronix.pepoandroid.customview;

import android.graphics.Bitmap;
import android.view.View;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ImageBatchLoader;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ShareHelper;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.MessageShareInfoModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.chat.ShareInfo;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class ShareClickListener implements View.OnClickListener {

    /**
     * Starts as an empty reference, so get() returns null before setListener is called.
     */
    private WeakReference<ShareProgressListener> listener = new WeakReference<>(null);
    private ImageBatchLoader imageBatchLoader;
    private MessageShareInfoModel shareInfo;
    /**
     * Null, from the no-argument constructor, selects the generic share path in handleShareInfo.
     */
    private final String shareTarget;

    public ShareClickListener() {
        shareTarget = null;
    }

    public ShareClickListener(String shareTarget) {
        this.shareTarget = shareTarget;
    }

    public void setListener(ShareProgressListener listener) {
        this.listener = new WeakReference<>(listener);

    }

    @Override
    public void onClick(View v) {
        // The view's tag must be a Long; a tag of any other type, or null, throws here.
        loadShareInfo((Long) v.getTag());
    }

    public void cancel() {
        if (null != imageBatchLoader) {
            // Detaches this object's callback from the loader and drops the loader.
            imageBatchLoader.setListener(null);
            imageBatchLoader = null;
        }
    }

    private void loadShareInfo(long shareId) {
        // Ids of 0 or less are ignored. onShareStarted fires before the fetch. The failure,
        // cannot-share, text-only and image paths call onShareFinished afterwards.
        if (shareId > 0) {
            ShareProgressListener current = listener.get();
            if (current != null) {
                current.onShareStarted();
            }
            // Keeps the model that the getter returns; the share info itself arrives through the
            // callback below.
            shareInfo = CachedEntityGetter.getInstance().getMessageShareInfo(shareId, new MessageShareInfoModel.ResponseCallback() {
                @Override
                public void onSuccess(ShareInfo shareInfo) {
                    handleShareInfo(shareInfo);
                }

                @Override
                public void onFailure() {
                    ShareProgressListener current = listener.get();
                    if (current != null) {
                        current.onShareFinished();
                    }
                    DialogHelper.showOkayDialog(MyApplication.getInstance().getCurrentActivity(), ResourceHelper.getStringValue(R.string.error), ResourceHelper.getStringValue(R.string.something_went_wrong), ResourceHelper.getStringValue(R.string.ok), null);
                }
            });
        }
    }

    private void handleShareInfo(ShareInfo shareInfo) {
        // When sharing is not allowed, the share error's heading and text are shown in an okay
        // dialog.
        if (!shareInfo.isCanShare()) {
            ShareProgressListener current = listener.get();
            if (current != null) {
                current.onShareFinished();
            }
            DialogHelper.showOkayDialog(MyApplication.getInstance().getCurrentActivity(), shareInfo.getShareError().getDisplayHeading(),
                    shareInfo.getShareError().getDisplayText(), ResourceHelper.getStringValue(R.string.ok), null);
        } else {
            final ShareInfo.ShareTray shareTray = shareInfo.getShareTray();
            final String shareText = shareTray.getShareText();
            // Each named target ends progress first and then passes the share text to that app's
            // package; for example, "twitter" uses com.twitter.android. equals is called on the
            // literal, so a null target falls through to the generic branch.
            if ("whatsapp".equals(shareTarget)) {
                ShareProgressListener current = listener.get();
                if (current != null) {
                    current.onShareFinished();
                }
                CommonUtils.shareToApp(AppGlobals.application.getCurrentActivity(), "com.whatsapp", ResourceHelper.getStringValue(R.string.whatsapp), shareText);
            } else if ("facebook".equals(shareTarget)) {
                ShareProgressListener current = listener.get();
                if (current != null) {
                    current.onShareFinished();
                }
                CommonUtils.shareToApp(AppGlobals.application.getCurrentActivity(), "com.facebook.katana", ResourceHelper.getStringValue(R.string.facebook), shareText);
            } else if ("twitter".equals(shareTarget)) {
                ShareProgressListener current = listener.get();
                if (current != null) {
                    current.onShareFinished();
                }
                CommonUtils.shareToApp(AppGlobals.application.getCurrentActivity(), "com.twitter.android", ResourceHelper.getStringValue(R.string.twitter), shareText);
            } else if ("fb_messenger".equals(shareTarget)) {
                ShareProgressListener current = listener.get();
                if (current != null) {
                    current.onShareFinished();
                }
                CommonUtils.shareToApp(AppGlobals.application.getCurrentActivity(), "com.facebook.orca", ResourceHelper.getStringValue(R.string.fb_messenger), shareText);
            } else {
                // Without images, only text is shared; otherwise the images load first and
                // progress stays open until they arrive.
                if (shareTray.getAttachmentUrls().getImages().size() == 0) {
                    ShareProgressListener current = listener.get();
                    if (current != null) {
                        current.onShareFinished();
                    }
                    ShareHelper.shareText(shareText);
                } else {
                    imageBatchLoader = new ImageBatchLoader(shareTray.getAttachmentUrls().getImages(), new ImageBatchLoader.ImageBatchListener() {
                        @Override
                        public void onLoadStarted() {

                        }

                        @Override
                        public void onProgressChanged(int index) {

                        }

                        @Override
                        public void onLoadComplete(List<Bitmap> bitmaps) {
                            // Progress ends even when loading produced no bitmaps, in which case
                            // nothing is shared.
                            ShareProgressListener current = listener.get();
                            if (current != null) {
                                current.onShareFinished();
                            }
                            if (null == bitmaps) {
                                return;
                            }
                            // One bitmap uses the single-image share; any other count goes to the
                            // multi-image share.
                            if (bitmaps.size() == 1) {
                                ShareHelper.shareImage(bitmaps.get(0), shareText);
                            } else {
                                ShareHelper.shareImages(bitmaps, shareText);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Lets a caller show and hide a progress indicator around a share.
     */
    public interface ShareProgressListener {
        void onShareStarted();

        void onShareFinished();
    }
}
