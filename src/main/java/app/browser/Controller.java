/*
 * Handles the three screen commands: Go saves the typed address into Main.state and loads it on a
 * new thread, Send SMS starts an SmsSender with the number and message fields, and Exit calls
 * Browser.quit. showMessage puts up an information alert over the current screen.
 */
package app.browser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** Answers the commands of the browser's screen and shows its messages. */
final class Controller implements CommandListener {
    /**
     * commandAction matches commands by identity, so these same instances have to be the ones
     * added to the screen; any other command is ignored.
     */
    static final Command GO = new Command("Go", Command.OK, 1);
    static final Command SEND = new Command("Send SMS", Command.SCREEN, 2);
    static final Command EXIT = new Command("Exit", Command.EXIT, 3);

    static {
        Static.regClass(3);
        cinitclone();
    }

    static Object activeData, cachedData, currentData, defaultData, extraData, globalData, hiddenData,
        initialData, lastData, localData, mainData, nextData, oldData, pendingData, previousData,
        primaryData, savedData, secondaryData, selectedData, sharedData, spareData, storedData, tempData,
        backupData, activeEntry, cachedEntry, currentEntry, defaultEntry, extraEntry, globalEntry,
        hiddenEntry, initialEntry, lastEntry, localEntry, mainEntry, nextEntry, oldEntry;
    static boolean activeFlag, cachedFlag, currentFlag, defaultFlag, extraFlag, globalFlag, hiddenFlag,
        initialFlag, lastFlag, localFlag, mainFlag, nextFlag, oldFlag;
    static int activeValue, cachedValue, currentValue, defaultValue, extraValue, globalValue, hiddenValue,
        initialValue, lastValue, localValue, mainValue, nextValue, oldValue, pendingValue, previousValue,
        primaryValue, savedValue, secondaryValue, selectedValue;
    static long activeTime, cachedTime;

    static void cinitclone() {
    }

    public void commandAction(Command command, Displayable displayable) {
        Main main = Main.instance;
        if (command == GO) {
            // The address is written to the shared state before loading starts, so the state holds
            // the last requested address even when the load then fails.
            Main.state.address = main.address.getString();
            // PageLoader runs on its own thread from Core.startThread, so commandAction returns
            // without waiting on the network.
            Core.startThread(new PageLoader(Main.state.address));
        } else if (command == SEND) {
            new SmsSender(main.number.getString(), main.message.getString()).start();
        } else if (command == EXIT) {
            Browser.quit();
        }
    }

    static void showMessage(String title, String text) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it; setting it current replaces
        // whatever screen Browser.display was showing.
        alert.setTimeout(Alert.FOREVER);
        Browser.display.setCurrent(alert);
    }
}
