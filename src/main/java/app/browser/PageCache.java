/*
 * Static Object slots; initialization calls Static.regClass(5), then the empty cinitclone.
 */
package app.browser;

final class PageCache {
    static {
        Static.regClass(5);
        cinitclone();
    }

    static Object activeData, cachedData, currentData, defaultData, extraData;

    static void cinitclone() {
    }
}
