/*
 * Renders a guest message like the base view, but with no caption, and with questions set larger
 * and in semibold.
 */
package com.talronix.pepoandroid.customview.messageview;

import android.content.Context;
import android.graphics.Typeface;

import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;

public class GuestMessageView extends BaseMessageView{
  public GuestMessageView(Context context, int truncateAtLength, int maxImageWidth) {
    super(context, truncateAtLength, maxImageWidth);
  }

  @Override
  protected Typeface getTextTypeface(Context context) {
    return getBaseMessageData().getSubKind().isQuestion() ? TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Semibold.ttf") : TypefaceLoader.getTypeface(context, "fonts/SourceSansPro-Regular.ttf");
  }

  @Override
  protected int getTextSize() {
    // Question sub-kinds get size 18 and the semibold font; all other sub-kinds get size 14 and
    // the regular font.
    return getBaseMessageData().getSubKind().isQuestion() ? 18 : 14;
  }

  @Override
  protected boolean shouldShowCaption() {
    return false;
  }
}
