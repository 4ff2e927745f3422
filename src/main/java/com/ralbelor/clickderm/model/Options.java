/*
 * Flattens a JSON array of options into one list of SubQuestions, in option order and then
 * question order within each option, pairing each question with its option's integer "id".
 */
package com.ralbelor.clickderm.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Options {

	private List<SubQuestions> subQuestions;

	public Options (JSONArray options) throws JSONException {
		subQuestions = new ArrayList<SubQuestions>();
		for(int i = 0; i < options.length(); i++) {
    		JSONObject option = options.getJSONObject(i);
			JSONArray subQuestions = option.optJSONArray("questions");
    		// Options with no "questions" array add nothing; a missing or non-integer "id" on an
    		// option that has questions throws JSONException.
    		if(subQuestions != null) {
	    		for(int j = 0; j < subQuestions.length(); j++) {
	    			JSONObject subQuestion = subQuestions.getJSONObject(j);
	    			SubQuestions sq = new SubQuestions(option.getInt("id"), subQuestion);
	    			this.subQuestions.add(sq);
	    		}
    		}
    	}
	}
	
	public List<SubQuestions> getSubQuestions() {
		return this.subQuestions;
	}
}
