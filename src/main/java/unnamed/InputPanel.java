/*
 * Base FrameLayout for keypad panels: it holds the typed strings, the two numeric results and the
 * listener that subclasses notify.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public abstract class InputPanel extends FrameLayout {
    public DistanceListener listener;
    public float offsetX = 0;
    public float offsetY = 0;
    public int focusedIndex = -1;
    public String secondOperand = "", firstOperand = "", label = "", resultText = "", defaultLabel = "";
    InputPanel(Context context) {
        super(context);
    }

    /**
     * Shows the panel on top and empties all five strings, the label texts included.
     */
    public void reset() {
        this.bringToFront();
        this.setVisibility(View.VISIBLE);
        firstOperand = "";
        secondOperand = "";
        label = "";
        resultText = "";
        defaultLabel = "";
    }
}
