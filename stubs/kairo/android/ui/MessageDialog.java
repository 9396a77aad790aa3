/* Stand-in for the maker's in-house engine (kairo.*), which no registry serves: only the members the
 * project calls, written from those callers. */
package kairo.android.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/** A message shown to the player: here an Android toast in the host's context. */
public class MessageDialog {

    private final int type;
    private final String title;
    private String message = "";

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show() {
        Log.i("MessageDialog", title + ": " + message + " (" + type + ")");
        final Context context = IApplication.getContext();
        if (context == null) {
            return;
        }
        final String text = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
