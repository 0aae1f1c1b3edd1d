package com.gmail.kobo.hiromaru.mdsplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.File;
import java.util.Arrays;

/**
 * Shows the entries of a folder in an AlertDialog built on the given context. A tap on a folder
 * lists that folder; a tap on a file reports that file.
 */
public class FileListDialog implements DialogInterface.OnClickListener {
	private Context _parent = null;
	private onFileListDialogListener _listener = null;
	private File[] _files = null;
	private String _title = null;

	public FileListDialog(Context context) {
		_parent = context;
	}

	/**
	 * Entries are sorted by name and folders end with "/". A folder that can't be listed reports
	 * null, so the listener must be set before show.
	 */
	public void show(String path, String title) {
		_title = title;
		_files = new File(path).listFiles();
		if (_files == null) {
			_listener.onClickFileList(null);
			return;
		}
		Arrays.sort(_files);
		String[] names = new String[_files.length];
		for (int i = 0; i < _files.length; i++) {
			names[i] = _files[i].getName() + (_files[i].isDirectory() ? "/" : "");
		}
		new AlertDialog.Builder(_parent)
		.setTitle(title)
		.setItems(names, this)
		.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		File file = _files[which];
		if (file.isDirectory()) {
			show(file.getPath(), _title);
		}
		else {
			_listener.onClickFileList(file);
		}
	}

	public void setOnFileListDialogListener(onFileListDialogListener l) {
		_listener = l;
	}

	/**
	 * ファイル選択時に実行されるリスナーインタフェース
	 */
	public interface onFileListDialogListener {
		void onClickFileList(File file);
	}
}
