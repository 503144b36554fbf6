// Stand-in for ru.noties scrollable (not served): hears ScrollableLayout's scroll position.
package ru.noties.scrollable;

public interface OnScrollChangedListener {
    void onScrollChanged(int y, int oldY, int maxY);
}
