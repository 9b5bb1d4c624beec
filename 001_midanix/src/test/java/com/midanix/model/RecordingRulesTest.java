/*
 * Checks Recording's display getters on values set directly, its commercial-skip labels, file
 * titles built from the three file-name templates stored as settings, and processCommand's reading
 * of ffmpeg output from a shell command. Recordings used for titles are read from the den device
 * that TestDevices.start brings up. The templates are reset to empty in finally so other tests get
 * the default names.
 */
package com.midanix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.midanix.Functions;
import com.midanix.MainApp;
import com.midanix.TestDevices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the recordings window rests on: display values, file titles and the ffmpeg output parse. */
class RecordingRulesTest {

	@BeforeAll
	static void start() throws Exception {
		TestDevices.start();
	}

	private static Recording sized(long size, int duration, int position) {
		Recording recording = new Recording();
		recording.setSize(size);
		recording.setDuration(duration);
		recording.setPosition(position);
		return recording;
	}

	@Test
	void sizeRateLengthAndTimeLeft() {
		// Sizes scale by 1000: 2,500,000,000 bytes is 2.5 GB, 1,500,000 is 1.5 MB, but exactly
		// 1,000,000 stays at 1000.0 KB, and under 1000 bytes gives an empty text.
		assertEquals("2.5 GB", sized(2_500_000_000L, 0, 0).getSizeS());
		assertEquals("1.5 MB", sized(1_500_000, 0, 0).getSizeS());
		assertEquals("1000.0 KB", sized(1_000_000, 0, 0).getSizeS());
		assertEquals("", sized(999, 0, 0).getSizeS());

		// 2,700,000,000 bytes is 21,600,000,000 bits; over 3600 s that is 6,000,000 bits/s, shown
		// as 6.00; a zero duration gives an empty text.
		assertEquals("6.00", sized(2_700_000_000L, 3600, 0).getMbps());
		assertEquals("", sized(2_700_000_000L, 0, 0).getMbps());

		assertEquals("01:30", sized(0, 5400, 0).getDuration());
		// A nonzero position is shown before the length.
		assertEquals("00:30/01:30", sized(0, 5400, 1800).getDuration());

		// Time left is duration minus position: 5400 - 600 = 4800 s is 1 hrs 20 mins; with 1800 -
		// 1770 = 30 s left the text is empty.
		assertEquals("1 hrs 20 mins", sized(0, 5400, 600).getPositionS());
		assertEquals("20 mins", sized(0, 1800, 600).getPositionS());
		assertEquals("2 hrs", sized(0, 7200, 0).getPositionS());
		assertEquals("", sized(0, 1800, 1770).getPositionS());
	}

	@Test
	void comSkipLabels() {
		// Each case is state, error, expected label; error with filtered reads Ineligible, error
		// with unsuitable reads Error:Unsuitable, and still recording, an unknown state or nulls
		// give empty.
		String[][] cases = { { "none", "", "None" }, { "ready", "", "Ready" }, { "empty", "", "Empty" },
				{ "processing", "", "Processing" }, { "error", "filtered", "Ineligible" },
				{ "error", "unsuitable", "Error:Unsuitable" },
				{ "error", "still recording", "" }, { "unknown", "", "" }, { null, null, "" } };
		for (String[] c : cases) {
			Recording recording = new Recording();
			recording.setComskipState(c[0]);
			recording.setComskipError(c[1]);
			assertEquals(c[2], recording.getComSkip(), c[0] + "/" + c[1]);
		}
	}

	@Test
	void fileTitlesFollowTheThreeTemplates() {
		TabloServer den = MainApp.serverMap.get("SID_0001");
		List<Recording> recordings = new ArrayList<>();
		for (String path : List.of("/recordings/series/episodes/600", "/recordings/sports/events/620", "/recordings/movies/airings/610"))
			recordings.add(new Recording(den, Functions.getJsonFromGet(den.getRootURL() + path)));
		List<String> names = new ArrayList<>();
		try {
			for (String template : new String[] { "", "%7? %1: %2|%3" }) {
				// The first round stores empty templates, giving the defaults; the second round
				// stores one template per kind, and sport takes the loop's string itself.
				Functions.updateSetting("SeriesFileFormat", template.isEmpty() ? "" : "%1 S%5E%6 <%4> %7 %2x%3");
				Functions.updateSetting("SportFileFormat", template);
				Functions.updateSetting("MovieFileFormat", template.isEmpty() ? "" : "%1 [%2] %7");
				for (Recording recording : recordings)
					names.add(recording.getFileTitle());
			}
		} finally {
			for (String setting : List.of("SeriesFileFormat", "SportFileFormat", "MovieFileFormat"))
				Functions.updateSetting(setting, "");
		}
		// A '$' in a title is kept, and a manual recording gets the extension too.
		Recording cash = new Recording(den, Functions.getJsonFromGet(den.getRootURL() + "/recordings/series/episodes/600"));
		cash.setShowTitle("Cash $1");
		// A programs path with only a show title and a datetime is taken as a manual recording.
		Recording manual = new Recording(den, new JSONObject().put("path", "/recordings/programs/1")
				.put("airing_details", new JSONObject().put("datetime", "2026-12-20T01:00Z").put("show_title", "Evening News")));
		assertEquals(List.of("Cash $1 - S02E01 - Anchors.mp4", "Evening News.mp4"), List.of(cash.getFileTitle(), manual.getFileTitle()));
		String harbor = recordings.get(0).getDatetimeYMD();
		String game = recordings.get(1).getDatetimeYMD();
		String movie = recordings.get(2).getDatetimeYMD();
		// The series template "%1 S%5E%6 <%4> %7 %2x%3" loses its angle brackets and pads %2 and
		// %3 to 02x01. The sport template "%7? %1: %2|%3" loses '?', ':' and '|'.
		assertEquals(List.of("Harbor Lights - S02E01 - Anchors.mp4", "College Football - Bears at Lions.mp4", "The Long Road (1999).mp4",
				"Harbor Lights S2E1 Anchors " + harbor + " 02x01.mp4", game + " College Football Bears at Lions 2026.mp4",
				"The Long Road [1999] " + movie + ".mp4"), names);
	}

	/** Runs processCommand on lines as ffmpeg prints them and reads what it took from them. */
	@Test
	void ffmpegOutputGivesProgressLengthRateAndFrames() throws Exception {
		Recording recording = new Recording();
		recording.setProgram("/usr/bin/ffmpeg");
		// The shell prints a Duration line, a video stream line and a progress line, then sleeps
		// one second before exiting.
		recording.setProcessBuilder(new ProcessBuilder("sh", "-c", "printf '%s\\n' '  Duration: 00:02:00.00, start: 0.000000, bitrate: 52 kb/s'"
				+ " '    Stream #0:0[0x1](und): Video: h264 (High), yuv420p, 320x240, 47 kb/s, 29.97 fps, 29.97 tbr'"
				+ " 'frame=  160 fps=0.0 q=-1.0 size=  48kB time=00:00:59.60 bitrate=  24.6kbits/s'; sleep 1"));
		// An empty call starts the JavaFX toolkit before processCommand runs; the message is read
		// on that thread afterwards.
		TestDevices.onFx(() -> null);
		assertFalse(recording.processCommand("Exporting", true));
		// time=00:00:59.60 of a 00:02:00.00 length is 59.6 of 120 s, shown as 50%; the stream line
		// gives 29.97 fps and frame= gives 160.
		assertEquals("Exporting: 50%", TestDevices.onFx(recording::getMessage));
		assertEquals("00:02:00.00", recording.totalLength);
		assertEquals(29.97, recording.frameRate);
		assertEquals(160, recording.totalFrames);

		recording = new Recording();
		recording.setProgram("ffmpeg");
		recording.setProcessBuilder(new ProcessBuilder("sh", "-c", "exit 1"));
		// A command that exits with status 1 makes processCommand return true, where the ffmpeg
		// run above returned false.
		assertEquals(true, recording.processCommand("Exporting", true));
	}
}
