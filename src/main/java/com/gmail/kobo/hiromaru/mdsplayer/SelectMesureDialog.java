/*
 * Shows a dialog for one measure number and reports which view was tapped. show inflates the
 * layout, makes this object the click listener of its children, and titles the dialog with the
 * one-based number. A click passes the view id and the zero-based number to the listener, then
 * dismisses the dialog. The listener must be set before a click, as onClick calls it unchecked.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

public class SelectMesureDialog extends Activity implements View.OnClickListener, DialogInterface.OnClickListener {
	private Context _parent = null;
	private onSelectMesureDialogListener _listener = null;
	private int _mesure = -1;
	private AlertDialog _impl = null;
	
	public SelectMesureDialog(Context context) {
		_parent = context;
	}

	/**
	 * Descends through view groups and attaches the listener only to views that are not groups,
	 * detecting them by the failed cast.
	 */
	protected static void innerSetOnClickListener(View v, View.OnClickListener listener) {
		try {
			ViewGroup vg = (ViewGroup) v;
			for (int i=0;i<vg.getChildCount();i++) {
				View vc = vg.getChildAt(i);
				innerSetOnClickListener(vc, listener);
			}
		}
		catch(ClassCastException e) {
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}

	/**
	 * Attaches the listener to direct children only, or to the view itself if it is not a group.
	 */
	protected static void innerSetOnClickListener2(View v, View.OnClickListener listener) {
		try {
			ViewGroup vg = (ViewGroup) v;
			for (int i=0;i<vg.getChildCount();i++) {
				View vc = vg.getChildAt(i);
				vc.setOnClickListener(listener);
			}
		}
		catch(ClassCastException e) {
			if (v != null) {
				v.setOnClickListener(listener);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		_listener.onClickMenu(v.getId(), _mesure);
		_impl.dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		;
	}

	public void show(int number) {
		_mesure = number;
		
		View dialogView = View.inflate(_parent, R.layout.select_measure_dialog, null);
		innerSetOnClickListener2(dialogView, this);
		AlertDialog.Builder builder = new AlertDialog.Builder(_parent)
		.setTitle("Measure Number : " + Integer.toString(number+1))
		.setView(dialogView);
		
		_impl = builder.show();
    }
    
	public void setOnSelectMesureDialogListener(onSelectMesureDialogListener l) {
		_listener = l;
	}
    
	/**
	 * メニュー項目押下時に実行されるリスナーインタフェース
	 */
	public interface onSelectMesureDialogListener {
		void onClickMenu(int id, int number);
	}
}
