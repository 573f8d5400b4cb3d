/*
 * Lays a flat list out as sections, each a header row followed by its data rows, and maps every
 * list position back to a section and a row within it. Subclasses supply the section and row
 * counts plus the two view builders. setupAdapter caches the counts and per-section view types,
 * and it is run by getCount and notifyDataSetChanged. getView and getItemViewType then classify a
 * position as header or data by walking the cached counts.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseSectionedListAdapter extends BaseAdapter {

    /**
     * Headers use type 0 and data defaults to 1; subclasses that return other types from
     * getViewTypeForSection raise the count computed in setupAdapter.
     */
    private static int VIEW_TYPE_HEADER = 0;

    protected static int VIEW_TYPE_DATA = VIEW_TYPE_HEADER + 1;

    // Initialized on creation.
    private final LayoutInflater inflater;

    // Initialized on adapter update.
    private int rowsCountsInSections[];

    /**
     * -1 means the adapter is not set up yet, which getCount uses to run setupAdapter lazily.
     */
    private int totalRowsCount = -1;

    private int viewTypes[];

    private int viewTypesCount;

    public BaseSectionedListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        if (totalRowsCount == -1) {
            setupAdapter();
        }
        return totalRowsCount;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getItemSection(position);
        View result = null;

        if (isItemHeader(position)) {
            result = getHeaderView(section, convertView, parent, inflater);

        } else {
            int rowInSection = getItemRowInSection(position);
            result = getItemView(section, rowInSection, convertView, parent, inflater);
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (isItemHeader(position)) {
            viewType = VIEW_TYPE_HEADER;
        } else {
            int section = getItemSection(position);
            viewType = viewTypes[section];
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypesCount;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final void notifyDataSetChanged() {
        // Recomputes the cached counts and view types after the data changes, before the
        // observers read them.
        setupAdapter();
        super.notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, which move when rows are added or removed.
        return false;
    }

    private boolean isItemHeader(int position) {
        boolean isHeader = false;
        // Header positions are the running sums of each earlier section's rows plus one. With row
        // counts [2,0,3] the headers are at 0, 3 and 4, and the loop stops once p passes position.
        for (int i = 0, p = 0; i < rowsCountsInSections.length && p <= position; i++, p +=
                (rowsCountsInSections[i - 1] + 1)) {

            if (p == position) {
                isHeader = true;
                break;
            }
        }
        return isHeader;
    }

    // This method also handles the position of headers correctly
    // (it assigns a header position to the section that the header starts).
    private int getItemSection(int position) {
        // With counts [2,0,3] and position 6, skippedRows grows 3, 4, 8 and stops at 8 > 6 with
        // section at 3, so section 2 is returned.
        int skippedRows = 0;
        int section = 0;
        while (skippedRows <= position && section < rowsCountsInSections.length) {
            skippedRows += (rowsCountsInSections[section++] + 1);
        }
        return section - 1;
    }

    /**
     * Subtracts the rows before the section and one more for its header: for position 6 with
     * counts [2,0,3] that is 6 - 4 - 1 = row 1.
     */
    private int getItemRowInSection(int position) {
        int section = getItemSection(position);
        int skippedRows = 0;
        for (int i = 0; i < section; i++) {
            skippedRows += (rowsCountsInSections[i] + 1);
        }
        return position - skippedRows - 1;
    }

    private void setupAdapter() {
        int sectionsCount = getSectionsCount();
        rowsCountsInSections = new int[sectionsCount];
        viewTypes = new int[sectionsCount];
        // Starts at the number of sections so that each header counts as a row; counts [2,0,3]
        // give 3 + 5 = 8.
        totalRowsCount = sectionsCount;
        Set<Integer> viewTypesSet = new HashSet<Integer>();

        for (int i = 0; i < sectionsCount; i++) {
            rowsCountsInSections[i] = getRowsCountInSection(i);
            totalRowsCount += rowsCountsInSections[i];
            viewTypes[i] = getViewTypeForSection(i);
            viewTypesSet.add(viewTypes[i]);
        }

        // Adding the header type to the set makes getViewTypeCount include it exactly once,
        // whether or not a section also uses 0.
        viewTypesSet.add(Integer.valueOf(VIEW_TYPE_HEADER));
        viewTypesCount = viewTypesSet.size();
    }

    protected int getViewTypeForSection(int section) {
        return VIEW_TYPE_DATA;
    }

    // Abstract API.
    protected abstract View getHeaderView(int section, View convertView, ViewGroup parent,
            LayoutInflater inflater);

    protected abstract View getItemView(int section, int rowInSection, View convertView,
            ViewGroup parent, LayoutInflater inflater);

    protected abstract int getSectionsCount();

    protected abstract int getRowsCountInSection(int section);

}
