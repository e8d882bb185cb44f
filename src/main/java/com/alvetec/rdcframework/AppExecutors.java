package com.alvetec.rdcframework;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the whole framework. The disk executor has one thread, so database tasks
 * run in the order they are queued. The network executor is a thread pool whose queue holds the
 * operations themselves, so NetworkQueue can find and cancel them by class. The main-thread
 * executor posts to the main looper.
 */
public class AppExecutors {

    private static AppExecutors sInstance;

    private final Executor diskIO;
    private final Executor networkIO;
    private final Executor mainThread;
    private final Executor imageProcessing;

    private AppExecutors() {
        diskIO = Executors.newSingleThreadExecutor();
        networkIO = Executors.newFixedThreadPool(3);
        mainThread = new MainThreadExecutor();
        // Image processing has its own single thread, so it runs one job at a time and never waits
        // behind database tasks.
        imageProcessing = Executors.newSingleThreadExecutor();
    }

    public static AppExecutors getInstance() {
        // Locking on the class means two first callers still get one instance, and so only one
        // disk thread.
        synchronized (AppExecutors.class) {
            if (sInstance == null) {
                sInstance = new AppExecutors();
            }
            return sInstance;
        }
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }

    public Executor imageProcessing() {
        return imageProcessing;
    }

    private static class MainThreadExecutor implements Executor {
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Commands are always posted, never run inline, even when execute is called on the
            // main thread.
            mainThreadHandler.post(command);
        }
    }
}
