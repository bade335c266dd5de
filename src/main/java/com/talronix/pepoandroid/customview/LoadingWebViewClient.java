/*
 * WebView client that shows an animated loading indicator while a page loads. The constructor and
 * each page start run the indicator's background animation and show the image. A finished page, or
 * a main-frame error, stops and hides it. Every navigation is loaded back into the same WebView.
 */
package com.talronix.pepoandroid.customview;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadingWebViewClient extends WebViewClient {

    /**
     * Held weakly so the client does not keep the image view alive; once the view is collected,
     * only the animation is toggled.
     */
    private WeakReference<ImageView> imageView;
    private AnimationDrawable loadingAnimation;

    public LoadingWebViewClient(ImageView imageView) {
        super();
        this.imageView = new WeakReference<>(imageView);
        // The image's background must be an AnimationDrawable or this cast throws.
        this.loadingAnimation = (AnimationDrawable) imageView.getBackground();
        setLoading(true);
    }

    private void setLoading(boolean isLoading) {

        if (isLoading) {
            loadingAnimation.start();
            ImageView current = imageView != null ? imageView.get() : null;
            if (current != null) {
                current.setVisibility(View.VISIBLE);
            }
        } else {
            loadingAnimation.stop();
            ImageView current = imageView != null ? imageView.get() : null;
            if (current != null) {
                current.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true after loading the URL here keeps every link inside this WebView.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.loadUrl(request.getUrl().toString());
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        setLoading(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        setLoading(false);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // This callback also fires for failed subresources, so only a main-frame error hides the
        // indicator.
        if (request.isForMainFrame()) {
            setLoading(false);
        }
    }
}
