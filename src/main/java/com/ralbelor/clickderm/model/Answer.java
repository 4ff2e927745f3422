package com.ralbelor.clickderm.model;

/**
 * One answer to a question: the id of the chosen option (0 for free text) and its text.
 */
public class Answer {
	private int id;
	private String answer;

	/**
	 * A blank free-text answer: id 0 and empty text.
	 */
	public Answer() {
		this(0, "");
	}

	public Answer(int id, String answer) {
		this.id = id;
		this.answer = answer;
	}

	public int getId() {
		return id;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}
}
