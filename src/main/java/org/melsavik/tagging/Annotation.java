/*
 * Declares private storage for two string lists and three strings, with no methods to read or set
 * them.
 */
package org.melsavik.tagging;

import java.util.ArrayList;

public class Annotation {

	private ArrayList<String> entities = new ArrayList<String>();
	private ArrayList<String> eventTokens = new ArrayList<String>();
	private String time;
	private String day;
	private String location;
	
}
