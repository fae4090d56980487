// Stand-in for the platform API (kd.bos): logger factory.
package kd.bos.logging;

public class LogFactory {

    /**
     * Errors always go to System.err; info is printed (to System.out) only when
     * the system property {@code rim.log} is "true".
     */
    public static Log getLog(Class<?> clazz) {
        return new ConsoleLog(clazz == null ? "" : clazz.getSimpleName());
    }

    private static final class ConsoleLog implements Log {

        private final String name;

        ConsoleLog(String name) {
            this.name = name;
        }

        private static boolean verbose() {
            return "true".equals(System.getProperty("rim.log"));
        }

        private void out(String level, String msg) {
            if (verbose()) {
                System.out.println(level + " [" + name + "] " + msg);
            }
        }

        /** Replaces each {} with the next arg; a Throwable left over is appended. */
        private static String format(String msg, Object[] args) {
            if (msg == null || args == null || args.length == 0) {
                return msg;
            }
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int used = 0;
            int at;
            while (used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
            if (used < args.length && args[args.length - 1] instanceof Throwable) {
                sb.append(' ').append(args[args.length - 1]);
            }
            return sb.toString();
        }

        @Override
        public void info(String msg) {
            out("INFO", msg);
        }

        @Override
        public void info(String msg, Object... args) {
            if (verbose()) {
                out("INFO", format(msg, args));
            }
        }

        @Override
        public void error(String msg) {
            System.err.println("ERROR [" + name + "] " + msg);
        }

        @Override
        public void error(String msg, Throwable t) {
            // Here only the throwable's one-line toString is printed, with no stack trace, unlike
            // the platform logger, which records the trace.
            System.err.println("ERROR [" + name + "] " + msg + (t == null ? "" : " " + t));
        }

        @Override
        public void error(Throwable t) {
            // Again only the toString is printed, without the stack trace the platform logger
            // records.
            System.err.println("ERROR [" + name + "] " + t);
        }
    }
}
