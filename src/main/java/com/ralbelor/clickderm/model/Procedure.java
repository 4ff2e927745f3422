/*
 * Builds a procedure from its JSON state: one top-level ProcedurePage per entry of "questions",
 * plus an id-keyed cache that also reaches pages nested in each page's branchings. The cache backs
 * lookup by id, finding the top-level index of any page, and both saving to and restoring from
 * JSON. Restoring only updates pages that already exist from construction, and JSON errors during
 * construction or restore become ProcedureParseException.
 */
package com.ralbelor.clickderm.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.ralbelor.clickderm.procedure.ProcedurePage;
import com.ralbelor.clickderm.procedure.ProcedureParseException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Procedure {
	public static final String TAG = "Procedure";

	public ProcedurePage[] pages;
	public String title;
	public String author;
	public int groupId;
	private Uri instanceUri;
	
	private HashMap<Integer, ProcedurePage> pagesById;

	private void addPages(Context c, ArrayList<ProcedurePage> pages, JSONArray questions) throws JSONException, ProcedureParseException {
		for(int i = 0; i < questions.length(); i++) {
    		JSONObject question = questions.getJSONObject(i);
    		ProcedurePage page = new ProcedurePage(c, this, null, question);
    		pages.add(page);
    	}		
	}

	@SuppressLint("UseSparseArrays")
	public Procedure(Context c, Uri uri, JSONObject state) throws ProcedureParseException {
		try {
			instanceUri = uri;
			title = state.getString("title");
			author = state.getString("author");
			groupId = state.getInt("group_id");
	
			JSONArray questions = state.getJSONArray("questions");
	
			// The capacity is only a size hint; addPages adds exactly one page per question.
			ArrayList<ProcedurePage> pagesList = new ArrayList<ProcedurePage>(2*questions.length());
	
			addPages(c, pagesList, questions);
		  
			pages = pagesList.toArray(new ProcedurePage[pagesList.size()]);
	          
			// Add pages to cache
			pagesById = new HashMap<Integer, ProcedurePage>(pages.length);
			for (ProcedurePage page : pages) {
				cachePageId(page);
			}
		} catch (JSONException e) {
			throw new ProcedureParseException(e);
		}
	}

	/**
	 * Recurses into every branch array so nested pages can be found by id; a later page with the
	 * same element id replaces the earlier one in the cache.
	 */
	private void cachePageId(ProcedurePage page) {
		pagesById.put(page.element.id,  page);
		
		if(page.branchings != null) {
			for(ProcedurePage[] pages : page.branchings.values()) {
				for(ProcedurePage subpage : pages) {
					cachePageId(subpage);
				}
			}
		}
	}
	
	public int getId() {
		// The last path segment of the instance URI must be a decimal integer, otherwise parseInt
		// throws NumberFormatException.
		return Integer.parseInt(instanceUri.getLastPathSegment());
	}
	
	public ProcedurePage getPage(int id) {
		return pagesById.get(id);
	}

	/**
	 * Walks parent links up to a top-level page, then scans pages by identity; an unknown id, or a
	 * root not in pages, returns 0, the same result as for the first page.
	 */
	public int topIndexOf(int id) {
		ProcedurePage p = pagesById.get(id);
		while(p != null && p.parent != null)
			p = p.parent;
		if(p != null) {
			for(int i = 0; i < pages.length; i++) {
				if(pages[i] == p) return i;
			}
		}
		return 0;
	}

	public int getFirstId() {
		// Assumes at least one top-level page.
		return pages[0].element.id;
	}

	public int getPageCount() {
		return pages.length;
	}
	
	public JSONObject contentsToJSON(boolean includeAllQuestions) {
		try {
			final JSONObject state = new JSONObject();
			
			state.put("title", title);
			state.put("author", author);
			state.put("group_id", groupId);
			
			if (includeAllQuestions) {
				final JSONArray questions = new JSONArray();
				
				// Iterates the id cache, so branch subpages are saved too and the output order
				// follows the HashMap, not page order; elements that return null are left out.
				for (final ProcedurePage p : pagesById.values()) {
					final JSONObject page_state = p.element.contentsToJSON();
	
					if (page_state != null)
						questions.put(page_state);
				}
	
				state.put("questions", questions);
			}

			return state;
		} catch (JSONException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}

	public void contentsFromJSON(JSONObject state) throws ProcedureParseException {
		try {
			title = state.getString("title");
			author = state.getString("author");
			groupId = state.getInt("group_id");

			final JSONArray questions = state.optJSONArray("questions");

			// Entries whose id matches no cached page are skipped; a missing "questions" key
			// leaves page contents untouched while title, author and group are still replaced.
			for (int i = 0; questions != null && i < questions.length(); i++) {
				final JSONObject question = questions.getJSONObject(i);
				final int questionId = question.getInt("id");
				final ProcedurePage page = getPage(questionId);

				if (page != null)
					page.element.contentsFromJSON(question);
			}
		} catch (JSONException e) {
			throw new ProcedureParseException(e);
		}
	}
}
