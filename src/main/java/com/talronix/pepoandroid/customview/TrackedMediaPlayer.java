/*
 * A MediaPlayer that remembers the last path passed to setDataSource(String) and returns it from
 * getDataSource.
 */
package com.talronix.pepoandroid.customview;

import android.media.MediaPlayer;

import java.io.IOException;

public class TrackedMediaPlayer extends MediaPlayer {

    String dataSource;

    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        // Stored only after the super call returns, so a path that throws is not recorded.
        this.dataSource = path;
    }
}
