package com.talronix.pepoandroid.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talronix.production.R;

/**
 * A location stamp laid over a spotlight: the place name (location_tv) over its address
 * (vicinity_tv) in one of four templates. 0-2 are plain text stamps (shadowed, on a dark band, in
 * the accent colour); 3 is the framed stamp whose address sits in vicinity_fl, with a bottom pin
 * (stamp_template_2_bottom_iv) that its owner shows when it hides the address.
 */
@SuppressLint("ViewConstructor")
public class StampView extends FrameLayout {

    public StampView(Context context, int template, String name, String address) {
        super(context);
        LayoutInflater.from(context).inflate(template == 3 ? R.layout.stamp_view_framed : R.layout.stamp_view, this, true);
        TextView nameView = (TextView) findViewById(R.id.location_tv);
        TextView addressView = (TextView) findViewById(R.id.vicinity_tv);
        nameView.setText(name);
        addressView.setText(address);
        if (TextUtils.isEmpty(address)) {
            View addressBlock = template == 3 ? findViewById(R.id.vicinity_fl) : addressView;
            addressBlock.setVisibility(GONE);
        }

        View container = findViewById(R.id.stamp_container);
        switch (template) {
            case 0:
                nameView.setShadowLayer(4, 0, 2, Color.BLACK);
                addressView.setShadowLayer(4, 0, 2, Color.BLACK);
                break;
            case 1:
                container.setBackgroundColor(0x99000000);
                break;
            case 2:
                int accent = ContextCompat.getColor(context, R.color.color_ff7a00);
                nameView.setTextColor(accent);
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                addressView.setTextColor(accent);
                addressView.setShadowLayer(4, 0, 2, Color.BLACK);
                nameView.setShadowLayer(4, 0, 2, Color.BLACK);
                break;
            default:
                break;
        }
    }
}
