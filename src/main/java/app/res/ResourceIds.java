package app.res;

/**
 * Holder for fixed integer ids only; final, so it is never subclassed.
 */
public final class ResourceIds {

    // Raw resource id
    public static final int
            marketLayoutId = 2131558643;

}
