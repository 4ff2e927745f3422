/*
 * Joins several child adapters into one list, each non-empty one preceded by a header row drawn by
 * a shared string adapter. Every position-based method walks the sections in order and skips empty
 * ones. Within a section, local position 0 is the header and 1..count are the child's rows;
 * otherwise count+1 is subtracted and the walk moves on. Child data changes are forwarded through
 * one observer so the list refreshes. For example, sections of 2, 0 and 3 rows give 7 positions: 0
 * header, 1-2 rows, 3 header, 4-6 rows.
 */
package com.dalverex;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SeparatedListAdapter extends BaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;
	/**
	 * This id is returned for header rows and for positions past the end.
	 */
	public static final long HEADER_ITEM_ID = -1;

	private final ArrayAdapter<String> headers;
	private final List<BaseAdapter> sections = new ArrayList<BaseAdapter>();
	private final SeparatedListChildObserver childObserver = new SeparatedListChildObserver();
	private class SeparatedListChildObserver extends DataSetObserver {
		public void onChanged() { SeparatedListAdapter.this.notifyDataSetChanged(); }
		public void onInvalidated() { SeparatedListAdapter.this.notifyDataSetInvalidated(); }
	}
	
	public SeparatedListAdapter(Context context, int headerLayout) {
		headers = new ArrayAdapter<String>(context, headerLayout);
	}

	public void addSection(String section, BaseAdapter adapter) {
		headers.add(section);
		sections.add(adapter);
		// Sections are never removed, so the observer stays registered on each child.
		adapter.registerDataSetObserver(childObserver);
	}

	public Object getItem(int position) {
		Object item = null;
		for (Adapter section : this.sections) {
			item = section;
			final int sizeSection = section.getCount() + 1;
			if (sizeSection == 1)
				continue;
			// A header position returns the section adapter itself rather than a row.
			if (position == 0) { 
				return item; 
			}
			else if (position < sizeSection) { 
				item = section.getItem(position - 1); 
				return item; 
			}
			position -= sizeSection;
		}
		return null;
	}

	public int getCount() {
		// total together all sections, plus one for each section header
		int total = 0;
		for (Adapter section : this.sections) {
			long size = section.getCount() + 1;
			// Empty sections add nothing, not even a header.
			if (size > 1)
				total += size;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// assume that headers count and sections count as one type each.
		int total = 1;
		for (Adapter section : this.sections) {
			total += section.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Child types are shifted past header type 0 and past all earlier sections' types. For
		// example, with two single-type sections, rows of the second section get type 2.
		int type = 1;
		for (Adapter section : this.sections) {
			final int size = section.getCount() + 1;
			if (size == 1)
				continue;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			else if (position < size) { 
				return type + section.getItemViewType(position - 1); 
			}
			position -= size;
			type += section.getViewTypeCount();
		}
		// Positions beyond the end give -1.
		return -1;
	}

	public boolean areAllItemsEnabled() {
		// Headers are disabled, so not every item is enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean result = false;
		for (BaseAdapter section : this.sections) {
			final int size = section.getCount() + 1;
			if (size == 1)
				continue;
			// A header position leaves the result false.
			if (position == 0)
				break;
			else if (position >= size) {
				position -= size;
			} else {
				// check child section
				result = section.areAllItemsEnabled() || section.isEnabled(position - 1);
				break;
			}
		}
		return result;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		int sectionnum = 0;
		for (Adapter section : this.sections) {
			final int size = section.getCount() + 1;
			// Headers hold every section, so an empty section is counted as it is skipped.
			if (size == 1) {
				sectionnum++;
				continue;
			}
			if (position == 0) {
				v = headers.getView(sectionnum, convertView, parent);
				break;
			}
			else if (position < size) {
				v = section.getView(position - 1, convertView, parent);
				break;
			}
			// otherwise jump into next section
			position -= size;
			sectionnum++;
		}
		return v;
	}

	@Override
	public long getItemId(int position) {
		// Headers and out-of-range positions keep this id.
		long id = HEADER_ITEM_ID;
		for (Adapter section : this.sections) {
			final long size = section.getCount() + 1;
			if (size == 1) 
				continue;
			if (position == 0) {
				break;
			}
			if (position < size) { 
				id = section.getItemId(position - 1); 
				break; 
			}
			position -= size;
		}
		return id;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are stable only if every child says so; with no sections the result is true.
		boolean has = true;
		for (Adapter section : this.sections) {
			if (!section.hasStableIds()) {
				has = false;
				break;
			}
		}
		return has;
	}
}
