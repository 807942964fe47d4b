/*
 * Checks end to end that the annotation programs turn a post stream, fields split by "<>", into
 * lines of data/final-training-data.txt. Each test first calls layOut to prepare data/ and a fresh
 * stream file, then runs a program and compares output() with the expected lines. The model tests
 * train a small CRF on TRAINING through trainModel and pass its file path as the only argument.
 * Expected lines list entities and events each ended by ";", then weekday, time of day, geohash
 * number and time.
 */
package org.melsavik.tagging;

import static org.junit.Assert.assertEquals;

import com.aliasi.corpus.Corpus;
import com.aliasi.corpus.ObjectHandler;
import com.aliasi.crf.ChainCrf;
import com.aliasi.crf.ChainCrfFeatureExtractor;
import com.aliasi.crf.ChainCrfFeatures;
import com.aliasi.io.Reporters;
import com.aliasi.stats.AnnealingSchedule;
import com.aliasi.stats.RegressionPrior;
import com.aliasi.tag.Tagging;
import com.aliasi.util.AbstractExternalizable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Runs the programs in surefire's working directory (target/test-run), where each test lays out
 * data/ with the shipped word lists and its own stream.
 */
public class FeatureLinesTest {

	// 57.64911, 10.40744 lies in geohash cell "u4pru", number 27416314
	static final String[] STREAM = {
		"1<>alice<>\"Concert in New York tonight\"<>\"2012-11-05 14:30:00\"<>\"10.40744\"<>\"57.64911\"<>x",
		"2<>bob<>\"Obama at the Election rally\"<>\"2012-11-06 23:10:00\"<>\"10.40744\"<>\"57.64911\"<>x",
		"3<>carol<>\"Just had lunch\"<>\"2012-11-06 12:00:00\"<>\"10.40744\"<>\"57.64911\"<>x",
		"4<>dave<>\"Concert in New York tonight\"<>\"2012-11-05 14:30:00\"<>\"10.40744\"",
		"5<>erin<>\"Concert in New York tonight\"<>\"2012-11-05 14:30:00\"<>\"\"<>\"\"<>x",
	};

	/**
	 * Hand-tagged posts as word/TAG, giving the CRF examples of B-, I- and O tags for both events
	 * and entities.
	 */
	static final String[] TRAINING = {
		"Concert/B-EVENT in/O New/B-ENTITY York/I-ENTITY tonight/O",
		"Obama/B-ENTITY at/O the/O Election/B-EVENT rally/O",
		"Just/O had/O lunch/O",
	};

	@Test
	public void createAnnotatedDataTagsStreamWithModel() throws Exception {
		layOut("data/twitterstream_nov.csv", STREAM);
		CreateAnnotatedData.main(new String[] {trainModel().getPath()});
		// Only posts 1 and 2 yield lines: post 3 has no tagged phrase, and posts 4 and 5 lack
		// coordinates or have empty ones. The text field drops "in" and keeps a trailing space,
		// and the stream's longitude-then-latitude order comes out as latitude then longitude.
		assertEquals(Arrays.asList(
				"New York;<>Concert;<>monday<>afternoon<>27416314<>concert new york tonight <>2012-11-05 14:30:00<>57.64911<>10.40744",
				"Obama;<>Election;<>tuesday<>night<>27416314<>obama election rally <>2012-11-06 23:10:00<>57.64911<>10.40744"),
				output());
	}

	@Test
	public void combinedAnnotationTagsStreamWithModel() throws Exception {
		layOut("data/twitterstream_100000.csv", STREAM);
		CombinedAnnotation.main(new String[] {trainModel().getPath()});
		// Same stream as above, but these lines carry no text or coordinates.
		assertEquals(Arrays.asList(
				"New York;<>Concert;<>monday<>afternoon<>27416314<>2012-11-05 14:30:00",
				"Obama;<>Election;<>tuesday<>night<>27416314<>2012-11-06 23:10:00"),
				output());
	}

	@Test
	public void dictionaryRunTagsStreamFromWordLists() throws Exception {
		// "new york city" outgrows "new york", and the lists match any case
		layOut("data/twitterstream_nov.csv",
				"1<>alice<>\"Football game in New York City tonight\"<>\"2012-11-10 09:00:00\"<>\"10.40744\"<>\"57.64911\"<>x",
				STREAM[2], STREAM[4]);
		// "--dictionary" takes the place of a model path, so tags come from the word lists copied
		// by layOut.
		CreateAnnotatedData.main(new String[] {"--dictionary"});
		assertEquals(Arrays.asList(
				"New York City;<>Football game;<>saturday<>morning<>27416314<>football game new york city tonight <>2012-11-10 09:00:00<>57.64911<>10.40744"),
				output());
	}

	@Test
	public void dayAndTimeOfDayAtTheirEdgesAndNoLineWithoutEvents() throws Exception {
		layOut("data/twitterstream_nov.csv");
		// Each time sits on one side of a boundary: 03:59 is night and 04:00 morning, 11:59
		// morning and 12:00 afternoon, 21:59 afternoon and 22:00 night.
		String[] times = {"2012-11-04 03:59:00", "2012-11-05 04:00:00", "2012-11-06 11:59:00",
				"2012-11-07 12:00:00", "2012-11-08 21:59:00", "2012-11-10 22:00:00"};
		String[] expected = {"sunday<>night", "monday<>morning", "tuesday<>morning",
				"wednesday<>afternoon", "thursday<>afternoon", "saturday<>night"};
		List<String> lines = new ArrayList<String>();
		for(int i=0; i<times.length; i++) {
			// Each call appends one line to the output file, so the expected list grows with the
			// loop.
			new CombinedAnnotation().writeWordFeatures("", "e;", "\"" + times[i] + "\"", 7, "post");
			lines.add("<>e;<>" + expected[i] + "<>7<>" + times[i]);
		}
		// An empty event field is expected to add no line, which is why the assertion holds only
		// the six lines above.
		new CreateAnnotatedData().writeWordFeatures("Obama;", "", "\"2012-11-05 14:30:00\"", 7, "Obama rally", 1.0, 2.0);
		assertEquals(lines, output());
	}

	static void layOut(String stream, String... rows) throws IOException {
		new File("data").mkdirs();
		// The lists come from the project's data/ folder through the basedir property;
		// REPLACE_EXISTING lets tests reuse the shared folder.
		for(String list : new String[] {"en.txt", "events.txt", "entities.txt"})
			Files.copy(Paths.get(System.getProperty("basedir"), "data", list), Paths.get("data", list),
					StandardCopyOption.REPLACE_EXISTING);
		// Removing old output keeps one test's lines out of the next test's assertion.
		Files.deleteIfExists(Paths.get("data/final-training-data.txt"));
		Files.write(Paths.get(stream), Arrays.asList(rows));
	}

	static List<String> output() throws IOException {
		File file = new File("data/final-training-data.txt");
		// A missing file counts as no lines, so tests expecting nothing compare against an empty
		// list.
		return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
	}

	/** Trains a ChainCrf on TRAINING, words tagged as word/TAG, and writes it to a temporary file. */
	static File trainModel() throws IOException {
		Corpus<ObjectHandler<Tagging<String>>> corpus = new Corpus<ObjectHandler<Tagging<String>>>() {
			@Override
			public void visitTrain(ObjectHandler<Tagging<String>> handler) {
				for(String post : TRAINING) {
					List<String> tokens = new ArrayList<String>();
					List<String> tags = new ArrayList<String>();
					for(String word : post.split(" ")) {
						// A word without "/" would make the [1] index below throw.
						tokens.add(word.split("/")[0]);
						tags.add(word.split("/")[1]);
					}
					handler.handle(new Tagging<String>(tokens, tags));
				}
			}
		};
		// Trained with a noninformative prior and a constant 0.1 learning rate, reporting nothing.
		ChainCrf<String> crf = ChainCrf.estimate(corpus, new WordFeatures(), true, 1, false, false,
				RegressionPrior.noninformative(), 1, AnnealingSchedule.constant(0.1), 0.000001, 50, 500,
				Reporters.silent());
		File model = File.createTempFile("crf", ".model");
		model.deleteOnExit();
		// The feature extractor is serialized with the CRF, which is why WordFeatures is
		// Serializable.
		AbstractExternalizable.serializeTo(crf, model);
		return model;
	}

	/** Each word's own lowercase form, and the tag before it. */
	static class WordFeatures implements ChainCrfFeatureExtractor<String>, Serializable {
		public ChainCrfFeatures<String> extract(List<String> tokens, List<String> tags) {
			return new ChainCrfFeatures<String>(tokens, tags) {
				public Map<String, ? extends Number> nodeFeatures(int n) {
					// Lowercasing makes "Concert" and "concert" the same feature.
					return Collections.singletonMap("W_" + token(n).toLowerCase(), 1.0);
				}
				public Map<String, ? extends Number> edgeFeatures(int n, int k) {
					// Index k is the previous position, so each transition is scored by the tag it
					// leaves.
					return Collections.singletonMap("P_" + tag(k), 1.0);
				}
			};
		}
	}

}
