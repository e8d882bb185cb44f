package com.alvetec.rdcframework.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.ViewModelProvider;

import com.alvetec.rdcframework.AppExecutors;
import com.alvetec.rdcframework.api.RDCFramework;
import com.alvetec.rdcframework.viewmodel.DepositViewModel;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts the example host under Robolectric and waits, as a device's time would pass, until the
 * library's background work and the main looper are idle.
 */
public final class Host {
    /** Room's background queries, run where settle() can see them. */
    private static final ThreadPoolExecutor ROOM = (ThreadPoolExecutor) Executors.newFixedThreadPool(4);

    static {
        // This replaces the arch task executor for the whole JVM when the class loads. Room's disk
        // work goes to ROOM, whose active count and queue settle() polls. Main-thread posts go to
        // the Robolectric main looper, which settle() idles.
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                ROOM.execute(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                new Handler(Looper.getMainLooper()).post(runnable);
            }

            @Override
            public boolean isMainThread() {
                return Looper.getMainLooper().isCurrentThread();
            }
        });
    }

    private Host() {}

    public static ActivityController<ExampleHostActivity> start() {
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and waits for the executors until nothing is left to do. */
    public static void settle() {
        AppExecutors executors = AppExecutors.getInstance();
        ThreadPoolExecutor network = (ThreadPoolExecutor) executors.networkIO();
        int quiet = 0;
        // The loop needs three passes in a row with nothing busy and the looper idle, because a
        // finishing task can post new work. It gives up without failing after 30 s.
        for (long end = System.currentTimeMillis() + 30000; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            // This is read before the drains below, so a task that the idle above has just queued
            // counts as busy for this pass.
            boolean busy = network.getActiveCount() > 0 || !network.getQueue().isEmpty()
                    || ROOM.getActiveCount() > 0 || !ROOM.getQueue().isEmpty();
            // These two executors are drained rather than polled. A marker task is queued and
            // awaited for up to 30 s each. Waiting for it covers earlier tasks only when the
            // executor runs one task at a time, in order.
            drain(executors.diskIO());
            drain(executors.imageProcessing());
            quiet = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
            if (busy) sleep(20);
        }
        // A last idle runs anything posted after the loop ended, including when the 30 s ran out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the device run (main looper, its clock, the executors) until the condition holds; a
     * condition that reads views or data not there yet counts as not holding.
     */
    public static void until(BooleanSupplier condition) {
        // The condition is checked first, so one that already holds returns without settling. The
        // test fails once 20 s pass without it holding.
        for (long end = System.currentTimeMillis() + 20000; !holds(condition); ) {
            assertTrue("condition not reached", System.currentTimeMillis() < end);
            settle();
            // Moves the looper's clock on by 100 ms so that delayed posts and animations come due.
            // idle() alone runs only what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
    }

    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (NullPointerException | ClassCastException | IndexOutOfBoundsException e) {
            return false;
        }
    }

    private static void drain(Executor executor) {
        CountDownLatch latch = new CountDownLatch(1);
        executor.execute(latch::countDown);
        try {
            // A timed-out await is not reported; the drain just returns.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The view model of the deposit screen the host shows. */
    public static DepositViewModel viewModel(ExampleHostActivity host) {
        // This assumes the deposit screen is the first fragment. With no fragment yet it throws
        // IndexOutOfBoundsException, which holds() treats as not holding.
        return new ViewModelProvider(host.getSupportFragmentManager().getFragments().get(0)).get(DepositViewModel.class);
    }

    /** Ends the host: what a logout does, so the next test starts from nothing stored. */
    public static void stop(ActivityController<?> controller) {
        // The activity is destroyed before releaseAll(). The settle afterwards lets the release's
        // background work end before the next test.
        controller.pause().stop().destroy();
        RDCFramework.releaseAll();
        settle();
    }
}
