/*
 * Builds the browser's single form. The state comes from BrowserState.stored with key h1, and the
 * address field starts from that state's address. The page, SMS number and message fields follow,
 * and one Controller handles the go, send and exit commands.
 */
package app.browser;

import java.util.Timer;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import joe.Form;

/** Starts the browser: its state, its timer and its one screen. */
final class Main {
    static Main instance;
    static BrowserState state;
    final Timer timer = new Timer();
    final Form form = new Form("Browser");
    final TextField address;
    final StringItem page = new StringItem(null, "");
    final TextField number = new TextField("SMS to", "", 20, TextField.PHONENUMBER);
    final TextField message = new TextField("Text", "", 160, TextField.ANY);

    Main() {
        // Set before anything else, so code that runs later, such as PageLoader.run, reaches the
        // timer, form and fields through instance.
        instance = this;
        state = BrowserState.stored("h1");
        address = new TextField("Address", state.address, 256, TextField.URL);
        form.append(address);
        form.append(page);
        form.append(number);
        form.append(message);
        form.addCommand(Controller.GO);
        form.addCommand(Controller.SEND);
        form.addCommand(Controller.EXIT);
        form.setCommandListener(new Controller());
        Browser.display.setCurrent(form);
    }
}
