/*
 * Holder for a live spotlight tile: it finds the cover image, the loader image and the live count.
 * The cover is sized as a square whose side is the screen width in pixels.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelPage;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.production.R;

public class LiveSpotlightViewHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView countView;
    public ImageView spotlightLoader;
    private RelativeLayout.LayoutParams layoutParams;

    public LiveSpotlightViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.cover_image);
        spotlightLoader = (ImageView) itemView.findViewById(R.id.spotlight_loader);
        countView = (TextView) itemView.findViewById(R.id.live_count);
        // The WRAP_CONTENT sizes are overwritten at once. With screenWidthPx at 1080, the cover
        // becomes 1080 by 1080 pixels.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = AppGlobals.screenWidthPx;
        layoutParams.height = AppGlobals.screenWidthPx;
        imageView.setLayoutParams(layoutParams);
    }
}
