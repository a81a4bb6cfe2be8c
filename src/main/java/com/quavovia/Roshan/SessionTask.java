package com.quavovia.Roshan;

import java.util.TimerTask;

public final class SessionTask extends TimerTask
{
	private ChatEngine engine;

	public final void run() {
		engine.onSessionTimer();
	}

	public SessionTask(ChatEngine engine) {
		this.engine=engine;
	}
}
