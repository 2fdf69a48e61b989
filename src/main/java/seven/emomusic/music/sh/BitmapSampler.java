package seven.emomusic.music.sh;

import android.graphics.BitmapFactory;

/**
 * Chooses the sample size for decoding a bitmap no larger than needed.
 */
public final class BitmapSampler {

    private BitmapSampler() {
    }

    /**
     * Gets the largest power of two that keeps both decoded sides at least the requested size.
     * For example, a 4000 x 3000 image for a 1024 x 1024 target gives 2 (2000 x 1500).
     *
     * @param options The options holding the image's dimensions (from a bounds-only decode)
     * @param reqWidth The requested width
     * @param reqHeight The requested height
     * @return The sample size (1 or more)
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
