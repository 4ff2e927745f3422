/*
 * Builds the same sectioned list as SeparatedListAdapter but over cursor adapters, and every
 * section keeps its header even when it has no rows. Positions are resolved by walking the
 * sections, with local 0 as the header and 1..count as cursor rows. getView also tags finished
 * rows with a cursor value after the child binds them. For example, sections of 0 and 2 rows give
 * 4 positions: 0 header, 1 header, 2-3 rows.
 */
package com.dalverex;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class SeparatedListCursorAdapter extends BaseAdapter {

	public static final int TYPE_SECTION_HEADER = 0;
	public static final long HEADER_ITEM_ID = -1;

	private final ArrayAdapter<String> headers;
	private final List<SimpleCursorAdapter> sections = new ArrayList<SimpleCursorAdapter>();
	private final SeparatedListChildObserver childObserver = new SeparatedListChildObserver();
	private class SeparatedListChildObserver extends DataSetObserver {
		public void onChanged() { SeparatedListCursorAdapter.this.notifyDataSetChanged(); }
		public void onInvalidated() { SeparatedListCursorAdapter.this.notifyDataSetInvalidated(); }
	}
	
	public SeparatedListCursorAdapter(Context context, int headerLayout) {
		headers = new ArrayAdapter<String>(context, headerLayout);
	}

	public void addSection(String section, SimpleCursorAdapter adapter) {
		headers.add(section);
		sections.add(adapter);
		adapter.registerDataSetObserver(childObserver);
	}

	public Object getItem(int position) {
		Object item = null;
		for (Adapter section : this.sections) {
			item = section;
			final int sizeSection = section.getCount() + 1;
			// Empty sections are not skipped; such a section occupies only its header position.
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
			// Each section contributes count+1, so an empty section still adds its header.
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
		int type = 1;
		for (Adapter section : this.sections) {
			final int size = section.getCount() + 1;
			// Types are numbered as in the other adapter: 0 for headers, then each section's types
			// offset by 1 plus the earlier sections' type counts.
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			else if (position < size) { 
				return type + section.getItemViewType(position - 1); 
			}
			position -= size;
			type += section.getViewTypeCount();
		}
		return -1;
	}

	/**
	 * Headers are disabled, so not every item is enabled.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean result = false;
		for (BaseAdapter section : this.sections) {
			final int size = section.getCount() + 1;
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
		// The header index equals the section index because every section has a header here.
		int sectionnum = 0;
		for (SimpleCursorAdapter section : this.sections) {
			final int size = section.getCount() + 1;
			if (position == 0) {
				v = headers.getView(sectionnum, convertView, parent);
				break;
			} 
			if (position >= size) {
				position -= size;
				sectionnum++;
				continue;
			}
			// CursorAdapter.getView moves the cursor to the row, so the reads below see the row
			// just bound.
			v = section.getView(position - 1, convertView, parent);
			// finished rows are tagged with the value of column 7
			if (section.getCursor().getString(2).equalsIgnoreCase("50_finished")){
				v.setTag(section.getCursor().getString(7));
			}
			break;
		}
		// The result is null only when the position is past the end.
		return v;
	}

	@Override
	public long getItemId(int position) {
		// Headers and out-of-range positions return HEADER_ITEM_ID.
		long id = HEADER_ITEM_ID;
		for (Adapter section : this.sections) {
			final long size = section.getCount() + 1;
			if (position == 0) {
				break;
			}
			if (position < size) { 
				// Row ids come from the child cursor adapter's id column.
				id = section.getItemId(position - 1); 
				break; 
			}
			position -= size;
		}
		return id;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are stable only if every child section reports stable ids.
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
