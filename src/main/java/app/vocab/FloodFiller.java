package app.vocab;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Simple Bitmap flood-filler for Android, using a scanline-based filling algorithm.
 */
public class FloodFiller {
    /**
     * Filled pixel bitmap.
     */
    protected Bitmap bitmap = null;

    /**
     * Color to fill with.
     */
    protected int fillColor = 0;

    /**
     * Pixels, as array of int.
     */
    protected int[] pixels = null;

    /**
     * Tolerance for each of RGB components.
     */
    protected int[] tolerance = new int[]{0, 0, 0};

    /**
     * Target color components: R, G, B.
     */
    protected int[] targetColor = new int[]{0, 0, 0};

    /**
     * Image width.
     */
    protected int width = 0;

    /**
     * Image height.
     */
    protected int height = 0;

    /**
     * Queue used for filling.
     */
    protected Queue<Span> queue;

    /**
     * Linear buffer of visited pixels.
     */
    protected boolean[] visited;


    /**
     * Constructor for <tt>FloodFiller</tt>.
     *
     * @param bitmap      image to be filled.
     * @param targetColor color to be replaced.
     * @param fillColor   new color.
     */
    public FloodFiller(final Bitmap bitmap, final int targetColor, final int fillColor) {
        setBitmap(bitmap);
        setFillColor(fillColor);
        setTargetColor(targetColor);
    }

    /**
     * Checks if specified pixel number forms part of target color according to tolerance for
     * each color component.
     *
     * @param pixelNumber pixel number
     * @return TRUE if pixel matches target color.
     */
    protected boolean matchesTarget(final int pixelNumber) {
        // Alpha is ignored. Each RGB channel must lie within target plus or minus tolerance,
        // inclusive. Example: target red 200 with tolerance 10 accepts 190 to 210.
        int color = pixels[pixelNumber];
        int r = color >>> 16 & 0xFF;
        int g = color >>> 8 & 0xFF;
        int b = color & 0xFF;

        return r >= targetColor[0] - tolerance[0] && r <= targetColor[0] + tolerance[0]
                && g >= targetColor[1] - tolerance[1] && g <= targetColor[1] + tolerance[1]
                && b >= targetColor[2] - tolerance[2] && b <= targetColor[2] + tolerance[2];
    }

    /**
     * Fills the horizontal span through the given seed pixel and queues it.
     *
     * @param x seed x coordinate.
     * @param y seed y coordinate.
     */
    protected void fillSpan(int x, final int y) {
        // Pixels are row-major, so pixel (x, y) is at width * y + x. The seed must lie inside the
        // bitmap.
        int pixelNumber = width * y + x;
        int x1 = x;

        // Fills the seed and walks left. The x1 >= 0 check comes first, so index -1 of the row is
        // never read.
        do {
            pixels[pixelNumber] = fillColor;
            // Marking visited is what stops endless refilling when the fill colour itself matches
            // the target.
            visited[pixelNumber] = true;
            x1--;
            pixelNumber--;
        } while (x1 >= 0 && !visited[pixelNumber] && matchesTarget(pixelNumber));

        // The loop stops one past the last filled pixel, so step back to the span's left end.
        x1++;

        pixelNumber = width * y + x;
        // Walks right from the seed. The seed is written again, which changes nothing.
        do {
            pixels[pixelNumber] = fillColor;
            visited[pixelNumber] = true;
            x++;
            pixelNumber++;
        } while (x < width && !visited[pixelNumber] && matchesTarget(pixelNumber));

        // The same step back applies here: the span covers startX to endX inclusive.
        x--;

        Span span = new Span(x1, x, y);
        queue.offer(span);
    }

    /**
     * Floodfills using default target color to fill.
     *
     * @param x starting x coordinate
     * @param y starting y coordinate
     */
    public void floodFill(int x, int y) {
        // Buffers are rebuilt before each fill, so a second fill starts with nothing visited.
        resetBuffers();

        // No target color?
        if (targetColor[0] == 0) {
            // A target whose red component is 0 is replaced by the seed pixel's colour.
            int color = pixels[width * y + x];
            targetColor[0] = color >> 16 & 0xFF;
            targetColor[1] = color >> 8 & 0xFF;
            targetColor[2] = color & 0xFF;
        }

        fillSpan(x, y);

        while (queue.size() > 0) {
            // Next span:
            Span span = queue.remove();

            int upY = span.y - 1;
            int downY = span.y + 1;

            // These indices advance with x, so they stay in column x of the rows above and below.
            // For the top row the up index is negative, but span.y > 0 is checked before it is
            // used.
            int pixelUpNumber = width * (span.y - 1) + span.startX;
            int pixelDownNumber = width * (span.y + 1) + span.startX;

            // Check the rows above and below the span:
            for (x = span.startX; x <= span.endX; x++) {
                // Check pixels above:
                if (span.y > 0 && !visited[pixelUpNumber] && matchesTarget(pixelUpNumber)) {
                    // Filling marks the run visited, so the rest of that run is skipped and each
                    // run is queued once.
                    fillSpan(x, upY);
                }

                // Check pixels below:
                if (span.y < height - 1 && !visited[pixelDownNumber] && matchesTarget(pixelDownNumber)) {
                    fillSpan(x, downY);
                }

                pixelDownNumber++;
                pixelUpNumber++;
            }
        }
        // Refresh image:
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Makes sure buffers are ready to process new image.
     */
    protected void resetBuffers() {
        // Needs pixels from setBitmap and is sized to match them.
        this.visited = new boolean[pixels.length];
        this.queue = new LinkedList<Span>();
    }

    /**
     * Sets fill color.
     *
     * @param fillColor new fill color.
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Sets target color.
     *
     * @param color new target color.
     */
    public void setTargetColor(int color) {
        this.targetColor[0] = Color.red(color);
        this.targetColor[1] = Color.green(color);
        this.targetColor[2] = Color.blue(color);
    }

    /**
     * Sets new (other) image to be filled to the filler.
     *
     * @param bitmap image to fill.
     */
    public void setBitmap(Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.bitmap = bitmap;
        this.pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Span for linescan-algo/queue.
     */
    protected class Span {
        /**
         * Start X coordinate.
         */
        public int startX;
        /**
         * End X coordinate.
         */
        public int endX;
        /**
         * Y coordinate.
         */
        public int y;

        public Span(final int x1, final int x2, final int y) {
            this.startX = x1;
            this.endX = x2;
            this.y = y;
        }
    }
}
