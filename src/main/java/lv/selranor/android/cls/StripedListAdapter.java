/*
 * List adapter that binds rows as SimpleAdapter does and then paints them in alternating colours
 * by position: the first colour for even positions, the second for odd ones.
 */
package lv.selranor.android.cls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class StripedListAdapter extends SimpleAdapter {
    private int[] backgroundColors = new int[]{Color.parseColor("#e1f5fe"), Color.parseColor("#ffffff")};

    public StripedListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                              String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);

        // The colour is set on every call, because a reused convertView may still carry the colour
        // of another position.
        int backgroundColor = backgroundColors[position % backgroundColors.length];
        row.setBackgroundColor(backgroundColor);

        return row;
    }
}
