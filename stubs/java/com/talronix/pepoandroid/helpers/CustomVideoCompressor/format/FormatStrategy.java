// Stand-in for the app's video compressor output format (helpers.CustomVideoCompressor.format,
// android-transcoder style), whose sources are not in the tree.
package com.talronix.pepoandroid.helpers.CustomVideoCompressor.format;

public interface FormatStrategy {
}
