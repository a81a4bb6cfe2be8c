/*
 * Timer task that applies one timeout action to a ConnectionThread, then drops its reference so
 * any later run does nothing.
 */
package com.quavovia.Roshan;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask
{
	private ConnectionThread target;
	private int action;
	
	public TimeoutTask(ConnectionThread target, int action)
	{
		this.target=target;
		this.action=action;
	}
	
	public final void run() {
		if(target!=null) {
			// action 3: poll streams expired, 2: http streams expired, 1: idle
			if(action==3) {
				target.closePollStreams();
				// When offline, expired poll streams log out instead of showing an error.
				if(!ChatSender.offline) {
					target.owner.showError(Resources.getString(274));
				} else {
					target.owner.logout(true);
				}
			} else if(action==2) {
				target.closeHttpStreams();
			} else if(action==1) {
				target.onIdle();
			}
		}
		this.target=null;
	}
}
