/*
 * Counts down on a background Timer thread and calls the completion handler once the count reaches
 * zero. Ticks start after the given delay in milliseconds and repeat at that interval, so a count
 * of 3 with a delay of 1000 fires after about 3 seconds.
 */
package com.alvetec.rdcframework.utility;

import com.alvetec.rdcframework.model.DepositModel;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    int timerCount;

    Timer timer;

    DepositModel.CompletionHandler handler;

    public CountdownTimer(int count, long delay, final DepositModel.CompletionHandler completionHandler) {
        handler = completionHandler;
        timerCount = count;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerCount -= 1;
                // The timer is cancelled before the handler runs. The handler runs on the Timer
                // thread, not the caller's thread.
                if (timerCount == 0) {
                    timer.cancel();
                    completionHandler.completion();
                }
            }
        }, delay, delay);
    }

    public int getCount() {
        return timerCount;
    }

    /**
     * Cancelling before the count reaches zero means the completion handler is never called.
     */
    public void stop() {
        timer.cancel();
    }

}
