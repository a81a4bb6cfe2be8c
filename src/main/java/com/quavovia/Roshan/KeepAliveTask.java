/*
 * Repaints the client on a timer thread and shares the ticker fields tickerRunning, tickerStep and
 * tickerAtEnd with the contact list. run first makes one plain repaint and pauses for half a
 * second. With repeat false it stops there; otherwise it moves into a scrolling phase whose pace
 * follows the ticker fields. The loop checks the running flag after each pass, and cancel clears
 * that flag.
 */
package com.quavovia.Roshan;

import app.ChatController;

import java.util.TimerTask;

/**
 * Keeps the client repainting while the contact list's ticker runs.
 *
 */
public final class KeepAliveTask extends TimerTask
{

    private ChatController contactList;

    private MainCanvas client;

    private boolean scrolling;

    private boolean repeat;

    /**
     * Volatile because cancel can run on another thread while the loop reads this flag.
     */
    private volatile boolean running;


    public KeepAliveTask(ChatController contactList, MainCanvas client, boolean repeat)
    {
        this.contactList = contactList;
        this.client = client;
        this.repeat = repeat;
    }

    public final boolean cancel()
    {
        running = false;
        contactList.tickerStep = 0;
        return super.cancel();
    }

    public final void run()
    {
        running = true;
        contactList.tickerRunning = true;
        contactList.resetTicker();

        while (true)
        {
            if (scrolling)
            {
                client.requestRepaint(64);
                // While the ticker is moving, the loop repaints every 100 ms. At the ticker's end
                // it holds for 1.5 s and then resets the ticker to the start. With tickerStep at 0
                // it waits 2 s.
                if (contactList.tickerStep != 0)
                {
                    if (!contactList.tickerAtEnd)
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
                        contactList.tickerAtEnd = false;
                        contactList.tickerStep = 0;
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
                // With repeat false the task returns after its first pass. A cancel during that
                // pass skips this return, and the check below ends the loop instead.
                if (!repeat)
                {
                    return;
                }
                scrolling = true;
            }
            // The loop ends when the contact list clears tickerRunning or when cancel clears
            // running.
            if (!(contactList.tickerRunning && running))
            {
                break;
            }
        }
    }
}
