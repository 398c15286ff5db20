/*
 * On construction, starts a one-shot timer that signals the given handler through TimeoutTask
 * after 5000 ms.
 */
package com.mivato;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

final class TimeoutTimer
{

    public TimeoutTimer(Handler handler, int i)
    {
        timer = new Timer();
        task = new TimeoutTask(this);
        this.handler = handler;
        timer.schedule(task, 5000L);
    }

    Handler handler;
    Timer timer;
    private TimerTask task;
}
