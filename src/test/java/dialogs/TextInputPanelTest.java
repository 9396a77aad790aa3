package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import kairo.android.ui.IApplication;
import kairo.android.ui.InputManager;
import kairo.android.widget.TextField;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** TextInputPanel's OK and Back, tapped as a player taps them while show() runs. */
@RunWith(RobolectricTestRunner.class)
public class TextInputPanelTest {

    // The panel lays out title, field, OK and Back one under another, 40 pixels a row.
    private static final int OK_Y = 90;
    private static final int BACK_Y = 130;

    private InputManager input;

    @Before
    public void setUp() {
        IApplication.setContext(RuntimeEnvironment.getApplication());
        input = new InputManager();
    }

    private FutureTask<String> open(final TextInputPanel panel, String typed) throws Exception {
        if (typed != null) {
            Field f = TextInputPanel.class.getDeclaredField("inputField");
            f.setAccessible(true);
            ((TextField) f.get(panel)).text = typed;
        }
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            public String call() {
                return panel.show(input);
            }
        });
        new Thread(task).start();
        return task;
    }

    private void tap(int y) {
        input.touch(10, y, true);
        input.touch(10, y, false);
    }

    private void assertRefused(String typed, String message) throws Exception {
        FutureTask<String> task = open(new TextInputPanel("名前", "Ship"), typed);
        tap(OK_Y);
        Thread.sleep(300);
        assertFalse("the panel stays open", task.isDone());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        tap(BACK_Y);
        assertNull(task.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongNamesShowTheirMessageAndKeepThePanelOpen() throws Exception {
        assertRefused("", "名前を入力して下さい");
        assertRefused("a/b", "システムの都合上 / | < > \\ は使えません");
        assertRefused("ABCDEFGHIJKLMNO", "全角14文字以内にして下さい");
    }

    @Test
    public void okGivesTheStartingTextOrTheEditedTextMarked() throws Exception {
        FutureTask<String> unchanged = open(new TextInputPanel("名前", "Ship"), null);
        tap(OK_Y);
        assertEquals("Ship", unchanged.get(5, TimeUnit.SECONDS));

        FutureTask<String> edited = open(new TextInputPanel("名前", "Ship"), "Ocean");
        tap(OK_Y);
        assertEquals("Ocean" + (char) 8, edited.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void backGivesNull() throws Exception {
        FutureTask<String> task = open(new TextInputPanel("名前", "Ship"), "Ocean");
        tap(BACK_Y);
        assertNull(task.get(5, TimeUnit.SECONDS));
    }
}
