/*
 * Parses a vector drawable resource with a pull parser, builds a VectorImage that redraws its
 * paths itself, and keeps the named paths in a map so callers can reach them later. The
 * constructor does all the parsing and sets the image on the view. findPathByName returns the same
 * VectorPath objects that VectorImage draws, so a setter call changes what the next redraw paints.
 * Only vector and path tags are read; every other tag is skipped, so attributes on other elements
 * have no effect.
 */
package com.ixtarel.sdk.utils.vectordrawables;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.graphics.PathParser;

import com.ixtarel.sdk.IxtarelLog;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a vector drawable's paths into an image view and finds them by android:name, so that
 * their fill colour, fill alpha and stroke colour can be changed; the view shows the change once
 * it redraws.
 */
public class VectorChildFinder {

    /**
     * Namespace URI of the Android attributes, used for every attribute lookup below.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Only paths that have an android:name are registered. A repeated name keeps the later path
     * here, but both paths stay in the image and are drawn.
     */
    private final Map<String, VectorPath> mPathsByName = new HashMap<>();

    public VectorChildFinder(Context context, int vectorRes, ImageView imageView) {
        VectorImage image = new VectorImage();
        XmlResourceParser parser = context.getResources().getXml(vectorRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // If a viewport attribute is absent, 24 is used, matching the field defaults in
                // VectorImage.
                if ("vector".equals(parser.getName())) {
                    image.viewportWidth = parser.getAttributeFloatValue(ANDROID, "viewportWidth", 24);
                    image.viewportHeight = parser.getAttributeFloatValue(ANDROID, "viewportHeight", 24);
                } else if ("path".equals(parser.getName())) {
                    // Any exception from parsing a path ends the loop through the catch below.
                    // Paths already added are still drawn, because the image is set on the view
                    // after the finally block.
                    VectorPath path = new VectorPath(parser);
                    image.paths.add(path);
                    String name = parser.getAttributeValue(ANDROID, "name");
                    if (name != null) {
                        mPathsByName.put(name, path);
                    }
                }
            }
        } catch (Exception e) {
            IxtarelLog.e("VectorChildFinder: " + e);
        } finally {
            // The parser is closed on both success and failure.
            parser.close();
        }
        imageView.setImageDrawable(image);
    }

    /**
     * Returns null for a name that was never parsed, including one after the failure point of an
     * aborted parse.
     */
    public VectorPath findPathByName(String name) {
        return mPathsByName.get(name);
    }

    /**
     * One path of the vector with its paint settings.
     */
    public static class VectorPath {
        /**
         * Geometry in viewport units; VectorImage scales the canvas, not the path.
         */
        private final Path path;
        private int fillColor;
        /**
         * Multiplies the fill colour's own alpha in draw: 200 with 0.5 gives 100.
         */
        private float fillAlpha;
        private int strokeColor;
        private final float strokeWidth;

        VectorPath(XmlResourceParser parser) {
            path = PathParser.createPathFromPathData(parser.getAttributeValue(ANDROID, "pathData"));
            // The transparent default means a path without fillColor gets no fill pass in draw.
            fillColor = parser.getAttributeIntValue(ANDROID, "fillColor", Color.TRANSPARENT);
            fillAlpha = parser.getAttributeFloatValue(ANDROID, "fillAlpha", 1);
            strokeColor = parser.getAttributeIntValue(ANDROID, "strokeColor", Color.TRANSPARENT);
            strokeWidth = parser.getAttributeFloatValue(ANDROID, "strokeWidth", 0);
        }

        public void setFillColor(int color) {
            fillColor = color;
        }

        public void setFillAlpha(float alpha) {
            fillAlpha = alpha;
        }

        public void setStrokeColor(int color) {
            strokeColor = color;
        }

        /**
         * Fill is painted before stroke, so the stroke lies on top. setColor comes before setAlpha
         * because setColor also resets the alpha, which would undo the fillAlpha product.
         */
        void draw(Canvas canvas, Paint paint) {
            if (Color.alpha(fillColor) > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                paint.setAlpha(Math.round(Color.alpha(fillColor) * fillAlpha));
                canvas.drawPath(path, paint);
            }
            // A stroke is drawn only when it has both a visible colour and a positive width. Its
            // width is in viewport units and grows with the canvas scale.
            if (Color.alpha(strokeColor) > 0 && strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(strokeColor);
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * Draws the paths scaled from the viewport to the drawable's bounds (the image view's size).
     */
    private static class VectorImage extends Drawable {
        /**
         * Drawn in document order, so later paths cover earlier ones.
         */
        private final List<VectorPath> paths = new ArrayList<>();
        /**
         * One paint is shared by all paths; each pass sets its own style and colour before
         * drawing.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float viewportWidth = 24;
        private float viewportHeight = 24;

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // The x and y scales are set separately, so the aspect ratio is not kept: a 24x24
            // viewport in 96x48 bounds scales by 4 and 2.
            canvas.scale(bounds.width() / viewportWidth, bounds.height() / viewportHeight);
            for (VectorPath path : paths) {
                path.draw(canvas, paint);
            }
            // Restoring here keeps the translate and scale from leaking into whatever the canvas
            // draws next.
            canvas.restore();
        }

        /**
         * Empty, so alpha and colour-filter requests from the view do not change the drawing.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
