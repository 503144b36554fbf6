// Stand-in for TourGuide's ChainTourGuide (not served): a guide bound to its view for later, or the driver of a Sequence.
package tourguide.tourguide;

import android.app.Activity;
import android.view.View;

public class ChainTourGuide extends TourGuide {
    private Sequence sequence;
    private ChainTourGuide current;

    public ChainTourGuide(Activity activity) {
        super(activity);
    }

    public static ChainTourGuide init(Activity activity) {
        return new ChainTourGuide(activity);
    }

    @Override
    public ChainTourGuide setToolTip(ToolTip toolTip) {
        super.setToolTip(toolTip);
        return this;
    }

    @Override
    public ChainTourGuide setOverlay(Overlay overlay) {
        super.setOverlay(overlay);
        return this;
    }

    @Override
    public ChainTourGuide setPointer(Pointer pointer) {
        super.setPointer(pointer);
        return this;
    }

    /** Binds the guide to its view; a sequence shows it in its turn. */
    public ChainTourGuide playLater(View view) {
        highlightedView = view;
        return this;
    }

    /** Shows the sequence's guide at its current step. */
    public void playInSequence(Sequence sequence) {
        this.sequence = sequence;
        next();
    }

    /**
     * Hides the guide shown, then shows the sequence's guide at mCurrentSequence and moves
     * mCurrentSequence on past it; past the last guide nothing more is shown.
     */
    public void next() {
        if (current != null) {
            current.cleanUp();
            current = null;
        }
        if (sequence == null) {
            return;
        }
        ChainTourGuide guide = sequence.getNextTourGuide();
        if (guide == null) {
            return;
        }
        sequence.mCurrentSequence++;
        current = guide;
        Overlay shownOverlay = guide.overlay != null ? guide.overlay : sequence.defaultOverlay;
        View.OnClickListener listener = guide.overlay != null && guide.overlay.onClickListener != null
                ? guide.overlay.onClickListener
                : sequence.defaultOverlay != null ? sequence.defaultOverlay.onClickListener : null;
        guide.show(shownOverlay, listener, guide.pointer != null ? guide.pointer : sequence.defaultPointer);
    }

    @Override
    public void cleanUp() {
        if (current != null) {
            current.cleanUp();
            current = null;
        }
        super.cleanUp();
    }
}
