// Stand-in for TourGuide's Overlay (not served): how the dimmed layer looks and takes clicks.
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    public enum Style {
        CIRCLE, RECTANGLE
    }

    int backgroundColor = 0x99000000;
    boolean disableClick;
    boolean disableClickThroughHole;
    Style style = Style.CIRCLE;
    View.OnClickListener onClickListener;

    /** True: a click outside the hole does not reach the views beneath. */
    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    /** True: a click inside the hole does not reach the highlighted view. */
    public Overlay disableClickThroughHole(boolean disableClickThroughHole) {
        this.disableClickThroughHole = disableClickThroughHole;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** Called for a click outside the hole. */
    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
