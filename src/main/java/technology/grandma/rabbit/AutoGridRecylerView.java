/*
 * A RecyclerView that lays its items out in a grid whose column count follows the available width.
 * The constructor reads android:columnWidth from XML and installs a GridLayoutManager with one
 * span. Callers then pass a measured width to setTotalWidth, which resizes the span count.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoGridRecylerView extends RecyclerView {

  private GridLayoutManager mLayoutManager;
  private int mColumnWidth = -1;

  public AutoGridRecylerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    if(attrs != null) {
      int[] attrsArray = {
          android.R.attr.columnWidth
      };
      TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
      mColumnWidth = array.getDimensionPixelSize(0, -1);
      array.recycle();
    }
    mLayoutManager = new GridLayoutManager(getContext(), 1);
    setLayoutManager(mLayoutManager);
  }

  public void setTotalWidth(int totalWidth) {
    // For example, a width of 1080 with a column width of 300 gives 3 spans. Without the attribute
    // the column width stays -1, so a positive width gives a negative quotient and max clamps it
    // to 1.
    int spanCount = Math.max(1, totalWidth / mColumnWidth);
    mLayoutManager.setSpanCount(spanCount);
  }

}
