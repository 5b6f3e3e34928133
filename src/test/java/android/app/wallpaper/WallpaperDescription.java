/*
 * Fills a gap of the test host, not of the app: Robolectric's ShadowWallpaperManager names this
 * API 36 class, which android-all 15 lacks, so any WallpaperManager call would fail without it.
 */
package android.app.wallpaper;

public class WallpaperDescription {}
