/*
 * Stand-in for the platform's ResManager: no translations here, so the given text comes back with
 * its arguments filled in ({0} places and, when there are arguments, % formats).
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String s = text;
        for (int i = 0; i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s.contains("%") ? String.format(s, args) : s;
    }
}
