// Stand-in for the app's video compressor format presets (helpers.CustomVideoCompressor.format,
// android-transcoder style), whose sources are not in the tree.
package com.talronix.pepoandroid.helpers.CustomVideoCompressor.format;

public final class FormatStrategies {
    private static final FormatStrategy DEFAULT = new FormatStrategy() {
    };

    private FormatStrategies() {
    }

    public static FormatStrategy defaultStrategy() {
        return DEFAULT;
    }
}
