// Stand-in for RenderScript support v8's Element (not served): only 8-bit ARGB pixels are used.
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    /**
     * Ignores rs; RenderScript ties each element to its context.
     */
    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
