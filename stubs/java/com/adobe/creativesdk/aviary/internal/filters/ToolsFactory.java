// Stand-in for the Adobe Creative SDK image editor's ToolsFactory (com.adobe.creativesdk:image),
// discontinued and not served here.
package com.adobe.creativesdk.aviary.internal.filters;

public final class ToolsFactory {
    private ToolsFactory() {
    }

    public enum Tools {
        ENHANCE, EFFECTS, CROP, TEXT, MEME, DRAW, FRAMES, STICKERS, OVERLAYS, ADJUST, SHARPNESS,
        FOCUS, VIGNETTE, ORIENTATION, PERSPECTIVE, SPLASH, BLEMISH, BLUR, REDEYE, WHITEN
    }
}
