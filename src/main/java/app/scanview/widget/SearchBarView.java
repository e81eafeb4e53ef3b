package app.scanview.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * The search bar above the scan view, where a code can be typed in.
 */
public class SearchBarView extends EditText {

    public SearchBarView(Context context) {
        super(context);
    }

    /** Clears the typed text. */
    public void reset() {
        setText("");
    }
}
