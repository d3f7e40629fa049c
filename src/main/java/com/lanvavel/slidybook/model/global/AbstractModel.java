package com.lanvavel.slidybook.model.global;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of the models. Serializable, so a model (and a Book with all it holds) can travel in an
 * intent. It declares no instance field, because Gson would map inherited fields too.
 */
public abstract class AbstractModel implements Serializable {

	private static final long serialVersionUID = 1L;

	public AbstractModel() {
	}

	/**
	 * Hook for one element of the JSON array called name.
	 */
	protected abstract void addInArray(String name, JSONObject jsonObject);

	/**
	 * Hook called before the elements of the JSON array called name are added.
	 */
	protected abstract void initArray(String name);
}
