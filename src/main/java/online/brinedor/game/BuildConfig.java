package online.brinedor.game;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "online.brinedor.game";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 117;
  public static final String VERSION_NAME = "0.1.17";
  // Fields from build type: release
  public static final String[] FMOD_LIBS = "fmod".split(";");
}
