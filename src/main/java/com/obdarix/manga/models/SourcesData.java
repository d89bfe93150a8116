package com.obdarix.manga.models;

/**
 * One manga source of the sources config, as Gson reads it: cats holds the source's category
 * names, comma-separated, in the order the catalogue's category indexes count them.
 */
public class SourcesData {
	/**
	 * Gson fills these fields from the config's keys of the same names, so renaming a field stops
	 * that key being read.
	 */
	private int id;
	private String name;
	private String url;
	private int version;
	private String cats;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Address of the source's catalogue.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Catalogue version; a higher one than the stored makes the catalogue download again.
	 */
	public int version() {
		return version;
	}

	/**
	 * Example: "Action,Comedy" gives Action index 0 and Comedy index 1.
	 */
	public String getCats() {
		return cats;
	}
}
