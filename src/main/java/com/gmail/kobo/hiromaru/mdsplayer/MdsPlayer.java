/*
 * Loads a standard MIDI file chosen from a file dialog, plays its audio through a MediaPlayer and
 * draws a drum score that follows the playback position. onClickFileList parses the file with
 * Midi, picks the score track, prepares the player and hands the data to Score. From then on, the
 * buttons, menu, seek bar and gestures move the player, the seek bar and the score together. While
 * playing, a Runnable reposted on the Handler every 100 ms moves the seek bar, keeps playback
 * inside the A/B repeat range and redraws. Measures are zero-based internally and shown one-based.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;

/**
 * MdsPlayerメインアクティビティー
 */
public class MdsPlayer extends Activity 
							implements FileListDialog.onFileListDialogListener, SelectMesureDialog.onSelectMesureDialogListener{
	/** SMFオブジェクト */
	private Midi midi;
	/** 画面更新用ハンドラ */
	private Handler handler = new Handler();
	/** 繰り返しループ開始小節番号 */
	private int posA;
	/** 繰り返しループ終了小節番号 */
	private int posB;
	/** 繰り返しON/OFF */
	private boolean repeat;
	/** 再生画面の更新間隔 */
	private final int DISP_UPDATE_MSEC = 100;
	/** ファイル再生用 */
	private MediaPlayer mp;
	/** 小節選択ダイアログ */
	private SelectMesureDialog selectMesureDlg;
	/** ファイル選択ダイアログ */
	private FileListDialog dlg;
	/** シークバー */
	private SeekBar seek;
	/** 再生更新タイマー */
	private Timer timer = new Timer();
	/** 曲名表示テキストビュー */	
	private TextView txt_title;
	/** テンポの表示部 */
	private TextView txt_tempo;
	/** 時間の表示部 */
	private TextView txt_measure;
	/** 繰り返し小節Aの表示部 */
	private TextView txt_repA;
	/** 繰り返し小節Bの表示部 */
	private TextView txt_repB;
	/** 繰り返し情報の表示部 */
	private TextView txt_repeat;
	/** 開くボタン */
	private Button open;
	/** 再生ボタン */
	private Button play;
	/** スコア表示部 */
	private Score score;
	/** スコア表示部レイアウト */
	private FrameLayout scoreLayout;
	/** ズームボタンレイアウト */
	private AutoInvisibleLinearLayout zoom;
	/** ジェスチャー検出 */
	private GestureDetector detector;
	/** 再生中の更新処理 */
	private Runnable runnable;
	/** 広告表示部 */
	private AdView mAdView;
	/** ファイル入力ストリーム */
	private FileInputStream fis;
	/** クライアント */
	private GoogleApiClient client;
	
	/**
	 * 起動時に呼び出される
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// スクリーンロックしない
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// タイトルなし
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must run before the content view is set, and every findViewById
		// below depends on this layout.
		setContentView(R.layout.main);
		// score and midi must exist before loadPref runs, because it writes display settings into
		// score and the character encoding into midi.
		score = (Score)findViewById(R.id.score_view);
		// SMFオブジェクトを作る
		midi = new Midi(this);
		// 音源初期化
		mp = new MediaPlayer();
		// プリファレンス読み込み
		loadPref();
		// スコア
		scoreLayout = (FrameLayout)findViewById(R.id.score_layout);
		// ズームレイアウト取得
		zoom = (AutoInvisibleLinearLayout)findViewById(R.id.score_zoom_layout);
		// Starts hidden; a single tap or any zoom click shows it, and it is given the activity's
		// shared handler and timer.
		zoom.setVisibility(View.INVISIBLE);
		zoom.setHandlerAndTimer(handler, timer);
		// 横幅用ズームボタン
		ZoomControls zooH = (ZoomControls)findViewById(R.id.zoom_controls_H);
		zooH.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Zoom in lowers horizontalSize by one, never below 1, and saves it to
				// preferences; at 1 only the controls are reshown and the view redrawn.
				if(1 != score.horizontalSize){
					score.horizontalSize--;
					OptionMenu.setHorizontalSize(MdsPlayer.this, score.horizontalSize);
				}
				zoom.setVisibility(View.VISIBLE);
				invalidate();
			}
		});
		zooH.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Zoom out raises horizontalSize by one, capped at 32, and saves it the same way.
				if(32 != score.horizontalSize){
					score.horizontalSize++;
					OptionMenu.setHorizontalSize(MdsPlayer.this, score.horizontalSize);
				}
				zoom.setVisibility(View.VISIBLE);
				invalidate();
			}
		});
		// 縦用ズームボタン
		ZoomControls zooV = (ZoomControls)findViewById(R.id.zoom_controls_V);
		// Same rule as the horizontal controls, applied to verticalSize within 1 to 32.
		zooV.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(1 != score.verticalSize){
					score.verticalSize--;
					OptionMenu.setVerticalSize(MdsPlayer.this, score.verticalSize);
				}
				zoom.setVisibility(View.VISIBLE);
				invalidate();
			}
		});
		zooV.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(32 != score.verticalSize){
					score.verticalSize++;
					OptionMenu.setVerticalSize(MdsPlayer.this, score.verticalSize);
				}
				zoom.setVisibility(View.VISIBLE);
				invalidate();
			}
		});
		// 広告表示
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.ad_layout);
		// The banner is created in code and appended to ad_layout; onPause, onResume and onDestroy
		// pass their lifecycle calls on to it.
		mAdView = new AdView(this);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adLayout.addView(mAdView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// 曲名表示テキストビュー取得
		txt_title = (TextView)findViewById(R.id.txt_title_value);
		// テンポの表示部取得
		txt_tempo = (TextView)findViewById(R.id.tempo_value);
		// 時間の表示部取得
		txt_measure = (TextView)findViewById(R.id.measure_value);
		// 繰り返し小節Aの表示部取得
		txt_repA = (TextView)findViewById(R.id.txt_repeat_a_value);
		// 繰り返し小節Bの表示部取得
		txt_repB = (TextView)findViewById(R.id.txt_repeat_b_value);
		// 繰り返し表示部取得
		txt_repeat = (TextView)findViewById(R.id.txt_repeat_title);
		// Repeat starts off, so its label starts hidden.
		txt_repeat.setVisibility(View.INVISIBLE);
		// 開くボタン取得
		open = (Button)findViewById(R.id.open);
		open.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOpen();
			}
		});
		// 再生ボタン取得
		play = (Button)findViewById(R.id.play);
		play.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onPlay();
			}
		});
		// シークバー
		seek = (SeekBar)findViewById(R.id.seek);
		seek.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// シーク位置設定
				int pos = seekBar.getProgress();
				// The player is seeked only when the drag ends, while onProgressChanged moves the
				// score on every step of the drag.
				mp.seekTo(pos);
				score.seekMsec(pos);
				invalidate();
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// シーク位置設定
				score.seekMsec(progress);
				updateMessage();
			}
		});
		// シークバー不活性化
		seek.setEnabled(false);
		// ジェスチャー登録
		detector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY) {
				return true;
			}
			@Override
			public void onShowPress(MotionEvent e) {
			}
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 倍率ボタン表示
				zoom.setVisibility(View.VISIBLE);
				return true;
			}
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				if(score.isOpen()){
					// 1画面分小節番号を飛ばす
					int skip = score.horizontalSize * score.verticalSize;
					// A rightward drag goes back one screen and any other drag goes forward; the
					// result is rounded down to a multiple of skip. With sizes 4 and 2 (skip 8)
					// from measure 13, forward gives 21/8*8 = 16 and back gives 5/8*8 = 0.
					if(e1.getX() < e2.getX()){
						// 古い小節へ
						score.currMeasure = (score.currMeasure - skip) / skip * skip;
					}else{
						// 新しい小節へ
						score.currMeasure = (score.currMeasure + skip) / skip * skip;
					}
					// From measure 0, going back gives -8/8*8 = -8, so the result is clamped to
					// the first measure before the player, score and seek bar are moved to its
					// start time.
					if(0 > score.currMeasure){
						score.currMeasure = 0;
					}
					// 表示位置変更
					score.seek(score.currMeasure);
					// 再生位置設定
					mp.seekTo( score.getMesureTime(score.currMeasure) );
					// シークバー設定
					seek.setProgress(score.getMesureTime(score.currMeasure));
					// 画面更新
					invalidate();
				}
				return true;
			}
			@Override
			public void onLongPress(MotionEvent e) {
				if(score.isOpen()){
					Rect rect = new Rect();
					score.getWindowVisibleDisplayFrame(rect);
					// The touch point is made relative to the score by subtracting the visible
					// frame's offsets and the layout's top; -1 means no measure lies there. The
					// dialog reports the choice back through onClickMenu.
					int mesure = score.getMesureNumber(e.getX() - rect.left, e.getY() - scoreLayout.getTop() - rect.top);
					if(-1 != mesure){
						selectMesureDlg.show(mesure);
					}
				}
			}
		});
		// 再生ボタン用Runnable
		runnable = new Runnable(){
			@Override
			public void run() {
				// 再生中
				if(mp.isPlaying()){
					if(repeat){
						// 小節Aより前の場合
						if( score.currMeasure < posA ){
							// 小節Aへ戻る
							mp.pause();
							mp.seekTo( score.getMesureTime(posA) );
							mp.start();
						}
						// 小節Bより後 もしくは 実際の再生が終了 の場合
						if( (posB != 0 && posB < score.currMeasure) || score.maxMeasure <= score.currMeasure ){
							// 小節Aへ戻る
							mp.pause();
							mp.seekTo( score.getMesureTime(posA) );
							mp.start();
						}
					}
					// シークバーを移動
					seek.setProgress(mp.getCurrentPosition());
					// 更新予約
					handler.postDelayed(this, DISP_UPDATE_MSEC);
				}
				// 再生停止
				else{
					// A stop within 50 ms of the duration counts as reaching the end, so with
					// repeat on playback restarts at A and polling continues; any other stop ends
					// polling and restores the play icon.
					if( repeat && mp.getDuration() <= (mp.getCurrentPosition() + 50) ){
						mp.pause();
						mp.seekTo( score.getMesureTime(posA) );
						mp.start();
						seek.getProgress();
						// 更新予約
						handler.postDelayed(this, DISP_UPDATE_MSEC);
					}else{
						// 再生ボタン変更
						play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
					}
				}
				// Redraws only the area returned by getUpdateRect, not the whole score.
				invalidate(score.getUpdateRect());
			}
		};
		// 小節選択ダイアログ
		selectMesureDlg = new SelectMesureDialog(this);
		selectMesureDlg.setOnSelectMesureDialogListener(this);
		// 開くダイアログ
		dlg = new FileListDialog(this);
		dlg.setOnFileListDialogListener(this);
		// The file dialog opens as soon as the activity starts.
		onOpen();
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}
	/**
	 * アプリ終了時に呼び出される
	 */
	protected void onDestroy(){
		// 音源停止
		mp.stop();
		// 広告削除
		if( null != mAdView ){
			// The player is stopped and the banner destroyed before the process exits.
			mAdView.destroy();
		}
		// 終了処理
		System.exit(0);
	}


	@Override
	public void onClickFileList(File file) {
		// FileListDialog calls this with the chosen file, or null. Controls are disabled and the
		// player reset first, and on any early return they stay disabled. The finally block still
		// sets the title and redraws.
		try{
			// 再生位置のシークバーを不活性化
			play.setEnabled(false);
			seek.setEnabled(false);
			seek.setProgress(0);
			seek.setSecondaryProgress(0);
			// 再生停止
			mp.stop();
			mp.reset();
			// 楽譜クリア
			score.reset();
			Midi.Track drTrack = null;
			// With no file, the toast is shown and the finally block shows the title of the
			// previously loaded midi.
			if( null == file ){
				Toast.makeText(this, R.string.err_msg_3, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, file.getName(), Toast.LENGTH_SHORT).show();
			try{
				// SMF読み込み
				fis = new FileInputStream(file);
				if( false == midi.open( fis ) ){
					Toast.makeText(this, midi.error, Toast.LENGTH_SHORT).show();
					return;
				}
				// 楽譜に使用するトラック取得
				if( 0 == midi.format ){
					drTrack = midi.tracks[0];
				}else{
					drTrack = midi.searchTrack(Midi.DRUM_TRACK_NUM);
					// Without a drum track, loading stops here with play and seek still disabled.
					if(null == drTrack){
						Toast.makeText(this, getString(R.string.err_msg_4), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// 再生位置のシークバーを活性化
				play.setEnabled(true);
				seek.setEnabled(true);
				// 音源準備
				mp.setDataSource(file.getPath());
				mp.prepare();
				// 繰り返し情報初期化
				posA = 0;
				posB = 0;
				repeat = false;
				if( null != txt_repeat ){
					txt_repeat.setVisibility(repeat==true?View.VISIBLE:View.INVISIBLE);
				}
				// 再生位置の最大値設定
				seek.setMax(mp.getDuration());
				// 初期化完了後、音源先頭へ
				mp.start();
				mp.pause();
				mp.seekTo(0);
				play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
			}catch(FileNotFoundException ex){
				Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// After the other caught exceptions, execution falls through to score.initialize
				// with whatever drTrack was found.
				e.printStackTrace();
			}
			// 楽譜表示準備
			score.initialize( getResources(), midi.time, drTrack, midi);
		}finally{
			// Runs on every path out of the method, including the early returns above.
			txt_title.setText(midi.title);
			// 画面更新
			invalidate();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// 開くメニューを追加
		getMenuInflater().inflate(R.menu.menu, menu);
	    return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection ends with a full redraw and returns true.
		super.onOptionsItemSelected(item);
		// メニュー選択 
		switch (item.getItemId()) {
		case R.id.open:
			onOpen();
			break;
		case R.id.play:
			onPlay();
			break;
		case R.id.top:
			onTop();
			break;
		case R.id.repeat:
			// リピートの場合
			onRepeat();
			break;
		case R.id.setting:
			// 設定ダイアログの場合
			onSetting();
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * 他ダイアログなどの結果を受け取る
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// プリファレンス読み込み
		loadPref();
		// The only activity started for a result is OptionMenu, so any result reloads preferences
		// regardless of request or result code.
		invalidate();
	}
	/**
	 * OSのConfigが変わった場合に呼び出される
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// プリファレンス読み込み
		loadPref();
	}
	
	/**
	 * タッチ検出時のジェスチャー処理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events go to the gesture detector first; the default handling runs only when the
		// detector does not consume the event.
		return detector.onTouchEvent(event) == true ? true : super.onTouchEvent(event);
	}
	
	/**
	 * プリファレンス読み込み
	 */
	protected void loadPref(){
		// 補助線表示
		score.showAuxLine = OptionMenu.getShowAuxLine(this);
		// 横幅表示
		score.horizontalSize = OptionMenu.getHorizontalSize(this);
		// 縦幅表示
		score.verticalSize = OptionMenu.getVerticalSize(this);
		// 最小の音の強さ
		score.velocityMin = OptionMenu.getMinVelocity(this);
		// 最大の音の強さ
		score.velocityMax = OptionMenu.getMaxVelocity(this);
		// 音の強さ表示 
		score.showVelocity = OptionMenu.getShowVelocity(this);
		// 遅延
		score.delay = OptionMenu.getDelay(this);
		// 文字コード
		midi.characterEncoding = OptionMenu.getCharacterEncoding(this);
		// ステータスバー表示
		if( true == OptionMenu.getShowStatusBar(this) ){
			// フルスクリーン解除
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else{
			// フルスクリーン設定
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onClickMenu(int item, int mesure) {
		// 選択メニュー毎の処理
		switch(item){
		// Placing A after B moves B to A. With B unset (0), choosing A at measure 5 also sets B to
		// 5.
		case R.id.menu_repeat_a:
			// 繰り返しA設定
			if( posB < mesure ){
				posB = mesure;
			}
			posA = mesure;
			repeat = true;
			break;
		case R.id.menu_repeat_b:
			// 繰り返しB設定
			if( mesure < posA ){
				posA = mesure;
			}
			posB = mesure;
			repeat = true;
			seek.setSecondaryProgress( score.getMesureTime(mesure) );
			break;
		case R.id.menu_repeat_clear:
			posA = 0;
			posB = 0;
			repeat = false;
			seek.setSecondaryProgress( 0 );
			break;
		}
		// The score receives the marks so it can draw them.
		score.markA = posA;
		score.markB = posB;
		if( null != txt_repeat ){
			txt_repeat.setVisibility(repeat==true?View.VISIBLE:View.INVISIBLE);
		}
		invalidate();
	}

	/**
	 * レジューム時に呼び出す
	 */
	public void onResume(){
		invalidate();
		super.onResume();
		if( null != mAdView ){
			mAdView.resume();
		}
	}
	/**
	 * ポーズ時に呼び出す
	 */
	public void onPause(){
		// 広告をポーズ
		if( null != mAdView ){
			mAdView.pause();
		}
		super.onPause();
	}
	/**
	 * 再描画
	 */
	public void invalidate(){
		// 情報更新
		updateMessage();
		// 再描画
		score.invalidate();
	}
	/**
	 * The runnable uses this version to redraw only part of the score.
	 */
	public void invalidate(Rect rect){
		// 情報更新
		updateMessage();
		// 再描画
		score.invalidate(rect);
	}
	/**
	 * 情報文字列の作成
	 */
	public void updateMessage(){
		// Labels update only once a score is open, since they read the current measure's data.
		if( score.isOpen() ){
			Midi.Measure mes = midi.getMeasure(score.currMeasure);
			// Clocks per beat, found by dividing the measure length by its beat count: a
			// 1920-clock measure with 4 beats gives 480.
			int beat = (mes.ts.mesureLength / mes.ts.beat_mm);
			// The SMF tempo is microseconds per quarter note, so 60,000,000 / 500,000 gives 120
			// BPM.
			int tempo = (60 * 1000 * 1000) / midi.searchTempo(mes.clock);
			txt_tempo.setText( Integer.toString( tempo ) );
			// 「小節:４分音符:クロック」と表示
			txt_measure.setText(String.format("%04d:%02d:%03d", 
												score.currMeasure+1, 
												(score.currClock - mes.clock) / beat + 1, 
												(score.currClock - mes.clock) % beat));
			// 0 stands for unset, so A at the first measure also displays 0.
			txt_repA.setText(Integer.toString( posA==0?0:(posA+1)));
			txt_repB.setText(Integer.toString( posB==0?0:(posB+1)));
		}
	}
	/**
	 * 開くボタンを押下時の処理
	 */
	void onOpen(){
		// ダイアログ表示
		dlg.show(OptionMenu.getInitDir(this), getResources().getString(R.string.file_list_title));
	}
	/**
	 * 先頭へ戻るボタンを押下時の処理
	 */
	void onTop(){
		// Rewinds the player, the score and the seek bar together.
		mp.seekTo(0);
		score.seekMsec(0);
		seek.setProgress(0);
	}
	/**
	 * 再生ボタンを押下時の処理
	 */
	void onPlay(){
		// Toggles between pause and play; starting posts the runnable that tracks the position.
		if(mp.isPlaying()){
			// 再生停止
			mp.pause();
			// 再生ボタン変更
			play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
		}else{
			// 再生開始
			mp.start();
			// 再生ボタン変更
			play.setBackgroundDrawable(getResources().getDrawable(R.drawable.pause));
			// 再生位置監視開始
			handler.postDelayed(runnable, DISP_UPDATE_MSEC);
			// 再生中でなければ（終端）
			if(!mp.isPlaying()){
				// 再生ボタン変更
				play.setBackgroundDrawable(getResources().getDrawable(R.drawable.play));
			}
		}
	}
	/**
	 * 繰り返しボタンを押下時の処理
	 */
	void onRepeat(){
		// 繰り返しON/OFF設定
		repeat = !repeat;
		// Only the flag changes and posA/posB are kept; with both at 0, repeat loops from measure
		// 0 at the end of the song.
		if( null != txt_repeat ){
			txt_repeat.setVisibility(repeat==true?View.VISIBLE:View.INVISIBLE);
		}
	}
	/**
	 * 設定メニュー選択時の処理
	 */
	void onSetting(){
		// 設定ダイアログへ
		Intent intent = new Intent(this, OptionMenu.class);
		// Request code 0; onActivityResult reloads the preferences when the settings screen
		// returns.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Connects the client before starting the view action; onStop ends the action before
		// disconnecting.
		client.connect();
		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"MdsPlayer Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.gmail.kobo.hiromaru.mdsplayer/http/host/path")
		);
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		Action viewAction = Action.newAction(
				Action.TYPE_VIEW,
				"MdsPlayer Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.gmail.kobo.hiromaru.mdsplayer/http/host/path")
		);
		AppIndex.AppIndexApi.end(client, viewAction);
		client.disconnect();
	}
}
