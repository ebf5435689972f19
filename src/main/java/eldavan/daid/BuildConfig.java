package eldavan.daid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
