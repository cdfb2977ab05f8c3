/*
 * Single-choice form of the list dialog. Tapping a row makes its item the only selected one. On OK
 * the listener set with setOnPositiveListener gets that item, or an empty string when nothing is
 * selected. updateDate preselects a value or clears the selection, and does nothing while the
 * adapter is null.
 */
package com.gardanex.watermaster.dialog;

import android.view.View;
import android.widget.AdapterView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;

public class RadioDialog extends ListViewDialog {
    protected OnPositiveClickListener mListener = null;

    public RadioDialog(View parent, ArrayList<String> list) {
        super(parent, list);
    }

    public RadioDialog(View parent, ArrayList<String> list, String title) {
        super(parent, list, title);
    }

    @Override
    public void itemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the item string stored on the row view rather than using the position.
        mAdapter.resetSelectedId((String) view.getTag(R.id.tag_id));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void click(View v) {
        if (mListener != null) {
            if (mAdapter.getSelectedId().size() > 0) {
                mListener.onClick(v, mAdapter.getSelectedId().get(0));
            } else {
                // An empty string, not null, signals that nothing was chosen.
                mListener.onClick(v, "");
            }
        }
    }

    @Override
    public void updateDate(String current) {
        if (mAdapter != null) {
            if (current != null) {
                mAdapter.resetSelectedId(current);
            } else {
                // A fresh empty list replaces the selection, so no row shows its indicator.
                mAdapter.setSelectedId(new ArrayList<String>());
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnPositiveListener(OnPositiveClickListener listener) {
        this.mListener = listener;
    }

    public interface OnPositiveClickListener {
        void onClick(View v, String value);
    }
}
