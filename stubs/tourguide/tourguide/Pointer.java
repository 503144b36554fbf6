// Stand-in for TourGuide's Pointer (not served): a dot on the target, placed by gravity.
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class Pointer {
    int color = Color.WHITE;
    int gravity = Gravity.CENTER;

    public Pointer setColor(int color) {
        this.color = color;
        return this;
    }

    public Pointer setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * The pointer is only a still 24 dp dot in this stub, whereas TourGuide animates its pointer
     * over the target.
     */
    View createView(Context context) {
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        View view = new View(context);
        view.setBackground(dot);
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        return view;
    }
}
