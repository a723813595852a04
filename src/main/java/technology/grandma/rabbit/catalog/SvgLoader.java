package technology.grandma.rabbit.catalog;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Draw an ImageView from an SVG
 *
 */

public class SvgLoader {

    /**
     * Load an SVG into an image view
     *
     * @param id the category id used to find the SVG
     */
    public static void loadSvgInto(Context context, ImageView imageView, String id) {
        // map id to the cached SVG
        String svgName = CatalogCache.lookupSvgName(context, id);
        // An unknown id yields an empty string, and the ImageView keeps its previous drawable.
        if (svgName.equals("")) return;
        // render the SVG
        try {
            // The cached value is parsed as SVG markup itself. A parse failure also leaves the
            // image unchanged.
            SVG svg = SVG.getFromString(svgName);
            imageView.setImageDrawable(new PictureDrawable(svg.renderToPicture()));
        } catch (SVGParseException e) {
            e.getMessage();
        }
    }
}
