/*
 * Builds a drawable for a marker from the SVG text stored by MarkerNameCache, rendered at wSize x
 * hSize. It returns null when no text is stored or when parsing or rendering throws.
 */
package technology.grandma.rabbit.catalog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

public class SvgDrawableLoader {

    public static Drawable loadSvgDrawable(Context context, String markerName, int wSize, int hSize) {

        Drawable emptyDrawable;

        String markerSvgImage = MarkerNameCache.getMarkerSvg(context, markerName);
        if (markerSvgImage.equals("")) {
            emptyDrawable = null;
        } else {
            try {
                // decode incoming svg data
                SVG svg = SVG.getFromString(markerSvgImage);
                // Overrides the document's own size, so renderToPicture draws at wSize by hSize.
                svg.setDocumentWidth(wSize);
                svg.setDocumentHeight(hSize);
                return new PictureDrawable(svg.renderToPicture());
            } catch (Exception err) {
                err.getMessage();
                emptyDrawable = null;
            }
        }

        return emptyDrawable;
    }
}
