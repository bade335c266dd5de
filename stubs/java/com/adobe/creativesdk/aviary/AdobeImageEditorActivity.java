// Stand-in for the Adobe Creative SDK image editor's AdobeImageEditorActivity (com.adobe.creativesdk:image).
// No editing: the input picture is copied to the requested output and returned as unchanged.
// The app's manifest must declare this activity for the editor to open.
package com.adobe.creativesdk.aviary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AdobeImageEditorActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri input = getIntent().getData();
        String output = getIntent().getStringExtra(AdobeImageIntent.EXTRA_OUTPUT);
        try (InputStream in = input.getScheme() == null || "file".equals(input.getScheme())
                ? new FileInputStream(input.getPath()) : getContentResolver().openInputStream(input);
             OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(AdobeImageIntent.EXTRA_OUTPUT, output)
                    .putExtra(AdobeImageIntent.EXTRA_OUTPUT_BITMAP_CHANGED, false));
        } catch (IOException | RuntimeException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
