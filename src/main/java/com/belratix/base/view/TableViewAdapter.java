/*
 * Subclasses supply section and row counts and build headers and rows, and the adapter flattens
 * them into positions for the ListView. getCount and locate walk the sections with the same header
 * rule, so a position and its count always agree. getItemViewType gives each section its own
 * header type and row type, and getView passes each position to getHeader or to the
 * section-and-row getView.
 */
package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Sectioned list adapter in the manner of a table view. The ListView sees one flat list: each
 * section gives its header followed by its rows. A section with no rows shows no header unless
 * showHeaderForEmptySection says so.
 */
public abstract class TableViewAdapter extends BaseAdapter {
	/**
	 * Called on every getCount, locate and getViewTypeCount, so it should be cheap and must not
	 * change until reloadData.
	 */
	protected abstract int getSections();

	protected abstract int getRows(int section);

	/**
	 * Called for positions whose row is -1; convertView, when given, is a recycled header of the
	 * same section.
	 */
	protected abstract View getHeader(int section, View convertView, ViewGroup parent);

	protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

	protected boolean showHeaderForEmptySection(int section) {
		return false;
	}

	public void reloadData() {
		// Must be called after sections or row counts change, since the ListView caches getCount
		// until it is notified.
		notifyDataSetChanged();
	}

	private boolean hasHeader(int section, int rows) {
		// The shared header rule; changing it here keeps getCount and locate consistent.
		return rows > 0 || showHeaderForEmptySection(section);
	}

	/**
	 * Maps a flat position to {section, row}; row is -1 for the section header. For example, with
	 * sections of 2 and 0 rows (the empty one hidden) and 1 row, position 3 is the header of
	 * section 2 and position 4 is its row 0. The ListView asks only for positions below getCount.
	 */
	private int[] locate(int position) {
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			int rows = getRows(section);
			if (hasHeader(section, rows)) {
				if (position == 0) {
					return new int[] { section, -1 };
				}
				// The header takes one slot, so the rows of this section start one position later.
				position--;
			}
			if (position < rows) {
				return new int[] { section, position };
			}
			// Skips this section's rows and moves on, so position is always relative to the
			// current section.
			position -= rows;
		}
		// Only reached for a position at or past getCount.
		return new int[] { -1, -1 };
	}

	public int getCount() {
		int count = 0;
		int sections = getSections();
		for (int section = 0; section < sections; section++) {
			int rows = getRows(section);
			if (hasHeader(section, rows)) {
				count++;
			}
			// Counts rows even when a section has no header, though an empty section adds only its
			// header, if any.
			count += rows;
		}
		return count;
	}

	/**
	 * Rows carry no data object of their own; subclasses read their data by section and row.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		// The id is just the position, so ids shift when rows are added or removed above.
		return position;
	}

	/**
	 * Every section has its own header type and row type, so a recycled view handed to getHeader
	 * or getView always comes from the same kind of cell in the same section.
	 */
	@Override
	public int getViewTypeCount() {
		// At least one type, because the ListView does not accept a count of zero when there are
		// no sections.
		return Math.max(1, 2 * getSections());
	}

	@Override
	public int getItemViewType(int position) {
		int[] location = locate(position);
		// Header of section s is type 2s and its rows are 2s + 1; for example, section 2 gives 4
		// and 5.
		return 2 * location[0] + (location[1] < 0 ? 0 : 1);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] location = locate(position);
		if (location[1] < 0) {
			return getHeader(location[0], convertView, parent);
		}
		return getView(location[0], location[1], convertView, parent);
	}
}
