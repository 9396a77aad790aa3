/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

/** A line of text on a panel. */
public class Label extends Control {

    public String text;

    public Label(String text) {
        this.text = text;
    }
}
