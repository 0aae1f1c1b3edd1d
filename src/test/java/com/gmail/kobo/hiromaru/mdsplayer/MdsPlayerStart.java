package com.gmail.kobo.hiromaru.mdsplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.sound.midi.MidiSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the host's part under Robolectric. With -Dmidi=file.mid it points the folder
 * setting at the file's folder, tells the MediaPlayer the file's duration, starts MdsPlayer, taps
 * the file in the open dialog, prints what the screen shows and writes it to target/mdsplayer.png.
 * Without -Dmidi it starts the app as it stands. The activity is never destroyed: its onDestroy
 * ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MdsPlayerStart {

	@Test
	public void start() throws Exception {
		String path = System.getProperty("midi", "");
		File file = path.isEmpty() ? null : new File(path).getAbsoluteFile();
		if (file != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("init_dir_key", file.getParent()).commit();
			try {
				addMediaInfo(file);
			} catch (Exception e) {
				System.out.println("no duration: " + e);
			}
		}
		MdsPlayer activity = Robolectric.buildActivity(MdsPlayer.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (file != null && dialog != null && dialog.isShowing()) {
			String[] names = new File(file.getParent()).list();
			Arrays.sort(names);
			shadowOf(dialog).clickOnItem(Arrays.asList(names).indexOf(file.getName()));
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("toast:    " + ShadowToast.getTextOfLatestToast());
		System.out.println("title:    " + text(activity, R.id.txt_title_value));
		System.out.println("tempo:    " + text(activity, R.id.tempo_value));
		System.out.println("position: " + text(activity, R.id.measure_value));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/mdsplayer.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen:   target/mdsplayer.png");
	}

	/** Robolectric's MediaPlayer plays a file only once it is told its duration. */
	static void addMediaInfo(File file) throws Exception {
		int msec = (int) (MidiSystem.getSequence(file).getMicrosecondLength() / 1000);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(msec, 0));
	}

	static String text(MdsPlayer activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
