// Stand-in for the platform API (kd.bos): hands out the in-process caches.
package kd.bos.cache;

import kd.bos.host.LocalCaches;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return LocalCaches.TEMP_FILES;
    }
}
