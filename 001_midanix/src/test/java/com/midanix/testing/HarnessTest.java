/*
 * Checks ImageTest's brightness measures on solid-colour images, and that JSONTest.main prints a
 * schedule body to standard output. The output is captured by swapping System.out, which is
 * restored in finally.
 */
package com.midanix.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The developer harnesses that the frame analysis and the options dialog rest on. */
class HarnessTest {

	private static BufferedImage filled(Color color, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, color.getRGB());
		return image;
	}

	@Test
	void imageTestMeasuresBrightness() {
		assertTrue(new ImageTest(filled(Color.BLACK, 40, 30), false).isNearBlack());
		ImageTest gray = new ImageTest(filled(new Color(90, 120, 150), 40, 30), false);
		// The average of 90, 120 and 150 is 120.
		assertEquals(120, gray.getAVGRGB());
		assertFalse(gray.isNearBlack());
		// Each channel is 30 away from the average of 120, so the check passes with 10 and fails
		// with 60.
		assertTrue(gray.isRGBVariant(10));
		assertFalse(gray.isRGBVariant(60));
		assertTrue(new ImageTest(filled(Color.WHITE, 200, 100), true).getAVGRGB() > 250);
	}

	@Test
	void jsonTestPrintsScheduleBody() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			JSONTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// All of the printed text must parse as one JSON object.
		JSONObject schedule = new JSONObject(printed.toString()).getJSONObject("schedule");
		assertEquals("new", schedule.getString("rule"));
		assertEquals(-300, schedule.getJSONObject("offsets").getInt("start"));
	}
}
