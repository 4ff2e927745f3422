package com.ralbelor.clickderm.model;

/**
 * An option of a choice question: its id, the html shown under it and its label.
 */
public class HtmlChoice {
	private int id;
	private String html;
	private String text;

	/**
	 * The fields are set only here, because the class has no setters.
	 */
	public HtmlChoice(int id, String html, String text) {
		this.id = id;
		this.html = html;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	public String getHtml() {
		return html;
	}

	public String getText() {
		return text;
	}
}
