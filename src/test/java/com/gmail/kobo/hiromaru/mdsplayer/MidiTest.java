/*
 * Checks the Midi parser on the test files. Opening a file fills tracks, each with a linked list
 * of events carrying status, data bytes, clock and msec, along with tempo and time-signature lists
 * and a table of measures. Tests open files through a helper that fixes Shift-JIS and fails on a
 * false open, then walk the events or query the searches.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The parser's rules. c.mid (format 0, 480 clocks a beat): 150 BPM and 3/4 at clock 0, with a kick
 * and, by running status, a closed hi-hat; a snare by running status after a delta of two bytes at
 * 480; 75 BPM and 4/4 at 2880; the end at 6720.
 */
@RunWith(RobolectricTestRunner.class)
public class MidiTest {

	static Midi open(String path) throws Exception {
		// Opens with the application context and Shift-JIS, and fails the test with the path as
		// message when open returns false.
		Midi midi = new Midi(RuntimeEnvironment.getApplication());
		midi.characterEncoding = "Shift-JIS";
		assertTrue(path, midi.open(new FileInputStream("src/test/resources/" + path)));
		return midi;
	}

	@Test
	public void readDeltaReadsVariableLengthQuantities() {
		// No context is needed to read deltas, because the stream is set on the field directly.
		// The last assert expects -1 from a read once the seven bytes are used up.
		Midi midi = new Midi(null);
		midi.file = new DataInputStream(new ByteArrayInputStream(new byte[] {0x40, (byte) 0x81, 0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x7f}));
		assertEquals(0x40, midi.readDelta());
		assertEquals(128, midi.readDelta());
		assertEquals(0x0fffffff, midi.readDelta());
		assertEquals(-1, midi.readDelta());
	}

	@Test
	public void runningStatusReusesTheLastStatus() throws Exception {
		Midi.Event ev = open("songs/sub/c.mid").tracks[0].events;
		// Walks to the first note-on of MIDI channel 10; the two events after it carry that status
		// by running status.
		while (ev.state != 0x99) {
			ev = ev.next;
		}
		assertEquals(0x24, ev.data1);
		assertEquals(100, ev.data2);
		ev = ev.next;
		assertEquals(0x99, ev.state);
		assertEquals(0x2a, ev.data1);
		assertEquals(40, ev.data2);
		ev = ev.next;
		assertEquals(480, ev.clock);
		assertEquals(0x26, ev.data1);
		// At 150 BPM a beat of 480 clocks lasts 400 ms, so the snare at clock 480 comes at 400 ms.
		assertEquals(400.0, ev.msec, 0.001);
	}

	@Test
	public void fixedSizeMetaEventWithAnotherSizeFailsTheFile() throws Exception {
		Midi midi = new Midi(RuntimeEnvironment.getApplication());
		assertFalse(midi.open(new FileInputStream("src/test/resources/bad/meta.mid")));
	}

	@Test
	public void tempoAndTimeSignatureListsAndTheMeasureTable() throws Exception {
		Midi midi = open("songs/sub/c.mid");
		// The tempo changes at 2880: clock 2879 still gets 400000 µs a beat, while 2880 gets
		// 800000. A 4/4 measure is 4 × 480 = 1920 clocks.
		assertEquals(400000, midi.searchTempo(2879));
		assertEquals(800000, midi.searchTempo(2880));
		assertEquals(3, midi.searchTimeSignature(2879).beat_mm);
		assertEquals(1920, midi.searchTimeSignature(2880).mesureLength);

		// A 3/4 measure is 1440 clocks, or 3 × 400 = 1200 ms. From 2880 on, 4/4 at 75 BPM gives
		// 1920 clocks and 4 × 800 = 3200 ms, so the last measure starts at 2400 + 3200 = 5600 ms.
		int[] clocks = {0, 1440, 2880, 4800};
		double[] msecs = {0, 1200, 2400, 5600};
		assertEquals(4, midi.getMeasureCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(clocks[i], midi.getMeasure(i).clock);
			assertEquals(msecs[i], midi.getMeasure(i).msec, 0.001);
		}
		// An index past the end gives the last measure, and searchMeasure of the end clock 6720
		// gives the count, 4.
		assertEquals(4800, midi.getMeasure(9).clock);
		assertEquals(2, midi.searchMeasure(4799));
		assertEquals(4, midi.searchMeasure(6720));
	}

	@Test
	public void eighthNoteMeterLongSysExAndTheDefaultTempo() throws Exception {
		// d.mid: 6/8, no tempo event, a SysEx of 130 bytes, a kick at 0, a snare at 1800, the end at 2880
		Midi midi = open("meter/d.mid");
		// 6/8 gives 6 × 240 = 1440 clocks a measure, and with no tempo event, 120 BPM gives 3
		// beats × 500 = 1500 ms.
		assertEquals(2, midi.getMeasureCount());
		assertEquals(1440, midi.getMeasure(1).clock);
		assertEquals(1500.0, midi.getMeasure(1).msec, 0.001);
		// The float 1460 is past 1440 clocks but before 1500 ms and gives measure 0, so this form
		// of searchMeasure takes milliseconds.
		assertEquals(0, midi.searchMeasure(1460f));
		Midi.Event ev = midi.tracks[0].events;
		while (ev.state != 0x99) {
			ev = ev.next;
		}
		// The snare after the long SysEx reads correctly: 1800 clocks are 3.75 beats, or 1875 ms.
		assertEquals(0x26, ev.next.data1);
		assertEquals(1800, ev.next.clock);
		assertEquals(1875.0, ev.next.msec, 0.001);
	}

	@Test
	public void gridClockRoundsToTheNearestQuarterOrSixthOfABeat() throws Exception {
		Midi midi = open("songs/sub/c.mid");
		// The grid steps are 120 clocks, a quarter beat, and 80, a sixth. 130 is 10 from 120 but
		// 30 from 160; 165 is 5 from 160; 100 is 20 from both 120 and 80.
		assertEquals(120, midi.getGridClock(130));
		assertEquals(160, midi.getGridClock(165));
		// a tie goes to the sixths
		assertEquals(80, midi.getGridClock(100));
	}

	@Test
	public void searchTrackFindsTheDrumChannel() throws Exception {
		Midi midi = open("songs/a.mid");
		// Channel 9 counts from zero and is the drum channel; a.mid holds it in track 1 and has
		// nothing on channel 5.
		assertEquals(1, midi.searchTrack(9).index);
		assertNull(midi.searchTrack(5));
	}

	@Test
	public void measuresAfterAnEndedTrackHoldNoEvent() throws Exception {
		Midi midi = open("songs/a.mid");
		// event[t] holds track t's entry for a measure. Track 1, the drums, has one in measure
		// index 9 and none in 10, where track 2 still has one.
		assertEquals(11, midi.getMeasureCount());
		assertTrue(null != midi.getMeasure(9).event[1]);
		assertNull(midi.getMeasure(10).event[1]);
		assertTrue(null != midi.getMeasure(10).event[2]);
	}
}
