/*
 * Popup dialog holding a vertical column of numeric text fields, one by default or as many as the
 * constructor's size. The base popup calls initView while it builds its content, and initView
 * rebuilds the fields and sets the OK handler. When OK is pressed, each field's text is collected
 * in order into a string array and passed to the listener set with setOnPositiveListener.
 * updateDate fills the fields from a list, so it only has an effect once the fields exist.
 */
package com.gardanex.watermaster.dialog;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class EditDialog extends PopupWindowDialog {
    private OnPositiveClickListener mListener = null;
    private int size = 1;
    /**
     * Fields in display order; index i here matches index i in the array handed to the listener
     * and in the list given to updateDate.
     */
    private ArrayList<EditText> mList = new ArrayList<EditText>();

    public EditDialog(View parent) {
        super(parent);
    }

    public EditDialog(View parent, int size) {
        super(parent);
        this.size = size;
    }

    public EditDialog(View parent, int size, String title) {
        super(parent, title);
        this.size = size;
    }

    public EditDialog(View parent, String title) {
        super(parent, title);
    }

    @Override
    public void initView(RelativeLayout rl) {
        // Clearing both the container and the list keeps them matched if the content is built
        // again, so OK never reads stale fields.
        rl.removeAllViews();
        mList.clear();

        LinearLayout ll = new LinearLayout(rl.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(rlp);
        rl.addView(ll);

        for (int i = 0; i < size; i++) {
            EditText et = new EditText(rl.getContext());
            // Accepts digits with a decimal point, e.g. 12.5, but no minus sign.
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Only fields after the first get a 20-pixel gap above them.
            if (i > 0) {
                llp.topMargin = 20;
            }
            et.setLayoutParams(llp);
            mList.add(et);
            ll.addView(et);
        }
        setOnPositiveClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    String[] list = new String[mList.size()];
                    for (int i = 0; i < mList.size(); i++) {
                        list[i] = mList.get(i).getText().toString();
                    }
                    mListener.onClick(v, list);
                }
            }
        });
    }

    /**
     * Requires current to have at least as many entries as there are fields: entry i goes to field
     * i and extra entries are ignored. A null list leaves the fields unchanged.
     */
    public void updateDate(ArrayList<String> current) {
        if (current != null) {
            for (int i = 0; i < mList.size(); i++) {
                mList.get(i).setText(current.get(i));
            }
        }
    }

    public void setOnPositiveListener(OnPositiveClickListener listener) {
        this.mListener = listener;
    }

    public interface OnPositiveClickListener {
        void onClick(View v, String[] list);
    }
}
