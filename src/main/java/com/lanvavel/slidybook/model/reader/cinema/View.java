package com.lanvavel.slidybook.model.reader.cinema;

import com.lanvavel.slidybook.model.Link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One view of a page: the rectangle shown on screen, in percent of the page size, with the
 * overlays, sounds and links that come with it.
 */
public class View implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private float x;
	private float y;
	private float width;
	private float height;
	private List<Displayable> displayables = new ArrayList<Displayable>();
	private List<Soundv3> sounds = new ArrayList<Soundv3>();
	private List<Link> links = new ArrayList<Link>();

	public View() {
	}

	public int getId() {
		return id;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public List<Displayable> getDisplayables() {
		return displayables;
	}

	public List<Soundv3> getSounds() {
		return sounds;
	}

	public List<Link> getLinks() {
		return links;
	}
}
