// Stand-in for the platform API (kd.bos): string helpers.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    /** Removes every occurrence of c from s (null stays null). */
    public static String stripChar(String s, char c) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != c) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
