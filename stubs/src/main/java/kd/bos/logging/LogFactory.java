/*
 * Stand-in for the platform's LogFactory: warnings and errors go to standard error with their
 * {} placeholders filled; info and debug only when the system property standin.log is "debug".
 */
package kd.bos.logging;

/**
 * Each logger fills the {} placeholders left to right with the arguments; arguments beyond the
 * placeholders are dropped, and placeholders left unfilled stay in the text as written.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void debug(String msg, Object... args) {
                write("DEBUG", msg, args, false);
            }

            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args, false);
            }

            @Override
            public void warn(String msg, Object... args) {
                write("WARN", msg, args, true);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args, true);
            }

            private void write(String level, String msg, Object[] args, boolean always) {
                if (!always && !"debug".equals(System.getProperty("standin.log"))) {
                    return;
                }
                StringBuilder sb = new StringBuilder(level).append(' ').append(type.getSimpleName()).append(": ");
                int from = 0;
                for (Object arg : args) {
                    int at = msg.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(msg, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(sb.append(msg.substring(from)));
            }
        };
    }
}
