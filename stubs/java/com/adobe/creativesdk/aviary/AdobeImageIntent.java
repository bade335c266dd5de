// Stand-in for the Adobe Creative SDK image editor's AdobeImageIntent (com.adobe.creativesdk:image),
// discontinued and not served here. The intent opens AdobeImageEditorActivity, which returns the
// picture it was given, unchanged.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.creativesdk.aviary.internal.filters.ToolsFactory;

import java.io.File;

public final class AdobeImageIntent {
    public static final String EXTRA_OUTPUT = "output";
    public static final String EXTRA_OUTPUT_BITMAP_CHANGED = "bitmap-changed";

    private AdobeImageIntent() {
    }

    public static final class Builder {
        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, AdobeImageEditorActivity.class);
        }

        public Builder setData(Uri uri) {
            intent.setData(uri);
            return this;
        }

        public Builder withToolList(ToolsFactory.Tools[] tools) {
            return this;
        }

        public Builder withOutput(File file) {
            intent.putExtra(EXTRA_OUTPUT, file.getAbsolutePath());
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
