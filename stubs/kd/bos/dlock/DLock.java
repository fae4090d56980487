// Stand-in for the platform API (kd.bos): a named lock shared by every caller (in-process here).
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key);
    }

    /** Takes the lock if nobody holds it; never waits. */
    public synchronized boolean tryLock() {
        if (locked) {
            return true;
        }
        locked = HELD.putIfAbsent(key, this) == null;
        return locked;
    }

    public synchronized boolean tryLock(long waitMillis) {
        long until = System.currentTimeMillis() + waitMillis;
        while (!tryLock()) {
            if (System.currentTimeMillis() >= until) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    public synchronized void lock() {
        tryLock(Long.MAX_VALUE / 2);
    }

    public synchronized void unlock() {
        if (locked) {
            HELD.remove(key, this);
            locked = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
