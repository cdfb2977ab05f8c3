/*
 * Selection dialog that shows its string items in a three-column grid with 10-pixel spacing, each
 * cell built from the grid item layout. A selected item is drawn in blue text and an unselected
 * one in light grey. Which items count as selected comes from the selectedId list passed to
 * updateView.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;

public abstract class GridViewDialog extends AdapterViewDialog {
    protected GridViewDialog(View parent, ArrayList<String> list) {
        super(parent, list, R.layout.item_dlg_grid);
    }

    protected GridViewDialog(View parent, ArrayList<String> list, String title) {
        super(parent, list, R.layout.item_dlg_grid, title);
    }

    @Override
    protected AdapterView<?> genView(Context context) {
        GridView adapterView = new GridView(context);
        adapterView.setNumColumns(3);
        adapterView.setHorizontalSpacing(10);
        adapterView.setVerticalSpacing(10);
        return adapterView;
    }

    @Override
    protected ViewHolder initHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        // Grid cells keep only a title, so the holder's indicator view stays unset here.
        holder.tvTitle = (TextView) convertView.findViewById(R.id.textViewKey);
        return holder;
    }

    @Override
    protected void updateView(ArrayList<String> selectedId, String item, ViewHolder holder) {
        // Matches by string content, so duplicate item strings are coloured together.
        if (selectedId.contains(item)) {
            holder.tvTitle.setTextColor(Color.rgb(21, 126, 251));
        } else {
            holder.tvTitle.setTextColor(Color.rgb(200, 200, 200));
        }
    }
}
