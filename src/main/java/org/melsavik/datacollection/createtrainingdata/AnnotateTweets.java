package org.melsavik.datacollection.createtrainingdata;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Tags posts from the word lists data/events.txt and data/entities.txt, one lowercase term or
 * phrase a line, read relative to the working directory.
 */
public class AnnotateTweets {

	/**
	 * Both lists are read afresh for every instance, from paths relative to the working directory;
	 * a missing file only prints a stack trace and leaves that list empty.
	 */
	private ArrayList<String[]> events = readList("data/events.txt");
	private ArrayList<String[]> entities = readList("data/entities.txt");

	public AnnotateTweets() {
		super();
	}

	/**
	 * Reads one phrase a line, each split into its words. If the file is missing, the list is empty.
	 */
	private static ArrayList<String[]> readList(String filename) {

		ArrayList<String[]> phrases = new ArrayList<String[]>();
		
		try {
			
			FileInputStream fstream = new FileInputStream(filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
			
			String strLine;
			
			// Blank lines are skipped and each line is trimmed, so stray spaces at either end add
			// no empty words to a phrase.
			while ((strLine = br.readLine()) != null)
				if(!strLine.trim().isEmpty())
					phrases.add(strLine.trim().split(" "));
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return(phrases);
	}

	/**
	 * The length of the longest phrase of the list that starts at words[i], or 0 for none.
	 */
	private static int longestMatch(ArrayList<String[]> phrases, String[] words, int i) {

		int longest = 0;
		for(String[] phrase : phrases) {
			// Phrases no longer than the best match so far cannot win, and those running past the
			// last word are skipped, which also keeps words[i+k] in bounds below.
			if(phrase.length <= longest || i+phrase.length > words.length)
				continue;
			int k = 0;
			// Matching ignores case, so the lowercase lists match "New York" as well as "new
			// york".
			while(k < phrase.length && words[i+k].equalsIgnoreCase(phrase[k]))
				k++;
			if(k == phrase.length)
				longest = phrase.length;
		}
		return(longest);
	}

	/**
	 * Returns one tag a word of tweet.split(" "), joined by single spaces: "B-EVENT" on the first
	 * word of a listed event and "I-EVENT" on each further word, "B-ENTITY"/"I-ENTITY" likewise,
	 * "O" elsewhere. Words match whole and ignoring case; the longest phrase at a word wins, an
	 * event before an entity of the same length.
	 */
	public String AnnotateTweet(String tweet) {

		// An empty tweet still splits into one empty word and gets the single tag "O"; two spaces
		// in a row make an empty word tagged "O".
		String[] words = tweet.split(" ");
		StringBuffer tags = new StringBuffer();
		int i = 0;
		
		while(i < words.length) {
			
			int event = longestMatch(events, words, i);
			int entity = longestMatch(entities, words, i);
			int longest = Math.max(event, entity);
			// On a tie the phrase is an event; when both are 0 the type goes unused.
			String type = (event >= entity) ? "EVENT" : "ENTITY";
			
			if(longest == 0) {
				tags.append(" O");
				i++;
				continue;
			}
			tags.append(" B-"+type);
			for(int k=1; k<longest; k++)
				tags.append(" I-"+type);
			// Skipping the whole phrase keeps matches from overlapping and gives exactly one tag a
			// word, e.g. "in New York City" with "new york city" listed gives "O B-ENTITY I-ENTITY
			// I-ENTITY".
			i += longest;
		}
		return(tags.toString().trim());
	}

}
