/*
 * Stand-in for the platform's ResManager: no translations here, so the given text comes back,
 * with its % formats filled in when there are arguments.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
