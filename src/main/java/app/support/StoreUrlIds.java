package app.support;

/**
 * AppRater appends the developer name to the first and the package name to the second for its browser fallback.
 */
public abstract class StoreUrlIds {

    public final static int appStoreUrlRes = R.string.appStoreUrl;
    public final static int developerStoreUrlRes = R.string.developerStoreUrl;
}
