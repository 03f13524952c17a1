package com.sellevex.estorage;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afteroffice.estorage.R;
import com.pinnedheaderlistview.SectionedBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups a list into sections by the uppercased first character of each entry. Same-letter entries
 * must be next to each other, which in practice means sorted input, or the same letter becomes
 * several sections.
 */
public class ContactsSectionAdapter extends SectionedBaseAdapter {
    private ArrayList<String> items = null;
    private int itemLayoutId;
    private int headerLayoutId;
    private int itemTextId;
    private int headerTextId;
    private List<String> sectionTitles = new ArrayList<String>();
    private List<Integer> sectionCounts = new ArrayList<Integer>();
    private int flatPosition;
    private Activity activity;

    public ContactsSectionAdapter(ArrayList<String> items, int itemLayoutId, int headerLayoutId, int headerTextId, int itemTextId, Activity activity) {
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.headerLayoutId = headerLayoutId;
        this.itemTextId = itemTextId;
        this.headerTextId = headerTextId;
        this.activity = activity;
    }

    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    /**
     * Fills sectionTitles and sectionCounts afresh and returns the number of titles. For example,
     * ["apple", "Avocado", "banana"] gives titles [A, B] and counts [2, 1]. An empty list gives 0.
     * Null entries are skipped. An empty string throws StringIndexOutOfBoundsException at
     * charAt(0).
     */
    @Override
    public int getSectionCount() {
        int lastIndex = 0;
        int sectionIndex = 0;
        String currentChar = "";
        sectionTitles.clear();
        sectionCounts.clear();

        for (int i = 0; i < (items.size()); i++) {
            /*
            initialize the type and current char of current section since its a sorted list
            we can assign the first char of all the first objects being read as a separate section to the list
             */
            if (i == 0 && items.get(i) != null) {
                sectionTitles.add(String.valueOf(items.get(i).toUpperCase().charAt(0)));
                currentChar = String.valueOf(items.get(i).toUpperCase().charAt(0));
                sectionIndex = 0;
            }
            if (items.get(i) != null) {
                /*
                this portion will initialize the the current section being read if the char
                of the string being read from the list is not the same as the previous item and
                increment sectionIndex if still on the same section
                 */
                if (String.valueOf(items.get(i).toUpperCase().charAt(0)).equalsIgnoreCase(currentChar) == false) {
                    sectionTitles.add(String.valueOf(items.get(i).toUpperCase().charAt(0)));
                    currentChar = String.valueOf(items.get(i).toUpperCase().charAt(0));
                    sectionCounts.add(sectionIndex);
                    sectionIndex = 1;
                } else {
                    sectionIndex++;
                }
                    /*
                    this code will make sure that the sectioncount of the last section is added to sectionCounts
                    list since the sectionCounts list will only add a section count every time the current character
                    is different than the iterated character. therefore does not add the last count value
                     */
                if (i == items.size() - 1) {
                    sectionCounts.add(sectionIndex);
                }
            }
        }

        return sectionTitles.size();
    }

    @Override
    public int getCountForSection(int section) {
        // section must be below the number of counts recorded by getSectionCount.
        return sectionCounts.get(section);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every text, tag and state below is set again on each call.
        View item = convertView;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = vi.inflate(itemLayoutId, null);
        }

        // Turns (section, position) into an index in items. With counts [2, 1], section 1 and
        // position 0 give 2 + 0 = 2, which is "banana".
        int x;
        flatPosition = 0;
        if (section != 0) {
            /*
            loop through all the sections and get the sum of sectioncount i - 1 times
            where i is the section number so sum their counts and add it to the
            current position to find the flat index from the item array of the string object
             */
            for (x = 0; x < section; x++) {
                flatPosition = flatPosition + sectionCounts.get(x);
                if (x == section - 1) {
                    flatPosition = flatPosition + (position);
                }
            }
        } else {
            flatPosition = position;
        }


        TextView txtTitle = (TextView) item.findViewById(itemTextId);

        txtTitle.setText(items.get(flatPosition));

        // The tag is "txtContacts" followed by the index. toggleContact removes that prefix and
        // parses the rest, so the prefix here must match the string it is given.
        txtTitle.setTag("txtContacts" + flatPosition);

        txtTitle.setOnClickListener(new View.OnClickListener() {
            // Stays 0. toggleContact takes the real index from the clicked view's tag instead.
            int position;

            @Override
            public void onClick(View v) {
                toggleContact("txtContacts", position, v);
            }
        });

        RadioButton rBContact = (RadioButton) item.findViewById(R.id.rBContacts);
        rBContact.setTag("rbContacts" + flatPosition);
        // The adapter requires a ContactsActivity; any other activity throws ClassCastException
        // here.
        ContactsActivity contactsActivity = (ContactsActivity) activity;
        // Selection state is held by the activity and looked up by index, so recycled rows show
        // the correct radio state.
        contactsActivity.updateRadioButton(rBContact, flatPosition);

        return item;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        View item = convertView;
        if (item == null) {
            LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            item = vi.inflate(headerLayoutId, null);
        }

        TextView txtTitle = (TextView) item.findViewById(headerTextId);
        txtTitle.setText(sectionTitles.get(section));
        return item;
    }

    /**
     * Flips the activity's selected flag at the index parsed from v's tag, then passes that index
     * to toggle. The incoming position is overwritten. The tag must be s followed by an integer,
     * or parsing throws NumberFormatException.
     */
    public void toggleContact(String s, int position, View v) {
        int count = items.size();
        for(int i = 0; i < count; i++){
            // the flat index is taken from the view's tag
            position = Integer.parseInt(v.getTag().toString().replace(s, ""));
            if (i == position) {
                if(!((ContactsActivity)activity).getSelected()[i]) {
                    ((ContactsActivity)activity).getSelected()[i] = true;
                } else if(((ContactsActivity)activity).getSelected()[i]) {
                    ((ContactsActivity)activity).getSelected()[i] = false;
                }
            }
        }

        ((ContactsActivity)activity).toggle(position) ;
    }
}
