/*
 * Tags each post of data/twitterstream_100000.csv with a serialized LingPipe chain CRF and appends
 * one record per tagged post to data/final-training-data.txt. main hands the model path to
 * createAnnotationFromCRF. That method splits each line on '<>', decodes B-/I- tags into entity
 * and event spans, skips posts lacking either coordinate field and computes a geohash cell number.
 * It then passes everything to writeWordFeatures, which adds the weekday and part of day and
 * writes through CreateAnnotatedData.writeToFile, not through this class's own writeToFile.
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

import org.melsavik.tagging.geohash.GeoHashTest;

public class CombinedAnnotation {

	public CombinedAnnotation() {
		super();
	}

	/**
	 * Opens the file in append mode, creating it when absent. An IOException is printed and not
	 * passed on, so callers cannot tell that a write failed.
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
	 * Writes entities, events, weekday, part of day, location and timestamp joined by '<>'. The
	 * timestamp loses its first and last character and must then parse as yyyy-MM-dd HH:mm:ss;
	 * otherwise the stack trace is printed and nothing is written.
	 */
	public void writeWordFeatures(String entitieslist, String eventtermslist, String timestamp, int location, String tweet) {

		CreateAnnotatedData datasetcreate = new CreateAnnotatedData();
		String[] daysofweek = {"sunday","monday","tuesday","wednesday","thursday","friday","saturday"};
		String timeofday = "";
		timestamp = timestamp.substring(1,timestamp.length()-1);
		
		DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dt;
		
		try {
			dt = dfm.parse(timestamp);
			
			// Hours fall into buckets of 22-3 night, 4-11 morning and 12-21 afternoon; for
			// example, hour 2 gives night and hour 18 gives afternoon.
			if(dt.getHours()>=22 || dt.getHours()<4)
				timeofday ="night";
			else if(dt.getHours()>=4 && dt.getHours()<12)
				timeofday ="morning";
			else if(dt.getHours()>=12 && dt.getHours()<16)
				timeofday ="afternoon";
			else if(dt.getHours()>=16 && dt.getHours()<22)
				timeofday ="afternoon";
		
			// getDay gives 0 for Sunday through 6 for Saturday, which is the order of daysofweek,
			// and it works in the default time zone.
			String lineToWrite = entitieslist+"<>"+eventtermslist+"<>"+daysofweek[dt.getDay()]+"<>"+timeofday+"<>"+location+"<>"+timestamp;
			if(lineToWrite.length()>2) {
				System.out.println("<"+lineToWrite+">");
				datasetcreate.writeToFile("data/final-training-data.txt", lineToWrite+"\n");
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the model before opening the stream, so a bad model path fails first. Only lines with
	 * exactly seven '<>' fields are used: field 2 is the post, 3 the timestamp, and 4 and 5 the
	 * coordinates.
	 */
	public void createAnnotationFromCRF(String modelfile) throws IOException, ClassNotFoundException {
	
		CombinedAnnotation datasetcreate = new CombinedAnnotation();
		boolean wordFeatures = true;
		// CRF Model file
		File modelFile = new File(modelfile);
		@SuppressWarnings("unchecked")
		ChainCrf<String> crf = (ChainCrf<String>)
		AbstractExternalizable.readObject(modelFile);
		
		try {
			
			FileInputStream fstream = new FileInputStream("data/twitterstream_100000.csv");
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
				List<String> tokens = Arrays.asList(tweet.split(" ")); // tokens per post
			
				// There is one tag per token, and index advances on every tag, O included, so
				// tagging.token(index) is the token under the current tag. Tokens come from
				// single-space splits, so a double space gives an empty token that is still
				// tagged.
				Tagging<String> tagging = crf.tag(tokens);
				List<String> tags = tagging.tags();
				Iterator<String> tagsitr = tags.iterator();
				index = 0;
			
				while(tagsitr.hasNext()) {
				
					String nexttag = tagsitr.next();
				
					if(nexttag.equalsIgnoreCase("O")) {
						index++;
						continue;
					}
				
					entityflag = true;
				
					// EVENT tags are tested first, so events never land in entities. An I-EVENT
					// appends its token to the last event span, even across O tags, and is dropped
					// when no span exists yet. For example, 'big fire downtown' tagged B-EVENT
					// I-EVENT O gives the span 'big fire'.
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
						// Other tags containing I- extend the last entity, and tags containing B-
						// start a new one. Tags with neither still set entityflag but add no span.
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
					// skip posts without usable coordinates, e.g. a pair of empty quotes
					if(linetokens[5].length()<=2 || linetokens[4].length()<=2)
						continue;
					// Field 5 is the first geohash argument and field 4 the second. A non-numeric
					// value throws NumberFormatException, which is not caught and ends the run.
					int location = gtest.getGeoHashNumber(Double.parseDouble(linetokens[5].replaceAll("\"", "")), 
											 			  Double.parseDouble(linetokens[4].replaceAll("\"", "")));
					
					if(wordFeatures == true) {
						datasetcreate.writeWordFeatures(entitieslist.toString(), 
													    eventtermslist.toString(), 
													    timestamp,
													    location, 
													    tweet);
						continue;
					}
					
					String lineToWrite = entitieslist.toString()+","+
										 eventtermslist.toString()+","+
										 timestamp+","+
										 location+","+
										 Double.parseDouble(linetokens[5].replaceAll("\"", ""))+","+ 
										 Double.parseDouble(linetokens[4].replaceAll("\"", ""))+","+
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
	 * args[0] is the model path; running with no argument throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws ClassNotFoundException, IOException {
		
		CombinedAnnotation crad = new CombinedAnnotation();
		crad.createAnnotationFromCRF(args[0]);
		
	}

}
