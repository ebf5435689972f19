package eldavan.daidlite;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
