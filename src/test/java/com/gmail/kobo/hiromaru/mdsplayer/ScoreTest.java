package com.gmail.kobo.hiromaru.mdsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The score's rules, on c.mid (see MidiTest): 4 measures, a kick at velocity 100 and a closed
 * hi-hat at velocity 40 at clock 0, a snare at 480 (400 ms), a crash at 2880 (2400 ms), a ride at
 * 4800 (5600 ms).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreTest {

	static Score score() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Midi midi = MidiTest.open("songs/sub/c.mid");
		Score score = new Score(context);
		score.initialize(context.getResources(), midi.time, midi.tracks[0], midi);
		score.layout(0, 0, 320, 400);
		return score;
	}

	@Test
	public void seekMsecInterpolatesBetweenEventsLessTheDelay() throws Exception {
		Score score = score();
		score.delay = 120;
		// 200 ms lies half way from clock 0 to the snare at 480: 240, less the delay
		score.seekMsec(200);
		assertEquals(120, score.currClock);
		assertEquals(0, score.currMeasure);
		// from the crash at 2400 ms to the ride at 5600 ms: 2940, less the delay, on the grid
		score.seekMsec(2500);
		assertEquals(2800, score.currClock);
		assertEquals(1, score.currMeasure);
	}

	@Test
	public void measureNumberAndUpdateRectFollowThePage() throws Exception {
		Score score = score();
		score.horizontalSize = 2;
		score.verticalSize = 4;
		assertEquals(3, score.getMesureNumber(240, 150));
		assertEquals(-1, score.getMesureNumber(-1, 150));
		assertEquals(new Rect(0, 0, 320, 100), score.getUpdateRect());

		// in the third row, the rows above already show the next page
		score.currMeasure = 5;
		assertEquals(8, score.getMesureNumber(10, 10));
		assertEquals(5, score.getMesureNumber(240, 250));
		assertEquals(new Rect(0, 100, 320, 300), score.getUpdateRect());
	}

	@Test
	public void velocityRangeHidesNotesOutsideIt() throws Exception {
		Score score = score();
		score.velocityMin = 20;
		score.velocityMax = 127;
		assertTrue(hiHatPixels(score) > 0);
		score.velocityMin = 41;
		assertEquals(0, hiHatPixels(score));
		score.velocityMin = 0;
		score.velocityMax = 39;
		assertEquals(0, hiHatPixels(score));
	}

	/** Counts the blue pixels of the closed hi-hat placeholder. */
	static int hiHatPixels(Score score) {
		Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		score.draw(new Canvas(bitmap));
		int count = 0;
		for (int y = 0; y < 400; y++) {
			for (int x = 0; x < 320; x++) {
				int c = bitmap.getPixel(x, y);
				if (Color.blue(c) > 120 && Color.red(c) < 60 && Color.green(c) < 60) {
					count++;
				}
			}
		}
		return count;
	}
}
