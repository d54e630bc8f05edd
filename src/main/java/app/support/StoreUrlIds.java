package app.support;

/**
 * AppRater appends the package name to both strings for its browser fallback.
 */
public abstract class StoreUrlIds {

    public final static int appStoreUrlRes = R.string.appStoreUrl;
    public final static int developerStoreUrlRes = R.string.developerStoreUrl;
}
