// Stand-in for RenderScript support v8's ScriptIntrinsicBlur (not served): a Gaussian blur of the pixels, in Java.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /**
     * Takes any element; RenderScript throws unless it is U8 or U8_4.
     */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element element) {
        return new ScriptIntrinsicBlur();
    }

    /**
     * No range check here; RenderScript throws unless 0 < radius <= 25.
     */
    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    /** Nothing native is held here. */
    public void destroy() {
    }

    /** Blurs the input into out (same size), each channel with a separable Gaussian kernel. */
    public void forEach(Allocation out) {
        int w = input.width;
        int h = input.height;
        float[] kernel = kernel(radius);
        int r = kernel.length / 2;
        int[] tmp = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = sample(input.pixels, kernel, r, y * w, 1, x, w);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                out.pixels[y * w + x] = sample(tmp, kernel, r, x, w, y, h);
            }
        }
    }

    /** Weighted sum along one line of pixels (start, step), at position i of n, edges clamped. */
    private static int sample(int[] src, float[] kernel, int r, int start, int step, int i, int n) {
        float a = 0;
        float red = 0;
        float green = 0;
        float blue = 0;
        for (int k = -r; k <= r; k++) {
            int p = src[start + step * Math.min(n - 1, Math.max(0, i + k))];
            float weight = kernel[k + r];
            a += weight * (p >>> 24);
            red += weight * ((p >> 16) & 0xff);
            green += weight * ((p >> 8) & 0xff);
            blue += weight * (p & 0xff);
        }
        return (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(green) << 8) | Math.round(blue);
    }

    private static float[] kernel(float radius) {
        int r = Math.max(1, (int) Math.ceil(radius));
        double sigma = 0.4 * radius + 0.6;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int k = -r; k <= r; k++) {
            kernel[k + r] = (float) Math.exp(-(k * k) / (2 * sigma * sigma));
            sum += kernel[k + r];
        }
        for (int k = 0; k < kernel.length; k++) {
            kernel[k] /= sum;
        }
        return kernel;
    }
}
