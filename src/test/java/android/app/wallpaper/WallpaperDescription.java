package android.app.wallpaper;

/** Empty: WallpaperManager under android-all 15 loads this class, which that jar lacks. */
public class WallpaperDescription {
}
