/*
 * Exercises TextInputPanel under Robolectric the way a game thread would use it. show() blocks its
 * caller until a button is tapped, so open() runs it in a FutureTask on a second thread while the
 * test thread pumps the main looper until the dialog is up. tap() clicks a view found by its
 * caption and collects show's return value. The tests check the result for edited, unchanged and
 * cancelled text, and the toast shown for each rejected name.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** TextInputPanel opened as a caller opens it, typed into and tapped through the dialog it shows. */
@RunWith(RobolectricTestRunner.class)
public class TextInputPanelTest {

    private InputManager input;
    private FutureTask<String> task;
    private Dialog dialog;
    /** The limit given to the panel, or 0 to open it without one. */
    private int maxLength;

    @Before
    public void setUp() {
        IApplication.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        // Each test passes a fresh InputManager to show().
        input = new InputManager();
    }

    /** Runs show() on its own thread, as the game does, until its dialog is up. */
    private void open() throws Exception {
        task = new FutureTask<String>(new Callable<String>() {
            public String call() {
                // maxLength 0 selects the two-argument constructor, so the panel's own limit
                // applies.
                return (maxLength == 0 ? new TextInputPanel("名前", "Ship")
                        : new TextInputPanel("名前", "Ship", maxLength)).show(input);
            }
        });
        new Thread(task).start();
        // The loop runs up to 500 rounds of 10 ms, about five seconds, and each round idles the
        // main looper so the dialog posted from the other thread gets shown. A dialog left from an
        // earlier case is already closed, so the loop waits for the new one.
        for (int i = 0; i < 500 && (dialog == null || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue("the panel shows its dialog", dialog.isShowing());
    }

    /** The dialog's view that shows the text. */
    private View view(String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches by text and the first match is taken; if nothing matches,
        // get(0) throws.
        return found.get(0);
    }

    /** Taps the button; show() returns, and its dialog closes. */
    private String tap(String caption) throws Exception {
        view(caption).performClick();
        String result = task.get(5, TimeUnit.SECONDS);
        // Idling the looper lets the dismissal run before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("the dialog closes", dialog.isShowing());
        return result;
    }

    @Test
    public void typedTextComesBackMarked() throws Exception {
        open();
        ((EditText) view("Ship")).setText("Ocean");
        // Edited text comes back with char 8 appended; the next test shows unchanged text coming
        // back bare.
        assertEquals("Ocean" + (char) 8, tap("決定"));
    }

    @Test
    public void unchangedTextComesBackAsItWas() throws Exception {
        open();
        assertEquals("Ship", tap("決定"));
    }

    @Test
    public void backGivesNull() throws Exception {
        open();
        assertNull(tap("戻る"));
    }

    @Test
    public void wrongNamesShowTheirMessageAndKeepTheDialogOpen() throws Exception {
        String[][] cases = {
            {"a/b", "システムの都合上 / | < > \\ は使えません"},
            {"a\\b", "システムの都合上 / | < > \\ は使えません"},
            {"", "名前を入力して下さい"},
            {"ABCDEFGHIJKLMNO", "全角14文字以内にして下さい"},
            {"ABCDEFG", "全角6文字以内にして下さい", "6"},
        };
        for (String[] c : cases) {
            // The optional third field is the limit passed to the panel.
            maxLength = c.length > 2 ? Integer.parseInt(c[2]) : 0;
            open();
            ((EditText) view("Ship")).setText(c[0]);
            view("決定").performClick();
            for (int i = 0; i < 500 && !c[1].equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertFalse("the panel stays open", task.isDone());
            assertTrue("its dialog stays open", dialog.isShowing());
            // Tapping 戻る ends this case's task before the next case opens a new panel.
            assertNull(tap("戻る"));
        }
    }
}
