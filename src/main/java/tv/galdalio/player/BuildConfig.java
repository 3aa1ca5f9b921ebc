package tv.galdalio.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "tv.galdalio.player";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 28;

  public static final String VERSION_NAME = "1.5.1";

  public static final String DEFAULT_API_BASE = "https://player-api.example";
}
