/*
 * Holds one language entry, implementing Serializable directly, with empty AbstractModel array
 * hooks since it has no list fields. toString shows the translated name with its first letter
 * upper-cased.
 */
package com.lanvavel.slidybook.model;

import com.lanvavel.slidybook.model.global.AbstractModel;

import java.io.Serializable;

import org.json.JSONObject;

public class Lang extends AbstractModel implements Serializable {
	private int id;
	private String lang;
	private String langTranslated;
	private String tag;

	@Override
	protected void addInArray(String name, JSONObject jsonObject) {
	}

	@Override
	protected void initArray(String name) {
	}

	@Override
	public String toString() {
		// Example: "english" becomes "English"; an empty langTranslated throws from substring(0,
		// 1), and a null one throws as well.
		return langTranslated.substring(0, 1).toUpperCase() + langTranslated.substring(1);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getLangTranslated() {
		return langTranslated;
	}

	public void setLangTranslated(String langTranslated) {
		this.langTranslated = langTranslated;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
