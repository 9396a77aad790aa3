/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

/** An editable line of text; the player's input stands in text. */
public class TextField extends Control {

    public String text;
    public int columns;

    public TextField(String text, int columns) {
        this.text = text == null ? "" : text;
        this.columns = columns;
    }
}
