/*
 * Stand-in for the pinned-header list view library's adapter (see PinnedHeaderListView): lays each
 * section out as its header row followed by its item rows. The sections are counted again on every
 * count and lookup, as the list asks for them.
 */
package com.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /** The section of a list row and the row's place in it; -1 is the section's header. */
    private int[] locate(int listPosition) {
        int start = 0;
        for (int section = 0, sections = getSectionCount(); section < sections; section++) {
            int end = start + 1 + getCountForSection(section);
            if (listPosition < end) return new int[]{section, listPosition - start - 1};
            start = end;
        }
        throw new IndexOutOfBoundsException("No row " + listPosition);
    }

    @Override
    public final int getCount() {
        // The library keeps this total until notifyDataSetChanged instead of summing it again.
        int count = 0;
        for (int section = 0, sections = getSectionCount(); section < sections; section++) {
            count += 1 + getCountForSection(section);
        }
        return count;
    }

    @Override
    public final Object getItem(int listPosition) {
        int[] at = locate(listPosition);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public final long getItemId(int listPosition) {
        int[] at = locate(listPosition);
        return at[1] < 0 ? -1 : getItemId(at[0], at[1]);
    }

    @Override
    public int getViewTypeCount() {
        // Fixed at two here; the library adds up the header and item type counts that subclasses
        // declare.
        return 2;
    }

    @Override
    public int getItemViewType(int listPosition) {
        return locate(listPosition)[1] < 0 ? HEADER : ITEM;
    }

    @Override
    public boolean isEnabled(int listPosition) {
        return locate(listPosition)[1] >= 0;
    }

    @Override
    public final View getView(int listPosition, View convertView, ViewGroup parent) {
        int[] at = locate(listPosition);
        return at[1] < 0
                ? getSectionHeaderView(at[0], convertView, parent)
                : getItemView(at[0], at[1], convertView, parent);
    }
}
