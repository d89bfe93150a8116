package com.obdarix.manga.async;

import java.text.Normalizer;

/**
 * Text transforms used when search terms are compared with manga names.
 */
public class StringTransforms {
	/**
	 * Strips accents and other combining marks, so "Pokémon" compares as "Pokemon". A null text
	 * gives an empty one.
	 */
	public static String normalize(String text) {
		if (text == null) {
			return "";
		}
		// NFD splits "é" into "e" plus a combining accent, which \p{M} then removes.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}
}
