/*
 * Read-only pair of a language's display name and its short name, set in the constructor and only
 * read through the getters afterward.
 */
package com.ixletra.virus.removal.appmasters.model.pojo;

public class LanguageInfo {
	
	private String languageName;

	private String shortName;
	
	public LanguageInfo(String languageName, String shortName) {
		this.languageName = languageName;
		this.shortName = shortName;
	}

	public String getLanguageName() {
		return languageName;
	}
	
	public String getShortName() {
		return shortName;
	}
	
	
}
