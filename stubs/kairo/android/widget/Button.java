/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

/** A button on a panel; a tap on it is event 1. */
public class Button extends Control {

    public String text;

    public Button(String text) {
        this.text = text;
    }
}
