/*
 * Self-contained single-choice popup with its own adapter and row holder. The constructor creates
 * the adapter over the caller's list. initView puts a ListView over that adapter into the popup's
 * content area and sets the OK handler, and a row tap replaces the selection with the tapped
 * item's string. On OK the listener gets the selected string, or an empty string when none is
 * chosen. updateDate can preselect a value at any time after construction.
 */
package com.gardanex.watermaster.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RadioDialogD extends PopupWindowDialog {
    private OnPositiveClickListener mListener = null;
    /**
     * Holds the caller's list object itself, so changes to it show up after notifyDataSetChanged.
     */
    private ArrayList<String> data = new ArrayList<String>();
    private ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
    private DialogRadioAdapter mAdapter;

    private AdapterView.OnItemClickListener itemClicklistener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The row view carries its item string under tag_id, set in getView, so the selection
            // stores strings, not positions.
            mAdapter.resetSelectedId((String) view.getTag(R.id.tag_id));
            mAdapter.notifyDataSetChanged();
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // resetSelectedId leaves exactly one entry, so index 0 is the chosen item.
                if (mAdapter.getSelectedId().size()>0){
                    mListener.onClick(v, mAdapter.getSelectedId().get(0));
                }else{
                    mListener.onClick(v, "");
                }

            }
        }
    };

    public RadioDialogD(View parent, ArrayList<String> list) {
        super(parent);
        data = list;
        // The adapter exists from construction, so updateDate works before the popup is first
        // shown and its selection carries over when the list is built.
        mAdapter = new DialogRadioAdapter(parent.getContext(), data);
    }

    public RadioDialogD(View parent, ArrayList<String> list, String title) {
        super(parent, title);
        data = list;
        mAdapter = new DialogRadioAdapter(parent.getContext(), data);
    }


    @Override
    public void initView(RelativeLayout rl) {
        // Clears old content so a rebuild does not stack a second list.
        rl.removeAllViews();
        mList.clear();


        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ListView listView = new ListView(rl.getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(itemClicklistener);
        listView.setLayoutParams(rlp);
        rl.addView(listView);
        // Set here so it is in place before OK can first be pressed; the base class reads it at
        // click time.
        setOnPositiveClick(clickListener);
    }

    public void updateDate(String current) {
        // A null value is ignored here, so the previous selection stays.
        if (current != null && mAdapter != null) {
            mAdapter.resetSelectedId(current);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void setOnPositiveListener(OnPositiveClickListener listener) {
        this.mListener = listener;
    }

    public interface OnPositiveClickListener {
        void onClick(View v, String value);
    }

    static class ViewHolder {
        TextView tvTitle;

        View ivValue;
    }

    /**
     * Adapter over the string list that keeps the selected item strings; rows are recycled through
     * a holder stored on each row view.
     */
    class DialogRadioAdapter extends BaseAdapter {
        private List<String> mList = null;
        private LayoutInflater inflater = null;
        private ArrayList<String> selectedId = new ArrayList<String>();

        public DialogRadioAdapter(Context context, ArrayList<String> list) {
            mList = list;
            inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the list object itself; getSelectedId then returns this same list.
         */
        public void setSelectedId(ArrayList<String> selectedId) {
            this.selectedId = selectedId;
        }

        /**
         * Clears and then adds, which gives single choice: a selection of ["A"] becomes ["B"]
         * after resetSelectedId("B").
         */
        public void resetSelectedId(String selectedId) {
            this.selectedId.clear();
            addSelectedId(selectedId);
        }

        /**
         * Adds without checking for duplicates, so the same string can appear twice.
         */
        public void addSelectedId(String selectedId) {
            this.selectedId.add(selectedId);
        }

        public ArrayList<String> getSelectedId() {
            return selectedId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when none is offered for reuse; its holder is stored under
            // tag_view_holder so recycled rows skip the view lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dlg_list, null);
                holder = initHolder(convertView);
                convertView.setTag(R.id.tag_view_holder, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(R.id.tag_view_holder);
            }
            String item = mList.get(position);
            // Set on every bind, because a recycled row may have shown another item; the item
            // click handler reads it back.
            convertView.setTag(R.id.tag_id, item);
            holder.tvTitle.setText(item);
            // Matching is by string, so duplicate items in the list are marked together.
            if (selectedId.contains(item)) {
                holder.ivValue.setVisibility(View.VISIBLE);
            } else {
                holder.ivValue.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        private ViewHolder initHolder(View convertView) {
            ViewHolder holder = new ViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.textViewKey);
            holder.ivValue = convertView.findViewById(R.id.imageView);
            return holder;
        }
    }
}
