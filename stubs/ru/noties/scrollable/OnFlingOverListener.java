// Stand-in for ru.noties scrollable (not served): gets the part of a fling that goes past ScrollableLayout's end.
package ru.noties.scrollable;

public interface OnFlingOverListener {
    void onFlingOver(int y, long duration);
}
