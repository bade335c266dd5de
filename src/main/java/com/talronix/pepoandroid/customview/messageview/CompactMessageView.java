package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.production.R;

/**
 * Message body variant with an inset includes view and a web link at the start.
 */
public class CompactMessageView extends BaseMessageView{
  public CompactMessageView(Context context, int truncateAtLength, int maxImageWidth) {
    super(context, truncateAtLength, maxImageWidth);
  }

  /**
   * Compact messages use a start margin for the includes view.
   */
  @Override
  protected int getIncludesLeftMargin() {
    return ResourceHelper.getDimensionValue(R.dimen.dp_10);
  }

  /**
   * WebLink of Compact Message View is placed at the start of the message.
   */
  @Override
  protected int getWebLinkLeftMargin() {
    return 0;
  }

  @Override
  protected boolean shouldShowCaption() {
    // Compact messages never show a caption.
    return false;
  }
}
