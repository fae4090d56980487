/*
 * Produces a simulated progress percentage that rises linearly with wall-clock time since
 * construction and is capped at 99.
 */
package kd.imc.rim.common.utils;

/**
 * 模拟进度：从创建起按经过的时间匀速增长，预计时长（秒）到时为99，之后保持99
 */
public class ProgressSimulator {

    /**
     * Captured once at construction, so the clock starts when the simulator is created, not at the
     * first getProgress call.
     */
    private final long start = System.currentTimeMillis();

    private final int seconds;

    public ProgressSimulator(int seconds) {
        // Clamped to at least 1 second so getProgress never divides by zero or by a negative
        // number.
        this.seconds = Math.max(1, seconds);
    }

    public double getProgress() {
        double elapsed = (System.currentTimeMillis() - start) / 1000.0;
        // Example: with seconds 10, after 5 s the result is 5*99/10 = 49.5; from 10 s on it stays
        // at 99 and never reaches 100.
        return Math.min(99, elapsed * 99 / seconds);
    }
}
