package com.weltador.pgnj.util;

/**
 * 
 * Simple accessor class to a small number of helper/utility methods that
 * relate to standard Java String operations.
 * 
 **/
public class TextHelper {

	/**
	 * Generates the pluralized version of the given label (if necessary), 
	 * prepending the item count to the `String` that the method will return.
	 * 
	 * @param count the count (size) of the table we want to pluralize
	 * @param singular the singular label, e.g. "View"
	 * @param plural the plural label, e.g. "Views"
	 * @return pluralized the finished string with the table and the pluralized label
	 **/
	public static String pluralize(int count, String singular, String plural) {
		
		// Only a count of exactly 1 uses the singular. Zero and negative counts take the plural,
		// for example 0 gives "0 Views" and 1 gives "1 View".
		return count + " " + ((count == 1) ? singular : plural);
		
	}
	
}
