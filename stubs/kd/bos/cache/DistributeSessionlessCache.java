// Stand-in for the platform API (kd.bos): a shared key/value cache with expiry (in-process here).
package kd.bos.cache;

public interface DistributeSessionlessCache {
    void put(String key, String value, int timeoutSeconds);

    String get(String key);

    void remove(String key);

    /** Removes up to max entries whose keys start with the prefix; returns how many went. */
    int removeByPrefix(String prefix, int max);
}
