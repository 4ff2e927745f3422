package com.ralbelor.clickderm.model;

import org.json.JSONObject;

/**
 * A question nested under an option, kept with the id of that option.
 */
public class SubQuestions {
	private int optionId;
	private JSONObject question;

	public SubQuestions(int optionId, JSONObject question) {
		this.optionId = optionId;
		this.question = question;
	}

	/**
	 * This returns the id of the option, not an id of the question.
	 */
	public int getId() {
		return optionId;
	}

	public JSONObject getData() {
		return question;
	}
}
