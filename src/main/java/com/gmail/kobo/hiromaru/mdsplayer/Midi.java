/*
 * Parses a Standard MIDI File into one linked list of events per track, giving each event its
 * absolute clock, elapsed milliseconds and a grid-snapped clock, while collecting tempo and
 * time-signature changes in shared lists. open() drives everything: it reads the header, calls
 * readTrack for each track in file order, then createMeasure. createMeasure lays out measures up
 * to the latest track end and records, for each measure and track, where that track's events
 * begin. Because tempos are gathered while tracks are read, a track's millisecond times only see
 * tempo changes from that track and earlier ones.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Midi {

	/**
	 * Set by some failure paths of open and readTrack; other failures only return false.
	 */
	String error;
	String author;
	String title;
	/**
	 * Clocks per quarter note, from the header; getGridClock divides by time/4 and time/6, so it
	 * needs a value of at least 6.
	 */
	int time;
	int format;
	Track [] tracks;
	/**
	 * The search methods scan from the start and stop at the first later entry, so they rely on
	 * ascending clock order; entry 0 is the 4/4 default at clock 0.
	 */
	ArrayList<TimeSignature> timeSignature;
	ArrayList<Tempo> tempoList;
	ArrayList<Measure> measures;
	String characterEncoding;
	
	Context context;
	DataInputStream file;
	
	public static final int NOTE_KICK_B1 = 0x23;	// 35
	public static final int NOTE_KICK_C2 = 0x24;	// 36
	public static final int NOTE_SNARE_D2 = 0x26;	// 38
	public static final int NOTE_SNARE_E2 = 0x28;	// 40
	public static final int NOTE_TOM3_F2 = 0x29;	// 41
	public static final int NOTE_TOM3_G2 = 0x2B;	// 43
	public static final int NOTE_TOM2_A2 = 0x2D;	// 45
	public static final int NOTE_TOM2_B2 = 0x2F;	// 47
	public static final int NOTE_TOM1_C3 = 0x30;	// 48
	public static final int NOTE_TOM1_D3 = 0x32;	// 50
	public static final int NOTE_CHH_F2 = 0x2A;	// 42
	public static final int NOTE_PHH_G2 = 0x2C;	// 44
	public static final int NOTE_OHH_A2 = 0x2E;	// 46
	public static final int NOTE_CY_C3 = 0x31;	// 49
	public static final int NOTE_CY_E3 = 0x34;	// 52
	public static final int NOTE_CY_G3 = 0x37;	// 55
	public static final int NOTE_CY_A3 = 0x39;	// 57
	public static final int NOTE_RY_B3 = 0x3b;	// 59
	public static final int NOTE_RY_D3 = 0x33;	// 51
	public static final int NOTE_RY_F3 = 0x35;	// 53
	
	/** ドラムのチャンネル番号 */
	public static final int DRUM_TRACK_NUM = 9;

	public Midi(Context context) {
		this.context = context;
	}
	
	/**
	 * Resets every collected list and string first, so a second call does not mix results with an
	 * earlier file.
	 */
	boolean open(FileInputStream file) {
		byte[] headerId = new byte[4];
		int headerSize;
		int trackNum;
		boolean result = false;

		//初期化
		this.author = "";
		this.title = "";
		this.time = 0;
		this.tracks = null;
		this.timeSignature = new ArrayList<TimeSignature>();
		this.tempoList = new ArrayList<Tempo>();
		this.measures = new ArrayList<Measure>();

		// BufferedInputStream supports mark/reset, which readTrack needs for running status.
		this.file = new DataInputStream(new BufferedInputStream(file));

		if(!this.file.markSupported()) {
			return false;
		}
		try {
			//--------------------------------------------------
			//ヘッダチャンク
			//--------------------------------------------------
			//ヘッダIDを読み込む
			this.file.read( headerId , 0, headerId.length);
			if(!(new String(headerId)).equals("MThd")) {
				this.file.close();
				this.error = this.context.getString(R.string.err_msg_0);
				return result;
			}
	
			//ヘッダサイズを読み込む
			headerSize = this.file.readInt();
			// The header body must be exactly 6 bytes; otherwise open fails without an error
			// message.
			if(headerSize != 6) {
				return result;
			}
	
			//SMFフォーマットを読み込む
			this.format = this.file.readUnsignedShort();
			
			//トラック数を読み込む
			trackNum = this.file.readUnsignedShort();

			//分解能を読み込む
			this.time = this.file.readUnsignedShort();
			
			// Until the file's first time signature, the SMF default of 4/4 applies.
			TimeSignature defaultTs = new TimeSignature();
			defaultTs.beat_mm = 4;
			defaultTs.beat_dd = 2;
			// With time 480 this gives 1920 clocks per measure.
			defaultTs.mesureLength = this.time * 4;
			this.timeSignature.add(defaultTs);
			
			//--------------------------------------------------
			//トラックチャンク
			//--------------------------------------------------
			if(this.format != 2) {
				this.tracks = new Track[trackNum];
				for(int i = 0; i < trackNum; i ++) {
					if(!readTrack( this.tracks, i)) {
						return result;
					}
				}
				if(!createMeasure()) {
					return result;
				}
			} else {
				this.error = this.context.getString(R.string.err_msg_1);
				return result;
			}
			
			this.file.close();
		} catch (IOException e) {
			return result;
		}
		
		result = true;
		return result;
	}

	/**
	 * clockを最も近い4分割または6分割のグリッドに丸めた値
	 * @param clock	クロック
	 * @return	グリッドに合わせたクロック
	 */
	int getGridClock(int clock){
		// Rounds to the nearest multiple of time/4 and of time/6, then keeps whichever is closer;
		// squared differences compare distances, and ties go to the time/6 grid. With time 480,
		// clock 170 rounds to 120 (off by 50) and to 160 (off by 10), so 160 is returned.
		int prev8 = this.time / 4;
		int gridClock8 = ((clock + prev8 / 2) / prev8) * prev8;

		int prev12 = this.time / 6;
		int gridClock12 = ((clock + prev12 / 2) / prev12) * prev12;
		
		if((gridClock8 - clock) * (gridClock8 - clock) < (gridClock12 - clock) * (gridClock12 - clock)) {
			clock = gridClock8; 
		} else {
			clock = gridClock12; 
		}
		return clock;
	}
	
	/**
	 * Parses one MTrk chunk into tracks[trackIndex]; it returns true only on an end-of-track meta
	 * event, and an early end of the stream lands in the catch blocks and returns false.
	 */
	boolean readTrack(Track [] tracks, int trackIndex) {
		byte[] trackHeaderId = new byte[4];
		Event ev;
		int dw, tmp;
		Track track;

		track = new Track();
		tracks[trackIndex] = track;
		track.index = trackIndex;
		track.currMesure = 0;
		track.mesureStart = 0;
		track.mesureEnd = 0;

		int prevState = 0;		//前回のstate

		try {
			//トラックヘッダIDを読み込む
			this.file.read( trackHeaderId , 0, trackHeaderId.length);
			if(!(new String( trackHeaderId)).equals("MTrk")) {
				return false;
			}
	
			//トラックデータサイズを読み飛ばす
			this.file.readInt();
			
			// A fresh node is appended after each event and inherits its clock and msec, so those
			// fields accumulate along the list.
			ev = new Event();
			track.events = ev;
			while( true) {
				//デルタタイム
				ev.delta = readDelta();
				// The tempo is looked up at the clock before this delta is added.
				ev.deltaMsec = deltaToMsec(ev.delta, ev.clock);
				ev.clock += ev.delta;
				ev.msec += ev.deltaMsec;
				
				TimeSignature ts = searchTimeSignature( ev.clock);
				if(ts != null) {
					// With a measure length of 1920 and a first event at clock 4000, mesureEnd
					// goes from 1919 to 3839 and then to 5759, leaving mesureStart 3840 and
					// currMesure 2; each skipped measure uses the signature found at the event's
					// clock.
					if(track.mesureEnd == 0) {
						track.mesureEnd += ts.mesureLength - 1;
					}
					while( track.mesureEnd < ev.clock) {
						track.mesureStart = track.mesureEnd + 1;
						track.mesureEnd += ts.mesureLength;
						track.currMesure ++;
					}
				}

				//グリッドに合わせたclock
				ev.gridClock = getGridClock(ev.clock);
				
				//イベント種別
				this.file.mark(4);
				ev.state = this.file.readUnsignedByte();
				
				if((ev.state & 0x80) == 0) {
					//ランニングステイタス
					ev.state = prevState;
					this.file.reset();
				}
								
				switch ( ev.state & 0xf0) {
				case 0x90:	//Note On
				case 0x80:	//Note Off
					//ノート番号 ベロシティ
					ev.data1 = this.file.readUnsignedByte();
					ev.data2 = this.file.readUnsignedByte();
					
					// Overwritten by every note event, so a track ends up with the channel of its
					// last note; searchTrack matches on this value.
					track.ch = ev.state & 0x0f;
					if( (ev.state & 0x0f) == Midi.DRUM_TRACK_NUM) {

						switch(ev.data1) {	//ノート番号
						case NOTE_KICK_B1:
						case NOTE_KICK_C2:
						case NOTE_SNARE_D2:
						case NOTE_SNARE_E2:
						case NOTE_TOM3_F2:
						case NOTE_TOM3_G2:
						case NOTE_TOM2_A2:
						case NOTE_TOM2_B2:
						case NOTE_TOM1_C3:
						case NOTE_TOM1_D3:
						case NOTE_CHH_F2:
						case NOTE_PHH_G2:
						case NOTE_OHH_A2:
						case NOTE_CY_C3:
						case NOTE_CY_E3:
						case NOTE_CY_G3:
						case NOTE_CY_A3:
						case NOTE_RY_B3:
						case NOTE_RY_D3:
						case NOTE_RY_F3:
							break;
						default:
							break;
						}
					}
					break;
					
				case 0xa0:	//ポリフォニックキープレッシャ
				case 0xb0:	//コントロールチェンジ
				case 0xe0:	//ピッチベンドチェンジ
					//データ１，データ２
					ev.data1 = this.file.readUnsignedByte();
					ev.data2 = this.file.readUnsignedByte();
					break;
					
				case 0xc0:	//プログラムチェンジ
				case 0xd0:	//チャンネルプレッシャ
					//データ１
					ev.data1 = this.file.readUnsignedByte();
					ev.data2 = 0;
					break;
					
				case 0xf0:
					if(ev.state == 0xf0) {
						//エクスクルーシブ
						//エクスクルーシブデータ長
						ev.lenth = readDelta();
						ev.data = new byte[ev.lenth + 1];
	
						//ステータス
						ev.data[0] = (byte)ev.state;
						
						//エクスクルーシブデータ
						this.file.read( ev.data, 1, ev.lenth);
						trackIndex ++;
						
					} else if(ev.state == 0xff) {
						//メタイベント
						//種別
						ev.type = this.file.readUnsignedByte();
						
						//イベントデータ長（-1は可変長）
						tmp = -1;
						dw = -1;
						switch(ev.type) {
						case 0x00:	//シーケンス番号
							dw = tmp = 2;
							break;
						case 0x01:	//テキストイベント
						case 0x02:	//著作権情報
						case 0x03:	//シーケンス名/トラック名
						case 0x04:	//楽器名
						case 0x05:	//歌詞
						case 0x06:	//マーカー
						case 0x07:	//キューポイント
						case 0x08:	//プログラム名
						case 0x09:	//デバイス名
						case 0x7f:	//シーケンサ・スペシフィックMetaイベント
							break;
						case 0x20:	//MIDIチャンネルプリフィックス
							dw = tmp = 1;
							break;
						case 0x21:	//MIDIポートプリフィックス 
							dw = tmp = 1;
							break;
						case 0x2f:	//トラックの終わり
							dw = tmp = 0;
							break;
						case 0x51: 	//テンポ
							dw = tmp = 3;
							break;
						case 0x54:	//SMPTEオフセット
							dw = tmp = 5;
							break;
						case 0x58:	//拍子記号
							dw = tmp = 4;
							break;
						case 0x59:	//調号 
							dw = tmp = 2;
							break;
						default:
							return false;
						}
						if(tmp != -1) {
							if( (dw = readDelta()) != tmp) {
								return false;
							}
							ev.lenth = dw;
						} else {
							ev.lenth = dw = readDelta();
						}
	
						//イベントデータ
						if(ev.lenth < 0 || ev.lenth > this.file.available()) {
							return false;
						}
						ev.data = new byte[ev.lenth];
						this.file.read( ev.data, 0, ev.lenth);
						
						if(ev.type == 0x02) {		//著作権情報
							this.author = new String(ev.data, this.characterEncoding);
							
						} else if(ev.type == 0x03) {	//シーケンス名/トラック名
							this.title = new String(ev.data, this.characterEncoding);
							
						} else if(ev.type == 0x2f) {	//トラックの終わり
							track.endClock = ev.clock;
							return true;
							
						} else if(ev.type == 0x51) {	//テンポ 
							Tempo tp = new Tempo();
							tp.clock = ev.clock;
							// Three big-endian bytes of microseconds per quarter note, e.g. 500000
							// for 120 BPM.
							tp.tempo = (((int)ev.data[0]) & 0xff) << 16 | (((int)ev.data[1]) & 0xff) << 8 | ((int)ev.data[2]) & 0xff;
							this.tempoList.add(tp);
							
						} else if(ev.type == 0x58) {	//拍子記号 
							TimeSignature newTs = new TimeSignature();
							newTs.clock = ev.clock;
							newTs.beat_mm =  ((int)ev.data[0]) & 0xff;
							newTs.beat_dd =  ((int)ev.data[1]) & 0xff;
							newTs.beat_met =  ((int)ev.data[2]) & 0xff;
							newTs.beat_32 =  ((int)ev.data[3]) & 0xff;
							// The denominator is 2 to the power beat_dd (2 for a quarter note).
							// With time 480, 3/4 and 6/8 are both 1440 clocks.
							newTs.mesureLength = this.time * newTs.beat_mm * 4 / (1 << newTs.beat_dd);
							this.timeSignature.add(newTs);
							
						}
					}
					break;
				// Reached only when a data byte comes before any status in the track, because
				// prevState starts at 0.
				default:
					this.error = this.context.getString(R.string.err_msg_2);
					return false;
				}

				// Every event's status, meta and exclusive included, becomes the running status
				// for the next event.
				prevState = ev.state;
				ev.next = new Event();
				ev.next.clock = ev.clock;
				ev.next.msec = ev.msec;
				ev = ev.next;
			}
		} catch (IOException e) {
			this.error = e.getMessage();
		} catch (Exception e) {
			this.error = e.getMessage();
		}
		return false;
	}

	/**
	 * Reads a variable-length quantity of up to 4 bytes, 7 bits each, high bit meaning more
	 * follow; 0x81 0x00 gives 128. Returns -1 if a read fails.
	 */
	int readDelta(){
		int dst = 0;
		int tmp;

		for(int i = 0; i < 4; i ++) {
			try {
				tmp = this.file.readUnsignedByte();
			} catch (IOException e) {
				return -1;
			}
			dst = dst << 7 | (tmp &  0x7f);
			if( (tmp & 0x80) == 0) {
				break;
			}
		}
		return dst;
	}
	
	/**
	 * With tempo 500000 and time 480, a delta of 480 gives 500 ms. Before any tempo entry, the SMF
	 * default of 500000 (120 BPM) applies.
	 */
	double deltaToMsec(int delta, int clock) {
		// Only the tempo at the start clock is applied, so a tempo change inside the span is not
		// taken into account.
		int tempo = searchTempo(clock);
		return (delta * (((double)tempo) / 1000)) / time;
	}
	

	/**
	 * 該当するトラックを返す 
	 * @param ch	チャンネル
	 * @return	該当するトラック、なければnull
	 */
	Track searchTrack(int ch) {
		// Returns the first matching track; a track without note events keeps ch 0 and so can
		// match channel 0.
		for(Track tk: this.tracks) {
			if(tk.ch == ch) {
				return tk;
			}
		}
		return null;
	}

	/**
	 * 該当するクロックの拍子を返す
	 * @param clock	クロック
	 * @return	該当する拍子、なければnull
	 */
	TimeSignature searchTimeSignature(int clock) {
		TimeSignature prev = null;

		// An entry at exactly this clock counts; with the default at clock 0, any clock of 0 or
		// more finds a signature.
		for(TimeSignature ts:timeSignature) {
			if(clock < ts.clock) {
				break;
			}
			prev = ts;
		}
		return prev;
	}
	
	/**
	 * 該当するクロック数のテンポ
	 * @param clock	クロック
	 * @return	テンポ
	 */
	int searchTempo(int clock) {
		Tempo prev = null;

		for(Tempo tp:tempoList) {
			if(clock < tp.clock) {
				break;
			}
			prev = tp;
		}
		return (prev == null)? 500000: prev.tempo;

	}

	/**
	 * 小節の作成
	 * @return	true:成功 false:失敗
	 */
	boolean createMeasure() {
		
		// Steps from clock 0 by the current time signature's length until lastClock.
		int clock = 0;
		// If every track ends at clock 0 no measures are created, and the second pass below does
		// nothing.
		int lastClock = getLastClock();
		double msec = 0;

		TimeSignature ts = searchTimeSignature( clock);
		while( ts != null && clock < lastClock) {
			Measure mes = new Measure();
			mes.clock = clock;
			mes.msec = msec;
			mes.ts = ts;
			mes.event = new Event[this.tracks.length];
			measures.add( mes);
			
			// The measure's duration uses the tempo at its start only.
			msec += deltaToMsec( ts.mesureLength, clock);
			
			clock  += ts.mesureLength;
			ts = searchTimeSignature( clock);
		}

		// One pointer per track walks forward across the ascending measures, so each measure gets
		// the first event whose gridClock is at or past its start, or null when the track has none
		// left.
		for(int trackNum = 0; trackNum < this.tracks.length; trackNum ++) {
			Event e = this.tracks[trackNum].events;
			for(Measure mes: measures) {
				while(e != null && e.gridClock < mes.clock) {
					e = e.next;
				}
				mes.event[trackNum] = e;
			}
		}
		
		return true;
	}
	
	/**
	 * Indices past the end are clamped to the last measure; an empty list or a negative index
	 * still throws from get.
	 */
	Measure getMeasure(int num) {
		if(this.measures.size() <= num) {
			num = this.measures.size() - 1;
		}
		return this.measures.get(num);
	}

	/**
	 * Returns the index of the measure containing the clock, or measures.size() when none does.
	 */
	int searchMeasure(int clock) {
		int num = 0;
		
		for(Measure mes: this.measures) {
			if((clock >= mes.clock && clock < (mes.clock + mes.ts.mesureLength)) ) {
				break;
			}
			num ++;
		}
		return num;
	}
	
	/**
	 * Same search in milliseconds, recomputing each measure's duration from its start tempo.
	 */
	int searchMeasure(float msec) {
		int num = 0;
		
		for(Measure mes: this.measures) {
			if((msec >= mes.msec && msec < (mes.msec + deltaToMsec(mes.ts.mesureLength, mes.clock))) ) {
				break;
			}
			num ++;
		}
		return num;
	}

	
	int getMeasureCount() {
		return this.measures.size();
	}
	
	int getLastClock() {
		int lastClock = 0;
		for(Track tk:this.tracks) {
			if(lastClock < tk.endClock) {
				lastClock = tk.endClock;
			}
		}
		return lastClock;
	}
	
	/**
	 * A track event node; data1/data2 hold channel message bytes, data holds exclusive or meta
	 * payload, type is the meta type and lenth its payload length.
	 */
	class Event {
		int clock;
		int delta;
		double deltaMsec;
		double msec;
		int duration;
		int state;
		byte[] data;
		int data1;
		int data2;
		int lenth;
		int type;
		int gridClock;
		Event next;
	}
	
	class Track {
		int index;
		int ch;
		int currMesure;
		int mesureStart;
		int mesureEnd;
		int endClock;
		Event events;
	}
	
	class TimeSignature {
		TimeSignature next;
		int clock;
		int beat_mm;
		int beat_dd;
		int beat_met;
		int beat_32;
		int mesureLength;
	}
	
	class Tempo {
		int clock;
		int tempo;
	}
	
	/**
	 * event[i] is track i's first event at or past this measure by grid clock, or null.
	 */
	class Measure {
		int clock;
		double msec;
		TimeSignature ts;
		Event [] event;
	}

}
