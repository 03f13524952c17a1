/*
 * Stand-in for the pinned-header list view library (not served by any registry): a ListView that
 * shows a SectionedBaseAdapter's sections and their rows as one list.
 */
package com.pinnedheaderlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Headers scroll as plain rows here; the library keeps the current section's header pinned on top.
 */
public class PinnedHeaderListView extends ListView {
    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
