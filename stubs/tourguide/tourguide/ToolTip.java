// Stand-in for TourGuide's ToolTip (not served): a title and description box beside the target.
package tourguide.tourguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ToolTip {
    String title;
    String description;
    int backgroundColor = Color.parseColor("#3498db");
    int gravity = Gravity.BOTTOM;
    View.OnClickListener onClickListener;

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    /** TOP puts it above the target, otherwise below; LEFT or RIGHT shifts it to that side. */
    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    View createView(Context context) {
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(padding, padding, padding, padding);
        box.setBackgroundColor(backgroundColor);
        if (title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            // Text is always white in this stub, whereas TourGuide's ToolTip takes a text color
            // through setTextColor, with white only as the default.
            titleView.setTextColor(Color.WHITE);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(titleView);
        }
        if (description != null) {
            TextView descriptionView = new TextView(context);
            descriptionView.setText(description);
            descriptionView.setTextColor(Color.WHITE);
            box.addView(descriptionView);
        }
        if (onClickListener != null) {
            box.setOnClickListener(onClickListener);
        }
        return box;
    }
}
