package az.uda.cloud;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean LOCAL_TEST = false;
    public static final String BUILD_TYPE = "debug";
    /** A run points it at another server with -Duda.api=... */
    public static final String API_BASE_URL = System.getProperty("uda.api", "https://cloud-api.example/cloud");
    /** Where the published release lies; a run points it elsewhere with -Duda.updates=... */
    public static final String UPDATES_URL = System.getProperty("uda.updates", "https://updates.example/cloud");
    public static final boolean SELF_UPDATE = true;
    public static final boolean SELL_PLANS = true;
    public static final String APPLICATION_ID = "az.uda.cloud";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "0.4.8";
}
