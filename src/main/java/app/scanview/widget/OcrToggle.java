package app.scanview.widget;

import android.content.Context;
import android.view.View;

/**
 * The toggle that shows whether text recognition (OCR) is on.
 */
public class OcrToggle extends View {

    public OcrToggle(Context context) {
        super(context);
    }

    /** "on" or "off". */
    public void setState(String state) {
        setSelected("on".equals(state));
    }
}
