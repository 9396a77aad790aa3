/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

/** A line of text in the user interface; relayout fits it again after a change. */
public class Label extends Component {

    private String text = "";
    private int width;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void relayout() {
        width = text.length();
    }
}
