/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.widget;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Vector;

import kairo.android.ui.IApplication;
import kairo.android.util.Strings;

/**
 * A window of controls laid out one under another: here an Android dialog in the host's activity,
 * shown while update() runs each frame and closed a few frames after the last. A tap on a button is
 * handed to onEvent as event 1, once the typed text stands in each TextField.
 */
public class Panel {

    private final Vector<Control> controls = new Vector<Control>();
    private final Vector<EditText> edits = new Vector<EditText>();
    private Handler main;
    private Dialog dialog;
    private volatile Control tapped;

    private final Runnable open = new Runnable() {
        public void run() {
            if (dialog == null) {
                dialog = build();
            }
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    };

    private final Runnable close = new Runnable() {
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    public void add(Control control) {
        controls.add(control);
    }

    /** Runs one frame: keeps the dialog shown, and hands a button tapped there to onEvent. */
    public void update() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.removeCallbacks(close);
        main.post(open);
        main.postDelayed(close, 3 * IApplication.FRAME_MILLIS);
        Control c = tapped;
        if (c != null) {
            tapped = null;
            onEvent(c, 1);
        }
    }

    /** The dialog, one view a control; made on the main thread. */
    private Dialog build() {
        Dialog d = new Dialog(IApplication.getContext());
        d.setCancelable(false);
        LinearLayout layout = new LinearLayout(d.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (final Control c : controls) {
            if (c instanceof Label) {
                TextView label = new TextView(d.getContext());
                label.setText(((Label) c).text);
                layout.addView(label);
            } else if (c instanceof TextField) {
                EditText edit = new EditText(d.getContext());
                edit.setText(((TextField) c).text);
                edit.setTag(c);
                edits.add(edit);
                layout.addView(edit);
            } else if (c instanceof Button) {
                android.widget.Button button = new android.widget.Button(d.getContext());
                button.setText(((Button) c).text);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        for (EditText edit : edits) {
                            ((TextField) edit.getTag()).text = edit.getText().toString();
                        }
                        tapped = c;
                    }
                });
                layout.addView(button);
            }
        }
        d.setContentView(layout);
        return d;
    }

    public void onEvent(Control control, int eventType) {
    }

    /** The text's length; in half-width mode a full-width letter counts two. */
    public int getTextLength(String text) {
        if (!Strings.isHalfWidth()) {
            return text.length();
        }
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            n += (c < 0x80 || (c >= 0xff61 && c <= 0xff9f)) ? 1 : 2;
        }
        return n;
    }
}
