// Stand-in for RenderScript support v8 (not served): a context for the Java blur below.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    public enum ContextType {
        NORMAL
    }

    private RenderScript() {
    }

    public static RenderScript create(Context context, ContextType type) {
        return new RenderScript();
    }

    /** Nothing native is held here. */
    public void destroy() {
    }
}
