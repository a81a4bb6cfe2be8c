/*
 * Timer task that forwards each run to its ChatSender's onSessionTimer.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class SessionTask extends TimerTask
{
	private ChatSender engine;

	public final void run() {
		engine.onSessionTimer();
	}

	public SessionTask(ChatSender engine) {
		this.engine=engine;
	}
}
