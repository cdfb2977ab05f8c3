/*
 * Selection dialog that shows its string items in a vertical list, one row per item from the list
 * item layout. Each row's holder keeps the title text and an indicator view, and updateView shows
 * the indicator only for items found in the selectedId list.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;

public abstract class ListViewDialog extends AdapterViewDialog {
    protected ListViewDialog(View parent, ArrayList<String> list) {
        super(parent, list, R.layout.item_dlg_list);
    }

    protected ListViewDialog(View parent, ArrayList<String> list, String title) {
        super(parent, list, R.layout.item_dlg_list, title);
    }

    @Override
    protected AdapterView<?> genView(Context context) {
        return new ListView(context);
    }

    @Override
    protected ViewHolder initHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.tvTitle = (TextView) convertView.findViewById(R.id.textViewKey);
        holder.ivValue = convertView.findViewById(R.id.imageView);
        return holder;
    }

    @Override
    protected void updateView(ArrayList<String> selectedId, String item, ViewHolder holder) {
        if (selectedId.contains(item)) {
            holder.ivValue.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows do not shift as the
            // selection changes.
            holder.ivValue.setVisibility(View.INVISIBLE);
        }
    }
}
