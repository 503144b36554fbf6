// Stand-in for ru.noties scrollable (not served): tells ScrollableLayout whether the inner content can still scroll.
package ru.noties.scrollable;

public interface CanScrollVerticallyDelegate {
    boolean canScrollVertically(int direction);
}
