// Stand-in for the platform API (kd.bos): logger.
package kd.bos.logging;

public interface Log {

    void info(String msg);

    /** {@code {}} placeholders in msg are replaced by args in order. */
    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
