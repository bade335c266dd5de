package com.talronix.pepoandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.production.R;

/**
 * Shows one photo full screen: "image_url" (a web URL or a local path) with the "message" caption
 * under it. Tapping back closes it.
 */
public class PhotoViewer extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        ImageView imageView = (ImageView) findViewById(R.id.photo_viewer_image);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.photo_viewer_progress);
        TextView messageView = (TextView) findViewById(R.id.photo_viewer_message);
        findViewById(R.id.photo_viewer_close).setOnClickListener(this);

        String imageUrl = getIntent().getStringExtra("image_url");
        CharSequence message = getIntent().getCharSequenceExtra("message");
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        ImageUtil.loadImage(imageUrl, imageView, progressBar);
        if (imageUrl == null || !imageUrl.contains("http")) {
            // Local files are set at once, without a request to wait for.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        onBackPressed();
    }
}
