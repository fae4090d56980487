// Stand-in for the platform API (kd.bos): thread pools; work started here is awaited by the host after each step.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        final ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                RequestContext ctx = RequestContext.get();
                Future<T> f = executor.submit(() -> {
                    RequestContext.set(ctx.copy());
                    return task.call();
                });
                track(f);
                return f;
            }
        };
    }

    public static void executeOnce(String name, Runnable task) {
        start(name, task, RequestContext.get());
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        start(name, task, RequestContext.get());
    }

    private static void start(String name, Runnable task, RequestContext ctx) {
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        track(executor.submit(() -> {
            RequestContext.set(ctx.copy());
            task.run();
        }));
        executor.shutdown();
    }

    private static synchronized void track(Future<?> f) {
        PENDING.add(f);
    }

    /** Waits for every piece of work started so far (the host calls this after each step). */
    public static void awaitAll() {
        while (true) {
            List<Future<?>> batch;
            synchronized (ThreadPools.class) {
                if (PENDING.isEmpty()) {
                    return;
                }
                batch = new ArrayList<>(PENDING);
                PENDING.clear();
            }
            for (Future<?> f : batch) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    kd.bos.host.Recorder.line("background work failed: " + e.getCause());
                }
            }
        }
    }
}
