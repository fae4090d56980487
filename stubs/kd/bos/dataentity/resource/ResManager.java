// Stand-in for the platform API (kd.bos): localised text lookup.
package kd.bos.dataentity.resource;

public class ResManager {

    /** Returns the default text unchanged; callers format it themselves. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
