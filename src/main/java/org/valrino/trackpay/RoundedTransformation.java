/*
 * A Picasso transformation that centre-crops the picture to a square, paints it as a filled circle
 * and strokes a ring of the constructor's colour along the circle's edge. key() includes the
 * colour, so copies of one picture with different ring colours are cached separately.
 */
package org.valrino.trackpay;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/** Crops a picture round, in a ring of the given colour. */
public class RoundedTransformation implements Transformation {
    private final int color;

    public RoundedTransformation(int color) {
        this.color = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 300×200 source, size is 200 and the crop starts at x 50, y 0.
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        float radius = size / 2f;
        // The ring is a twentieth of the side but at least 2 px, e.g. 10 px for a 200 px side. The
        // stroke is centred on radius - ringWidth/2 so that all of it stays inside the bitmap.
        float ringWidth = Math.max(2f, size / 20f);

        Canvas canvas = new Canvas(rounded);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius, paint);

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(ringWidth);
        ring.setColor(color);
        canvas.drawCircle(radius, radius, radius - ringWidth / 2, ring);

        // A Picasso Transformation that returns a new bitmap must recycle the source itself.
        source.recycle();
        return rounded;
    }

    @Override
    public String key() {
        return "rounded(" + color + ")";
    }
}
