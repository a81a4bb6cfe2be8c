package com.quavovia.Roshan;

import app.ChatController;

import java.util.TimerTask;

/**
 * Keeps the client repainting while the controller is polling.
 *
 */
public final class KeepAliveTask extends TimerTask
{

    private ChatController poller;

    private MainCanvas client;

    private boolean pingActive;

    private boolean reconnect;

    private volatile boolean running;


    public KeepAliveTask(ChatController poller, MainCanvas client, boolean reconnect)
    {
        this.poller = poller;
        this.client = client;
        this.reconnect = reconnect;
    }

    public final boolean cancel()
    {
        running = false;
        poller.activityCount = 0;
        return super.cancel();
    }

    public final void run()
    {
        running = true;
        poller.polling = true;
        poller.beginPolling();

        while (true)
        {
            if (pingActive)
            {
                client.requestRepaint(64);
                if (poller.activityCount != 0)
                {
                    if (!poller.activityDone)
                    {
                        try
                        {
                            joe.Thread.sleep(100);
                        } catch (Exception e)
                        {
                        }
                    } else
                    {
                        try
                        {
                            joe.Thread.sleep(1500L);
                        }
                        catch (Exception e)
                        {
                        }
                        poller.activityDone = false;
                        poller.activityCount = 0;
                    }
                } else
                {
                    try
                    {
                        joe.Thread.sleep(2000L);
                    }
                    catch (Exception e)
                    {
                    }
                }
            } else
            {
                client.requestRepaint(2);
                try
                {
                    joe.Thread.sleep(500L);
                }
                catch (Exception e)
                {
                }
            }


            if (running)
            {
                if (!reconnect)
                {
                    return;
                }
                pingActive = true;
            }
            if (!(poller.polling && running))
            {
                break;
            }
        }
    }
}
