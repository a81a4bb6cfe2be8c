/*
 * Static Object and boolean slots; initialization calls Static.regClass(4), then the empty
 * cinitclone.
 */
package app.browser;

final class Widget {
    static {
        Static.regClass(4);
        cinitclone();
    }

    static Object activeData, cachedData, currentData, defaultData;
    static boolean activeFlag, cachedFlag, currentFlag, defaultFlag;

    static void cinitclone() {
    }
}
