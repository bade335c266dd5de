/*
 * Renders a reaction label and its count as one rounded pill inside text. The builder holds a
 * fixed placeholder string covered end to end by a CountSpan, a ReplacementSpan that replaces
 * those characters with custom drawing. CountSpan's constructor turns the label into emoji spans.
 * The text layout then calls getSize, which measures label and count and stores the total width,
 * and draw, which reads that stored width to paint the border, the white fill, the right-aligned
 * count and the label. Both methods overwrite the shared Paint's size, alignment and colour before
 * using it.
 */
package com.talronix.pepoandroid.customview.reactions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.emoji.EmojiSpan;
import com.talronix.pepoandroid.helpers.EmojiHelper;
import com.talronix.production.R;

public class ReactionCountSpan extends SpannableStringBuilder {

    /**
     * When true, getSize and draw log their measurements under TAG.
     */
    private static boolean debugEnabled = false;

    private static String TAG = "ReactionCountSpan";

    /**
     * Only its length matters: the span covers every character, so none of it is drawn as text.
     */
    private static String PLACEHOLDER = "{|{RNC}|}";

    /**
     * The first argument becomes the label, and previousCount is the number the pill shows;
     * textSize is in pixels and sizes both the text and each emoji.
     */
    public ReactionCountSpan(String countText, int previousCount, int textSize) {
        super(PLACEHOLDER);
        final int placeholderLen = PLACEHOLDER.length();
        setSpan(new CountSpan(countText, previousCount, textSize), 0, placeholderLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static class CountSpan extends ReplacementSpan {
        /**
         * Set by getSize and read by draw, so draw depends on the layout having measured the span
         * first.
         */
        int width;

        String countText;

        private SpannableStringBuilder text;

        private int startOffset = 0;
        /**
         * Corner radius, border inset and paddings are raw pixels, used directly in both the width
         * sum and the Canvas calls.
         */
        private int cornerRadius = 8;
        private int inset = 1;
        private int hPadding = 5;
        private int midGap = 6;
        private int textSize;

        private Rect textBounds = new Rect();

        public CountSpan(String text, int prevCount, int textSize) {
            countText = String.valueOf(prevCount);
            this.text = new SpannableStringBuilder(text);
            this.textSize = textSize;

            Context context = MyApplication.getInstance().getApplicationContext();

            // Adds EmojiSpan instances to the copy of the label; the loop below then works only on
            // those spans.
            EmojiHelper.addEmojis(context, this.text, this.textSize, startOffset, this.textSize);
            EmojiSpan[] ehSpans = this.text.getSpans(0, this.text.length(), EmojiSpan.class);
            int sPrv = -1, ePrv = -1;

            for (EmojiSpan ehSpan : ehSpans) {
                int s = this.text.getSpanStart(ehSpan);
                int e = this.text.getSpanEnd(ehSpan);

                // Removes a span covering exactly the same range as the one just before it in
                // getSpans order, so one emoji is not measured or drawn twice. Only neighbouring
                // duplicates are caught: for spans 0–2, 0–2, 3–5 the second is removed.
                if (s == sPrv && e == ePrv) {
                    this.text.removeSpan(ehSpan);
                }

                sPrv = s;
                ePrv = e;
            }
        }

        private void applyBackgroundPaint(Paint paint) {
            Context context = MyApplication.getInstance().getApplicationContext();
            paint.setColor(ContextCompat.getColor(context, R.color.color_84d1d4));
        }

        private void applyWhitePaint(Paint paint) {
            Context context = MyApplication.getInstance().getApplicationContext();
            paint.setColor(Color.WHITE);
        }

        /**
         * Right alignment makes the count end at the x it is drawn at, so draw can anchor it to
         * the right padding edge.
         */
        private void applyCountPaint(Paint paint) {
            Context context = MyApplication.getInstance().getApplicationContext();
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(ContextCompat.getColor(context, R.color.color_84d1d4));
        }

        private void applyTextPaint(Paint paint) {
            Context context = MyApplication.getInstance().getApplicationContext();
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(ContextCompat.getColor(context, R.color.color_435353));
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            applyCountPaint(paint);
            // Measured with the count paint applied, since the width depends on text size.
            int ctWidth = (int) Math.ceil(paint.measureText(countText, 0, countText.length()));

            applyTextPaint(paint);
            EmojiSpan[] ehSpans = this.text.getSpans(0, this.text.length(), EmojiSpan.class);
            int ehWidth = 0;
            int pStart = 0;
            // Mirrors draw(): plain runs are measured with ceil and each emoji advances textSize.
            for (EmojiSpan ehSpan : ehSpans) {
                int spanStart = this.text.getSpanStart(ehSpan);
                int spanEnd = this.text.getSpanEnd(ehSpan);
                // A run of plain text before the span adds its ceiled width, matching the advance
                // draw uses.
                if (spanStart > pStart) {
                    ehWidth += (int) Math.ceil(paint.measureText(this.text, pStart, spanStart));
                }
                // An emoji adds a square of textSize only if it ends past pStart, so a span lying
                // inside an earlier one adds nothing.
                if (spanEnd > pStart) {
                    ehWidth += textSize;
                }
                pStart = spanEnd;
            }
            if (pStart < this.text.length()) {
                ehWidth += (int) Math.ceil(paint.measureText(this.text, pStart, this.text.length()));
            }

            // With textSize 30, a label that is one emoji spanning 0–2, and a count measuring 33.2
            // pixels: ehWidth is 30 and ctWidth is 34, so width = 5 + 30 + 6 + 34 + 5 = 80.
            width = hPadding + ehWidth + midGap + ctWidth + hPadding;

            if (debugEnabled) {
                Log.d(TAG, "getSize :: For rcString = " + countText + " getSize is going to return myWidth = " + width
                        + "\n| hPadding = " + hPadding + "\n| ehWidth = " + ehWidth
                        + "\n| midGap = " + midGap + "\n| countTextWidth = " + ctWidth
                        + " (for rcString = " + countText + ")"
                        + "\n| hPadding = " + hPadding
                        + "\n|---------------------------|"
                        + "\n| Total = " + width
                        + "\n|---------------------------|");
            }

            return width;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float top1 = top;
            float right = x + width;
            float bottom1 = bottom;

            Paint recPaint = new Paint();

            // First a rounded rectangle of the full span in the accent colour, then a white one
            // inset by one pixel on every side, which leaves a one-pixel accent border.
            RectF roundRect = new RectF(x, top1, right, bottom1);
            applyBackgroundPaint(recPaint);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, recPaint);

            roundRect = new RectF(x + inset, top1 + inset, right - inset, bottom1 - inset);
            applyWhitePaint(recPaint);
            canvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, recPaint);

            float myHeight = bottom1 - top1;
            // Vertical margin that centres a textSize-tall emoji box: for top 0, bottom 40 and
            // textSize 30 it is 5, giving a box from 5 to 35.
            int roundHeight = Math.round((myHeight - textSize) / 2f);

            int ehStartX = (int) x + hPadding;
            int ehEndX = (int) right - hPadding;
            int ehTop = (int) top1 + roundHeight;
            int ehBottom = (int) bottom1 - roundHeight;

            int ctStart = 0;
            int ctEnd = countText.length();
            applyCountPaint(paint);
            paint.getTextBounds(countText, ctStart, ctEnd, textBounds);
            // Margin that centres the count's glyph bounds: a height of 40 with bounds 22 tall
            // gives 9, so the baseline is 31; the label reuses this baseline, keeping both on one
            // line.
            int ctTopMargin = Math.round((myHeight - (float) textBounds.height()) / 2f);
            int ctY = (int) bottom1 - ctTopMargin;
            // Drawn at the right padding edge; with right alignment the count ends there.
            canvas.drawText(countText, ctStart, ctEnd, ehEndX, ctY, paint);

            applyTextPaint(paint);
            int pStart = 0; // Index of the first character not drawn yet.
            int csLen = this.text.length();
            EmojiSpan[] ehSpans = this.text.getSpans(0, csLen, EmojiSpan.class);

            int nextTextStartPos = ehStartX;

            for (EmojiSpan ehSpan : ehSpans) {
                int spanStart = this.text.getSpanStart(ehSpan);
                int spanEnd = this.text.getSpanEnd(ehSpan);

                boolean hasUnprocessedText = (spanStart > pStart);
                boolean shouldShowThisEmoji = (spanEnd > pStart);

                if (debugEnabled) {
                    Log.d(TAG, " ehSpan processing: "
                            + "\n| pStart = " + pStart
                            + "\n| spanStart = " + spanStart
                            + "\n| spanEnd = " + spanEnd
                            + "\n| hasUnprocessedText = " + (hasUnprocessedText ? "yes" : "no")
                            + "\n| csStart = " + pStart
                            + "\n| csEnd = " + spanStart
                            + "\n| shouldShowEmoji = " + (shouldShowThisEmoji ? "yes" : "no")
                    );
                }

                if (hasUnprocessedText) {
                    // Plain text before the emoji is drawn at the running x, which then advances
                    // by the ceiled measured width, the same amount getSize added.
                    canvas.drawText(this.text, pStart, spanStart, nextTextStartPos, ctY, paint);
                    float pSize = paint.measureText(this.text, pStart, spanStart);
                    int pSizeCeil = (int) Math.ceil(pSize);
                    nextTextStartPos += pSizeCeil;
                }

                if (shouldShowThisEmoji) {
                    // The emoji is drawn into the centred box computed above and takes textSize of
                    // horizontal space.
                    ehSpan.draw(canvas, this.text, spanStart, spanEnd, nextTextStartPos, ehTop, y, ehBottom, paint);
                    nextTextStartPos += textSize;
                }

                pStart = spanEnd;
            }

            // Text after the last emoji, or the whole label when it has no emojis, is drawn here.
            if (pStart < csLen) {
                canvas.drawText(this.text, pStart, csLen, nextTextStartPos, ctY, paint);
            }
        }
    }
}
