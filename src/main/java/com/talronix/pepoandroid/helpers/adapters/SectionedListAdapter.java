/*
 * Shows a flat list of ItemRow and SectionRow entries, drawing each SectionRow as a section header
 * and each ItemRow as a plain row. Both layouts expose their text in a TextView with id textView1.
 * The view type decides which layout is inflated or recycled.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talronix.production.R;

import java.util.List;

public class SectionedListAdapter extends BaseAdapter {

    public abstract static class ListRow {}

    public static final class ItemRow extends ListRow {
        public final String text;

        public ItemRow(String text) {
            this.text = text;
        }
    }

    public static final class SectionRow extends ListRow {
        public final String text;

        public SectionRow(String text) {
            this.text = text;
        }
    }

    /**
     * Null until setItems is called, so getCount must not run before then.
     */
    private List<ListRow> items;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public void setItems(List<ListRow> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ListRow getItemAt(int index) {
        return items.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a SectionRow counts as an item, so a new ListRow subclass would be
        // cast to ItemRow in getView.
        return getItemAt(position) instanceof SectionRow ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because getViewTypeCount returns 2, a recycled convertView here always comes from the
        // same layout. findViewById runs on every bind because no holder is kept.
        if (getItemViewType(position) == 0) { // ITEM VIEW
            if (convertView == null) {
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.item_row, parent, false);
            }
            ItemRow itemRow = (ItemRow) getItemAt(position);
            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            textView.setText(itemRow.text);
        } else { // HEADER VIEW
            if (convertView == null) {
                convertView = ((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.alphabet_section, parent, false);
            }
            SectionRow sectionRow = (SectionRow) getItemAt(position);
            TextView textView = (TextView) convertView.findViewById(R.id.textView1);
            textView.setText(sectionRow.text);
        }
        return convertView;
    }
}
