/*
 * Starts the application by creating MainCanvas and making it the current screen. quit ends the
 * application through notifyDestroyed, and the lifecycle callbacks do nothing.
 */
package com.quavovia.Roshan;

import joe.Display;
import joe.MIDlet;

public class Main extends MIDlet
{
    Display display;


    public Main()
    {
        MainCanvas mc=new MainCanvas(this);
        display=Display.getDisplay(this);
        display.setCurrent(mc);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    protected void startApp()
    {
    }

    public final void quit()
    {
        notifyDestroyed();
    }
}
