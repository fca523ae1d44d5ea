/*
 * Feeds an ExpandableListView from a list of header titles and a map from each title to its child
 * strings. Group and child lookups go through the title at the group position, so getChildrenCount
 * and getChild need every listed title to be a key in the map. Views are recycled when given and
 * otherwise inflated from the parent or child layout.
 */
package com.caldeza.microiqlock;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

class InstructionsAdapter extends BaseExpandableListAdapter {
    private List<String> instructions_header_titles;
    private HashMap<String, List<String>> child_titles;
    private Context context;

    InstructionsAdapter(Context c, List<String> fGroups, HashMap<String,List<String>> fChild) {
        context = c;
        instructions_header_titles = fGroups;
        child_titles = fChild;
    }

    @Override
    public int getGroupCount() {
        return instructions_header_titles.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // For example, with the activity's data, group 1 resolves to the second header title,
        // whose mapped list is the pairing instructions.
        return child_titles.get(instructions_header_titles.get(i)).size();
    }

    @Override
    public Object getGroup(int i) {
        return instructions_header_titles.get(i);
    }

    @Override
    public Object getChild(int i, int j) {
        return child_titles.get(instructions_header_titles.get(i)).get(j);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int i, int j) {
        // Child ids are just the position within the group, so they repeat across groups;
        // hasStableIds returning false tells the list not to rely on them.
        return j;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        String headerTitle = (String) getGroup(i);
        // A non-null view is a recycled row and is reused, with only the header text and bold
        // style reset.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null)
                view = inflater.inflate(R.layout.instructions_parent_layout, viewGroup, false);
            // Without an inflater or an inflated view there is nothing to fill, so null is
            // returned.
            if(inflater == null || view == null)
                return null;
        }
        TextView lblHeader = (TextView) view.findViewById(R.id.heading_item);
        lblHeader.setTypeface(null, Typeface.BOLD);
        lblHeader.setText(headerTitle);
        return view;
    }

    @Override
    public View getChildView(int i, int j, boolean b, View view, ViewGroup viewGroup) {
        String child_item_text = (String) getChild(i, j);
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null)
                view = inflater.inflate(R.layout.instructions_child_layout, viewGroup, false);
            if(inflater == null || view == null)
                return null;
        }
        TextView child_item = (TextView) view.findViewById(R.id.child_item);
        child_item.setTypeface(null, Typeface.NORMAL);
        child_item.setText(child_item_text);
        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int j) {
        return true;
    }
}
