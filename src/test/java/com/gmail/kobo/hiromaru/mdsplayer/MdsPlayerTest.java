/*
 * Drives the MdsPlayer activity end to end under Robolectric, using the MIDI files under
 * src/test/resources. Each test first calls start, which writes the folder setting, gives the
 * shadow MediaPlayer the durations of the playable files, builds the activity and runs the main
 * looper until the open dialog shows. The helpers then act as a user would: pick taps a dialog
 * entry; touch, longPress and dragSeekBarTo send touch events; and idle moves the looper clock on
 * so playback and timers advance. Assertions read the views, the Score's fields and the shared
 * preferences that start and the app both use.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job, through the app as it joins itself. songs/ holds a.mid (format 1, 120 BPM, 4/4,
 * 21 s; its drum track ends in measure 10 while the bass rings into measure 11), notes.txt and
 * sub/c.mid (format 0, 150 BPM, 3/4, 8.8 s, a Shift-JIS title); bad/ holds broken files; meter/
 * holds d.mid (see MidiTest) and e.mid.
 * MdsPlayer is never destroyed: its onDestroy ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MdsPlayerTest {
	/**
	 * Resolved against the working directory, which must hold src/test/resources. Because these
	 * paths are absolute, the folder setting, the dialog's file paths and the paths given to
	 * addMediaInfo all come out as the same full paths.
	 */
	static final File SONGS = new File("src/test/resources/songs").getAbsoluteFile();
	static final File BAD = new File("src/test/resources/bad").getAbsoluteFile();
	static final File METER = new File("src/test/resources/meter").getAbsoluteFile();

	/**
	 * Set by each call to start. A second start in the same test builds a new activity and these
	 * fields then point at it, while the first activity is left running.
	 */
	ActivityController<MdsPlayer> controller;
	MdsPlayer app;
	Score score;
	SeekBar seek;

	/**
	 * The application's default preferences, the store the app reads its folder and size settings
	 * from.
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The folder must be written before the activity is built, because the open dialog lists it
	 * during startup. Durations are registered for every playable file up front, since the shadow
	 * MediaPlayer only plays a file whose length it knows. idle(0) then runs what startup posted
	 * to the main looper.
	 */
	void start(File folder) throws Exception {
		prefs().edit().putString("init_dir_key", folder.getPath()).commit();
		MdsPlayerStart.addMediaInfo(new File(SONGS, "a.mid"));
		MdsPlayerStart.addMediaInfo(new File(SONGS, "sub/c.mid"));
		MdsPlayerStart.addMediaInfo(new File(METER, "e.mid"));
		controller = Robolectric.buildActivity(MdsPlayer.class).setup();
		app = controller.get();
		score = app.findViewById(R.id.score_view);
		seek = app.findViewById(R.id.seek);
		idle(0);
	}

	/** Taps the entry of that name in the open dialog and returns the dialog's entries. */
	String pick(String name) {
		// The latest dialog is read as an AlertDialog, so an item list must be showing. The
		// adapter items are the shown strings, with folders ending in "/".
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter list = dialog.getListView().getAdapter();
		StringBuilder names = new StringBuilder();
		int index = -1;
		for (int i = 0; i < list.getCount(); i++) {
			names.append(list.getItem(i)).append(' ');
			if (name.equals(list.getItem(i))) {
				index = i;
			}
		}
		shadowOf(dialog).clickOnItem(index);
		idle(0);
		// Entries come back in the dialog's sorted order with one space between them, e.g. "a.mid
		// notes.txt sub/".
		return names.toString().trim();
	}

	void idle(long msec) {
		// idleFor advances the main looper's clock by msec and runs every task that falls due, so
		// idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(msec));
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	String string(int id) {
		return app.getString(id);
	}

	int background() {
		// Returns the resource the play button's background was created from; tests compare it
		// with R.drawable.play and R.drawable.pause to tell the button's state.
		return shadowOf(app.findViewById(R.id.play).getBackground()).getCreatedFromResId();
	}

	/** Sends touches to the window; xy holds x, y pairs, one event each, 20 ms apart. */
	void touch(float... xy) {
		// All events share t as their down time. Because i steps by 2, event times run t, t+20,
		// t+40 for pairs 0, 1, 2.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The first pair is the down, the last pair is the up, and any pairs between are
			// moves. Two equal pairs make a tap, as with (100, 300, 100, 300); a single pair would
			// send only a down.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			app.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
		idle(0);
	}

	/** Long-presses the point (x, y) of the score, in parts of its width and height. */
	void longPress(float x, float y) {
		int[] at = new int[2];
		// getLocationInWindow turns the score's fractions into window coordinates, which is what
		// dispatchTouchEvent on the activity expects; for example, x 0.75 is three quarters of the
		// way across the score.
		score.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		float wx = at[0] + score.getWidth() * x, wy = at[1] + score.getHeight() * y;
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wx, wy, 0));
		// A second of looper time passes between the down and the up, so the press is held long
		// rather than seen as a tap; the up carries the matching event time.
		idle(1000);
		app.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, wx, wy, 0));
	}

	void clickInDialog(int id) {
		// The latest dialog here is the one the long press opened; the click runs its handler and
		// idle(0) lets the result settle.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle(0);
	}

	/** Draws the window as the screen would. */
	void draw() {
		View root = app.getWindow().getDecorView();
		// Draws into a throwaway bitmap the size of the window. Nothing is checked; the drawing
		// code just has to run on the state set up before.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void startShowsTheOpenDialogOnTheFolderSetting() throws Exception {
		start(SONGS);
		assertEquals(string(R.string.file_list_title), shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// The folder is listed sorted, with a trailing slash on the folder entry.
		assertEquals("a.mid notes.txt sub/", pick("notes.txt"));

		// A folder that can't be listed gives FileListDialog a null file list, and the app answers
		// with the err_msg_3 toast.
		start(new File(SONGS, "missing"));
		assertEquals(string(R.string.err_msg_3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openFormat1AndFormat0Files() throws Exception {
		start(SONGS);
		pick("a.mid");
		// The position shows one-based as measure 1, beat 1. The seek maximum is the length in
		// milliseconds, 21000 for 21 s. The drum track is track 1, and maxMeasure is 10 for the 11
		// measures MidiTest counts, just as c.mid's 4 measures give 3 and e.mid's two give 1.
		assertEquals("Song A", text(R.id.txt_title_value));
		assertEquals("120", text(R.id.tempo_value));
		assertEquals("0001:01:000", text(R.id.measure_value));
		assertEquals(21000, seek.getMax());
		assertEquals(1, score.track.index);
		assertEquals(10, score.maxMeasure);

		// The open button shows the dialog again. Picking "sub/" lists that folder in a new
		// dialog, whose only entry is c.mid.
		app.findViewById(R.id.open).performClick();
		pick("sub/");
		assertEquals("c.mid", pick("c.mid"));
		// c.mid's Shift-JIS title reads correctly with the encoding setting left as it is. Its
		// single track is index 0, and 8.8 s gives a seek maximum of 8800.
		assertEquals("ドラム", text(R.id.txt_title_value));
		assertEquals("150", text(R.id.tempo_value));
		assertEquals(8800, seek.getMax());
		assertEquals(0, score.track.index);
		assertEquals(3, score.maxMeasure);

		// e.mid has no tempo and no time signature: 120 BPM in 4/4, two measures
		prefs().edit().putString("init_dir_key", METER.getPath()).commit();
		// The open button reads the folder setting at each click, so changing the setting on the
		// running app takes effect here.
		app.findViewById(R.id.open).performClick();
		pick("e.mid");
		// e.mid falls back to 120 BPM in 4/4; its two measures give a maxMeasure of 1.
		assertEquals("120", text(R.id.tempo_value));
		assertEquals("0001:01:000", text(R.id.measure_value));
		assertEquals(1, score.maxMeasure);
	}

	@Test
	public void openErrorsAreToasts() throws Exception {
		start(SONGS);
		// A text file fails the open with err_msg_0, and each broken file in bad/ maps to its own
		// message.
		pick("notes.txt");
		assertEquals(string(R.string.err_msg_0), ShadowToast.getTextOfLatestToast());
		prefs().edit().putString("init_dir_key", BAD.getPath()).commit();
		String[][] cases = {{"fmt2.mid", string(R.string.err_msg_1)}, {"event.mid", string(R.string.err_msg_2)},
				{"nodrum.mid", string(R.string.err_msg_4)}};
		for (String[] c : cases) {
			app.findViewById(R.id.open).performClick();
			pick(c[0]);
			// The file name is the assert's message, so a failure names its case; each failed open
			// leaves the score closed.
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
			assertFalse(score.isOpen());
		}
	}

	@Test
	public void playAndPauseFollowAndStopAtTheEnd() throws Exception {
		start(SONGS);
		pick("a.mid");
		app.findViewById(R.id.play).performClick();
		assertEquals(R.drawable.pause, background());
		idle(1000);
		// The bounds allow for playback starting a little after the click. At 120 BPM a beat lasts
		// 500 ms, so 800 to 1000 ms falls in beat 2 of measure 1.
		int progress = seek.getProgress();
		assertTrue(progress > 800 && progress <= 1000);
		assertTrue(text(R.id.measure_value).startsWith("0001:02:"));

		// The play menu item pauses just as the button does, so the position holds through another
		// second.
		shadowOf(app).clickMenuItem(R.id.play);
		assertEquals(R.drawable.play, background());
		idle(1000);
		assertEquals(progress, seek.getProgress());

		shadowOf(app).clickMenuItem(R.id.play);
		// Resumed and run for 25 s, past the 21 s end, the player stops by itself, the button
		// shows play again, and the score rests on measure index 9.
		idle(25000);
		assertEquals(R.drawable.play, background());
		assertEquals(9, score.currMeasure);
	}

	@Test
	public void draggingTheSeekBarMovesPlayerScoreAndPosition() throws Exception {
		start(SONGS);
		pick("a.mid");
		// At 120 BPM in 4/4 a measure lasts 2000 ms, so 4000 ms is the start of measure index 2,
		// shown one-based as "0003:01:000".
		dragSeekBarTo(4000);
		assertEquals(2, score.currMeasure);
		assertEquals("0003:01:000", text(R.id.measure_value));
		app.findViewById(R.id.play).performClick();
		idle(100);
		assertTrue(seek.getProgress() > 4000);
	}

	void dragSeekBarTo(int msec) {
		// Maps msec onto the bar's track: the left padding plus the share msec/max of the width
		// inside the paddings. For example, 4000 of 21000 on a track 210 px wide lands 40 px past
		// the padding.
		float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * msec / (float) seek.getMax();
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point make the SeekBar jump there; y is the bar's middle.
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seek.getHeight() / 2, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, seek.getHeight() / 2, 0));
		idle(0);
	}

	@Test
	public void topReturnsToTheStart() throws Exception {
		start(SONGS);
		pick("a.mid");
		dragSeekBarTo(4000);
		// The top menu item brings both the seek bar and the shown position back to the start.
		shadowOf(app).clickMenuItem(R.id.top);
		idle(0);
		assertEquals(0, seek.getProgress());
		assertEquals("0001:01:000", text(R.id.measure_value));
	}

	@Test
	public void flingPagesForwardAndBack() throws Exception {
		start(SONGS);
		pick("a.mid");
		// A swipe from x 300 to x 20 pages forward by a whole page. With 2 measures across and 4
		// down a page shows 8, so the score moves to measure index 8 at 8 × 2000 = 16000 ms.
		touch(300, 200, 200, 200, 100, 200, 20, 200);
		assertEquals(8, score.currMeasure);
		assertEquals(16000, seek.getProgress());
		assertEquals("0009:01:000", text(R.id.measure_value));
		// the page holds measure 11, where the drum track has already ended
		draw();
		// Playing from that page must advance; the second click pauses, so the swipe back starts
		// from a still position.
		app.findViewById(R.id.play).performClick();
		idle(100);
		assertTrue(seek.getProgress() > 16000);
		app.findViewById(R.id.play).performClick();

		// The opposite swipe pages back to measure index 0.
		touch(20, 200, 100, 200, 200, 200, 300, 200);
		assertEquals(0, score.currMeasure);
		assertEquals("0001:01:000", text(R.id.measure_value));
	}

	@Test
	public void abRepeatThroughTheMeasureDialog() throws Exception {
		start(SONGS);
		pick("a.mid");
		// 2 measures across and 4 down: measure 2 is top right, measure 3 below the first
		longPress(0.75f, 0.1f);
		// The press at (0.75, 0.1) lands in measure index 1, which becomes A; the press at (0.25,
		// 0.35) lands in the second row's first cell, index 2, which becomes B.
		clickInDialog(R.id.menu_repeat_a);
		longPress(0.25f, 0.35f);
		clickInDialog(R.id.menu_repeat_b);
		// Marks are zero-based indexes and the labels are one-based, so 1 and 2 show as "2" and
		// "3". The secondary progress marks 4000 ms, where index 2 starts.
		assertEquals(1, score.markA);
		assertEquals(2, score.markB);
		assertEquals(4000, seek.getSecondaryProgress());
		assertEquals(View.VISIBLE, app.findViewById(R.id.txt_repeat_title).getVisibility());
		assertEquals("2", text(R.id.txt_repeat_a_value));
		assertEquals("3", text(R.id.txt_repeat_b_value));
		draw();

		app.findViewById(R.id.play).performClick();
		idle(7000);
		// With repeat on, seven seconds of play stay between index 1's start at 2000 ms and index
		// 2's end at 6000 ms, so playback went back to A after reaching the end of B.
		assertTrue(seek.getProgress() >= 2000 && seek.getProgress() < 6000);

		// The repeat menu item turns repeat off and hides the labels, and play then runs on past
		// 6000 ms.
		shadowOf(app).clickMenuItem(R.id.repeat);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.txt_repeat_title).getVisibility());
		idle(4000);
		assertTrue(seek.getProgress() > 6000);

		longPress(0.25f, 0.1f);
		// Clearing from the measure dialog resets both marks and the secondary progress.
		clickInDialog(R.id.menu_repeat_clear);
		assertEquals(0, score.markA + score.markB + seek.getSecondaryProgress());
	}

	@Test
	public void tapShowsZoomPanelThatHidesAndChangesSizes() throws Exception {
		start(SONGS);
		pick("a.mid");
		AutoInvisibleLinearLayout zoom = app.findViewById(R.id.score_zoom_layout);
		assertEquals(View.INVISIBLE, zoom.getVisibility());
		// A down and an up at one point make a tap, which shows the zoom panel.
		touch(100, 300, 100, 300);
		assertEquals(View.VISIBLE, zoom.getVisibility());

		// each ZoomControls holds zoom out, then zoom in
		ViewGroup across = app.findViewById(R.id.zoom_controls_H);
		ViewGroup down = app.findViewById(R.id.zoom_controls_V);
		// Zooming in across twice takes the size from 2 to 1 and holds it there, the floor
		// OptionMenuTest shows. Zooming out down takes 4 to 5, and both sizes are saved as
		// strings.
		across.getChildAt(1).performClick();
		across.getChildAt(1).performClick();
		down.getChildAt(0).performClick();
		assertEquals(1, score.horizontalSize);
		assertEquals(5, score.verticalSize);
		assertEquals("1", prefs().getString("horizontal_size_key", null));
		assertEquals("5", prefs().getString("vertical_size_key", null));

		// The panel hides by itself once 3.5 s of real time and a further second of looper time
		// have passed, and it ends GONE rather than INVISIBLE.
		Thread.sleep(3500);
		idle(1000);
		assertEquals(View.GONE, zoom.getVisibility());

		// a fade-in of the caller's own shows the panel; with no fade-out it hides at once
		zoom.setFadeinAnimation(new AlphaAnimation(0.0f, 1.0f));
		zoom.setFadeoutAnimation(null);
		zoom.setVisibility(View.VISIBLE);
		idle(0);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		zoom.setVisibility(View.INVISIBLE);
		assertEquals(View.INVISIBLE, zoom.getVisibility());
		zoom.stopAutoInvisible();
	}

	@Test
	public void settingsOpenOptionMenuAndApplyOnReturn() throws Exception {
		start(SONGS);
		// The settings item starts OptionMenu for a result. Its intent builds that activity, whose
		// preference screen must hold each listed key.
		shadowOf(app).clickMenuItem(R.id.setting);
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		OptionMenu menu = Robolectric.buildActivity(OptionMenu.class, intent).setup().get();
		for (String key : new String[] {"show_aux_line_key", "show_velocity_key", "show_status_bar", "horizontal_size_key",
				"horizontal_size_land_key", "vertical_size_key", "vertical_size_land_key", "min_velocity_key",
				"max_velocity_key", "delay_key", "init_dir_key", "character_encoding"}) {
			assertNotNull(key, menu.findPreference(key));
		}

		// Writes the settings as the settings screen would; receiveResult with RESULT_OK then
		// makes the app read them all back.
		prefs().edit().putString("horizontal_size_key", "3").putString("vertical_size_key", "2")
				.putBoolean("show_aux_line_key", false).putBoolean("show_velocity_key", true)
				.putString("min_velocity_key", "30").putString("max_velocity_key", "100").putString("delay_key", "120")
				.putBoolean("show_status_bar", true).putString("character_encoding", "ISO-8859-1")
				.putString("init_dir_key", SONGS + "/sub/").commit();
		shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(3, score.horizontalSize);
		assertEquals(2, score.verticalSize);
		assertFalse(score.showAuxLine);
		assertTrue(score.showVelocity);
		assertEquals(30, score.velocityMin);
		assertEquals(100, score.velocityMax);
		assertEquals(120, score.delay);
		// With show_status_bar true, the full-screen flag is cleared.
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// One trailing slash of the folder is dropped on reading, so the dialog lists sub/
		// directly. With ISO-8859-1 the title's bytes come out one character each instead of as
		// the Shift-JIS title.
		app.findViewById(R.id.open).performClick();
		assertEquals("c.mid", pick("c.mid"));
		assertEquals("\u0083h\u0083\u0089\u0083\u0080", text(R.id.txt_title_value));
	}

	@Test
	public void rotationReloadsTheSizesForTheOrientation() throws Exception {
		start(SONGS);
		// Only the landscape width is set. After the change the score reads the landscape keys: 6
		// across, and the landscape default of 2 down.
		prefs().edit().putString("horizontal_size_land_key", "6").commit();
		Configuration land = new Configuration(app.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land);
		assertEquals(6, score.horizontalSize);
		assertEquals(2, score.verticalSize);
	}
}
