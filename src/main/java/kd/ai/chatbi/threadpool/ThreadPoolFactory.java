/*
 * Shared executor that carries the submitting thread's RequestContext into pool threads. With core
 * size 0 and a SynchronousQueue, each task runs on an idle thread or a new one. Idle threads end
 * after 60 seconds, and daemon threads do not keep the JVM alive.
 */
package kd.ai.chatbi.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadPoolFactory {

    public static final ExecutorService COMMON_POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<>(), runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            }) {
        @Override
        public void execute(Runnable command) {
            // The context is captured on the submitting thread, because RequestContext is held per
            // thread and the worker would otherwise lack the caller's context.
            RequestContext context = RequestContext.get();
            super.execute(() -> {
                RequestContext.set(context);
                command.run();
            });
        }
    };
}
