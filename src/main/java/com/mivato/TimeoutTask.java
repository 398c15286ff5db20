/*
 * When the timer fires, sends a message with what set to 1 to the owning TimeoutTimer's handler.
 */
package com.mivato;

import android.os.Message;

import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{
	private TimeoutTimer  tt;
	
	TimeoutTask(TimeoutTimer timeoutTimer)
	{
		tt = timeoutTimer;
	}

	@Override
	public final void run()
	{
		Message message = new Message();
		message.what = 1;
		tt.handler.sendMessage(message);
	}

}
