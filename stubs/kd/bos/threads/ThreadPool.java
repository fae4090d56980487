// Stand-in for the platform API (kd.bos): a pool that runs submitted work with the caller's context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ThreadPool {
    <T> Future<T> submit(Callable<T> task);
}
