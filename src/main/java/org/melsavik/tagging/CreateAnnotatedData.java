/*
 * Builds data/final-training-data.txt from data/twitterstream_nov.csv, tagging each post either
 * with a serialized chain CRF or with AnnotateTweets, as main's argument chooses. Both paths split
 * each line on '<>' and keep only seven-field lines. They decode B-/I- tags into entity and event
 * spans, skip posts lacking either coordinate field, compute a geohash cell number and pass the
 * results to writeWordFeatures. That method adds the weekday, the part of day and a
 * stop-word-filtered copy of the post from cleanUpTweet, then appends a record through writeToFile
 * only when an event span exists.
 */
package org.melsavik.tagging;

import com.aliasi.crf.ChainCrf;
import com.aliasi.tag.Tagging;
import com.aliasi.util.AbstractExternalizable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.melsavik.datacollection.createtrainingdata.AnnotateTweets;
import org.melsavik.tagging.geohash.GeoHashTest;

public class CreateAnnotatedData {

	public CreateAnnotatedData() {
		super();
	}

	/**
	 * Appends text to the file, creating it when absent. An IOException is printed and not passed
	 * on, so a failed write leaves the run going.
	 */
	public void writeToFile(String filename, String text) {
		
		try {
			File file = new File(filename);
            FileWriter output = new FileWriter(file, true);
            output.write(text);
            output.close();
            
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Re-reads the stop-word list from data/en.txt on every call, one word per line. It then
	 * lowercases the post, splits it on single spaces and keeps each word not in the list, each
	 * followed by a space. For example, with 'the' listed, 'The Fire spreads' gives 'fire spreads
	 * '. If the list cannot be read, the stack trace is printed and an empty string is returned.
	 */
	public static String cleanUpTweet(String dirtytweet) {

		StringBuffer cleantweet = new StringBuffer();
		ArrayList<String> stopwords = new ArrayList<String>();
		
		try {
			
			FileInputStream fstream = new FileInputStream("data/en.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		
			String strLine;
		
			while ((strLine = br.readLine()) != null) 
				 stopwords.add(strLine);
			br.close();
			
			String[] words = dirtytweet.toLowerCase().split(" ");
			int len = words.length;
			
			for(int i=0; i<len; i++) {
				// contains matches whole words exactly, so a list entry only removes a word when
				// the entry is lowercase like the post.
				if(!stopwords.contains(words[i])) {
					cleantweet.append(words[i]+" ");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	return(cleantweet.toString());
	}
	
	/**
	 * Writes a nine-field '<>' record of entities, events, weekday, part of day, location, cleaned
	 * post, timestamp, lat and lon. The timestamp loses its first and last character and must then
	 * parse as yyyy-MM-dd HH:mm:ss in the default time zone. A ParseException is printed and
	 * nothing is written.
	 */
	public void writeWordFeatures(String entitieslist, String eventtermslist, String timestamp, int location, String tweet, double lat, double lon) {

		CreateAnnotatedData datasetcreate = new CreateAnnotatedData();
		String[] daysofweek = {"sunday","monday","tuesday","wednesday","thursday","friday","saturday"};
		String timeofday = "";
		timestamp = timestamp.substring(1,timestamp.length()-1);
		
		DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt;
		
		try {
			dt = dfm.parse(timestamp);
			
			// Hours fall into buckets of 22-3 night, 4-11 morning and 12-21 afternoon; for
			// example, hour 23 gives night and hour 13 gives afternoon.
			if(dt.getHours()>=22 || dt.getHours()<4)
				timeofday ="night";
			else if(dt.getHours()>=4 && dt.getHours()<12)
				timeofday ="morning";
			else if(dt.getHours()>=12 && dt.getHours()<16)
				timeofday ="afternoon";
			else if(dt.getHours()>=16 && dt.getHours()<22)
				timeofday ="afternoon";
		
			tweet = CreateAnnotatedData.cleanUpTweet(tweet);
			// getDay gives 0 for Sunday through 6 for Saturday, matching the order of daysofweek.
			String lineToWrite = entitieslist+"<>"+eventtermslist+"<>"+daysofweek[dt.getDay()]+"<>"+timeofday+"<>"+location+"<>"+tweet+"<>"+timestamp+"<>"+lat+"<>"+lon;
			// The event list must be longer than two characters, so at least one event span is
			// needed. A lone one-character span such as 'a;' fails, while 'fire;' passes.
			if(lineToWrite.length()>2 && eventtermslist.length()>2) {
				System.out.println("<"+lineToWrite+">");
				datasetcreate.writeToFile("data/final-training-data.txt", lineToWrite+"\n");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses AnnotateTweets.AnnotateTweet in place of a model. Its result is printed and then split
	 * on single spaces, giving one tag per word position.
	 */
	public void createAnnotationFromDictionary() throws IOException {
		
		CreateAnnotatedData datasetcreate = new CreateAnnotatedData();
		AnnotateTweets atweets = new AnnotateTweets();
		boolean wordFeatures = true;
		
		try {
			
			FileInputStream fstream = new FileInputStream("data/twitterstream_nov.csv");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		
			String strLine;
			int index;
			
			while ((strLine = br.readLine()) != null) {
			    
				String[] linetokens = strLine.split("<>");
				boolean entityflag = false;
				ArrayList<String> entities = new ArrayList<String>();
				ArrayList<String> eventterms = new ArrayList<String>();
				
				if(linetokens.length!=7)
					continue;
				
				// token input: the twitter posts
				String tweet = linetokens[2].replaceAll("\"", ""); // twitter post
				// Spans take the post's own words at the tag's index, as the CRF path does.
				String[] words = tweet.split(" ");
				String tagline = atweets.AnnotateTweet(tweet);
				System.out.println(tagline);
				// Spans take words[index], so the tag line must have no more tags than the post
				// has space-separated words. Otherwise words[index] throws
				// ArrayIndexOutOfBoundsException and ends the run.
				List<String> tags = Arrays.asList(tagline.split(" "));
				Iterator<String> tagsitr = tags.iterator();
				
				index = 0;
			
				while(tagsitr.hasNext()) {
				
					String nexttag = tagsitr.next();
				
					if(nexttag.equalsIgnoreCase("O")) {
						index++;
						continue;
					}
				
					entityflag = true;
				
					// EVENT tags feed eventterms before the generic checks, and an I-EVENT joins
					// the last event span even across O tags. Other I- tags extend the last
					// entity, and B- tags start a new one.
					if(nexttag.equalsIgnoreCase("B-EVENT") || nexttag.equalsIgnoreCase("I-EVENT")){
						if(nexttag.equalsIgnoreCase("I-EVENT")) {
							
							// As in the CRF path, an I-EVENT tag with no earlier B-EVENT is ignored.
							if(eventterms.size()!=0) {
							
								String tmp = eventterms.get(eventterms.size()-1);
								eventterms.remove(eventterms.size()-1);
								eventterms.add(tmp+" "+words[index]);
							}
							
						} else if(nexttag.equalsIgnoreCase("B-EVENT"))
								eventterms.add(words[index]);
					} else {
						if(nexttag.contains("I-")) {
						
							if(entities.size()!=0) {
								String tmp = entities.get(entities.size()-1);
								entities.remove(entities.size()-1);
								entities.add(tmp+" "+words[index]);
							}
						} else if(nexttag.contains("B-"))
							entities.add(words[index]);
					}
				
				index++;
				}
				
				// Each span is followed by ';', so spans 'big fire' and 'rally' give 'big
				// fire;rally;'.
				if(entityflag) {
					Iterator<String> entitr = entities.iterator();
					StringBuffer entitieslist = new StringBuffer();
					while(entitr.hasNext())
						entitieslist = entitieslist.append(entitr.next()+";");
				
					Iterator<String> eventitr = eventterms.iterator();
					StringBuffer eventtermslist = new StringBuffer();
					while(eventitr.hasNext())
						eventtermslist = eventtermslist.append(eventitr.next()+";");
			
					String timestamp = linetokens[3];
					GeoHashTest gtest = new GeoHashTest();
					// skip posts without usable coordinates, as the CRF path does
					if(linetokens[5].length()<=2 || linetokens[4].length()<=2)
						continue;
					// Field 5 becomes lat and field 4 becomes lon once quotes are removed. A
					// non-numeric value throws NumberFormatException, which is not caught and
					// stops the run.
					double lat = Double.parseDouble(linetokens[5].replaceAll("\"", ""));
					double lon = Double.parseDouble(linetokens[4].replaceAll("\"", ""));
					int location = gtest.getGeoHashNumber(lat, lon);
					
					if(wordFeatures == true) {
						datasetcreate.writeWordFeatures(entitieslist.toString(), 
													    eventtermslist.toString(), 
													    timestamp,
													    location, 
													    tweet, lat, lon);
						continue;
					}
					
					String lineToWrite = entitieslist.toString()+","+
										 eventtermslist.toString()+","+
										 timestamp+","+
										 location+","+
										 lat+","+lon+","+ 
										 "\""+tweet+"\"";
					System.out.println("<"+lineToWrite+">");
				
					datasetcreate.writeToFile("data/final-training-data.txt", lineToWrite+"\n");
				}
			}
			br.close();
		
		} catch (FileNotFoundException e) {
			throw e; // a missing stream fails the run
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Loads the model before opening the stream, so an unreadable model fails first with
	 * IOException or ClassNotFoundException. Field 2 is the post with quotes removed, field 3 the
	 * timestamp, and 4 and 5 the coordinates.
	 */
	public void createAnnotationFromCRF(String modelfile) throws IOException, ClassNotFoundException {
	
		CreateAnnotatedData datasetcreate = new CreateAnnotatedData();
		boolean wordFeatures = true;
		// CRF Model file
		File modelFile = new File(modelfile);
		@SuppressWarnings("unchecked")
		ChainCrf<String> crf = (ChainCrf<String>)
		AbstractExternalizable.readObject(modelFile);
		
		try {
			
			FileInputStream fstream = new FileInputStream("data/twitterstream_nov.csv");
			BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
		
			String strLine;
			int index;
			
			long linenumber = 1;
			while ((strLine = br.readLine()) != null) {
			    
				linenumber++;
				String[] linetokens = strLine.split("<>");
				boolean entityflag = false;
				ArrayList<String> entities = new ArrayList<String>();
				ArrayList<String> eventterms = new ArrayList<String>();
				
				if(linetokens.length!=7)
					continue;
				
				// token input: the twitter posts
				String tweet = linetokens[2].replaceAll("\"", ""); // twitter post
				List<String> tokens = Arrays.asList(tweet.split(" ")); // tokens per post
			
				// There is one tag per token, and index advances on every tag, O included, so
				// tagging.token(index) is the token under the current tag. Single-space splits
				// turn a double space into an empty token that is still tagged.
				Tagging<String> tagging = crf.tag(tokens);
				List<String> tags = tagging.tags();
				Iterator<String> tagsitr = tags.iterator();
				index = 0;
				entityflag = false;
				
				while(tagsitr.hasNext()) {
				
					String nexttag = tagsitr.next();
				
					if(nexttag.equalsIgnoreCase("O")) {
						index++;
						continue;
					}
				
					entityflag = true;
				
					// EVENT tags are tested before the generic B-/I- checks, so events never land
					// in entities. An I-EVENT with no earlier B-EVENT is ignored, and one that
					// follows O tags still joins the last event span.
					if(nexttag.equalsIgnoreCase("B-EVENT") || nexttag.equalsIgnoreCase("I-EVENT")){
						if(nexttag.equalsIgnoreCase("I-EVENT")) {
							
							if(eventterms.size()!=0) {
							
								String tmp = eventterms.get(eventterms.size()-1);
								eventterms.remove(eventterms.size()-1);
								eventterms.add(tmp+" "+tagging.token(index));
							}	
							
						} else if(nexttag.equalsIgnoreCase("B-EVENT"))
								eventterms.add(tagging.token(index));
					} else {
						if(nexttag.contains("I-")) {
						
							if(entities.size()!=0) {
								String tmp = entities.get(entities.size()-1);
								entities.remove(entities.size()-1);
								entities.add(tmp+" "+tagging.token(index));
							}
						} else if(nexttag.contains("B-"))
							entities.add(tagging.token(index));
					}
				
				index++;
				}
				
				// Any non-O tag sets entityflag, so a post can reach this point with both span
				// lists empty. writeWordFeatures then writes nothing, because the event list is
				// too short.
				if(entityflag) {
					Iterator<String> entitr = entities.iterator();
					StringBuffer entitieslist = new StringBuffer();
					while(entitr.hasNext())
						entitieslist = entitieslist.append(entitr.next()+";");
				
					Iterator<String> eventitr = eventterms.iterator();
					StringBuffer eventtermslist = new StringBuffer();
					while(eventitr.hasNext())
						eventtermslist = eventtermslist.append(eventitr.next()+";");
			
					String timestamp = linetokens[3];
					GeoHashTest gtest = new GeoHashTest();
					
					// skip posts without usable coordinates
					if(linetokens[5].isEmpty() || linetokens[5]==null || linetokens[5].equals(" ") || linetokens[5].length()<=2)
						continue;
					
					// Field 4 gets the same test, so both fields must be longer than two
					// characters. An empty field or a lone pair of quotes skips the post.
					if(linetokens[4].isEmpty() || linetokens[4]==null || linetokens[4].equals(" ") || linetokens[4].length()<=2)
						continue;
					double lat = Double.parseDouble(linetokens[5].replaceAll("\"", ""));
					double lon = Double.parseDouble(linetokens[4].replaceAll("\"", ""));
					int location = gtest.getGeoHashNumber(lat, lon);
					
					if(wordFeatures == true) {
						datasetcreate.writeWordFeatures(entitieslist.toString(), 
													    eventtermslist.toString(), 
													    timestamp,
													    location, 
													    tweet, lat, lon);
						continue;
					}
					
					String lineToWrite = entitieslist.toString()+","+
										 eventtermslist.toString()+","+
										 timestamp+","+
										 location+","+
										 lat+","+lon+","+
										 "\""+tweet+"\"";
					System.out.println("<"+lineToWrite+">");
				
					datasetcreate.writeToFile("data/final-training-data.txt", lineToWrite+"\n");
				}
			}
			br.close();
		
		} catch (FileNotFoundException e) {
			throw e; // a missing stream fails the run
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

	public static void main(String[] args) throws ClassNotFoundException, IOException {
		
		CreateAnnotatedData crad = new CreateAnnotatedData();
		// args[0] is the path to the CRF model, or --dictionary for the word-list run. Running
		// with no argument throws ArrayIndexOutOfBoundsException.
		if(args[0].equals("--dictionary"))
			crad.createAnnotationFromDictionary();
		else
			crad.createAnnotationFromCRF(args[0]);
	}

}
