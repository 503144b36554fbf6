// Stand-in for TourGuide's Sequence (not served): the guides a ChainTourGuide shows one after another.
package tourguide.tourguide;

public class Sequence {
    /**
     * This stub has only OVERLAY_LISTENER, unlike TourGuide, which also has OVERLAY, where any
     * overlay click moves on.
     */
    public enum ContinueMethod {
        /** A click on the overlay calls the guide's overlay listener, or else the default overlay's. */
        OVERLAY_LISTENER
    }

    /** The index of the guide that ChainTourGuide.next shows next. */
    public int mCurrentSequence;
    final ChainTourGuide[] guides;
    final Overlay defaultOverlay;
    final Pointer defaultPointer;
    final ContinueMethod continueMethod;

    private Sequence(SequenceBuilder builder) {
        guides = builder.guides;
        defaultOverlay = builder.defaultOverlay;
        defaultPointer = builder.defaultPointer;
        continueMethod = builder.continueMethod;
    }

    /** The guide at mCurrentSequence, or null past the last one. */
    public ChainTourGuide getNextTourGuide() {
        return mCurrentSequence >= 0 && mCurrentSequence < guides.length ? guides[mCurrentSequence] : null;
    }

    public static class SequenceBuilder {
        private ChainTourGuide[] guides = new ChainTourGuide[0];
        private Overlay defaultOverlay;
        private Pointer defaultPointer;
        private ContinueMethod continueMethod = ContinueMethod.OVERLAY_LISTENER;

        public SequenceBuilder add(ChainTourGuide... guides) {
            this.guides = guides;
            return this;
        }

        public SequenceBuilder setDefaultOverlay(Overlay overlay) {
            defaultOverlay = overlay;
            return this;
        }

        public SequenceBuilder setDefaultPointer(Pointer pointer) {
            defaultPointer = pointer;
            return this;
        }

        public SequenceBuilder setContinueMethod(ContinueMethod continueMethod) {
            this.continueMethod = continueMethod;
            return this;
        }

        public Sequence build() {
            return new Sequence(this);
        }
    }
}
