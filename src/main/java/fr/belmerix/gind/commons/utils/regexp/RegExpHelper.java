package fr.belmerix.gind.commons.utils.regexp;

public class RegExpHelper {

	/**
	 * The name with each character other than a letter, a digit or '_' turned into '_', so that
	 * it can stand in an identifier: "Crisis cell-2" gives "Crisis_cell_2".
	 */
	public static String toRegexFriendlyName(String name) {
		return name.replaceAll("[^\\p{L}\\p{Nd}_]", "_");
	}

}
