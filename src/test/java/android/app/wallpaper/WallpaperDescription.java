package android.app.wallpaper;

/**
 * Host shim: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its signatures, so WallpaperManager
 * cannot load on SDK 35 without it (robolectric issue 11520). The app never uses it.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
