package mobi.ixbebex.worldster.pack;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
