/*
 * Draws a MIDI drum track as drum notation in a page of horizontalSize by verticalSize measure
 * cells, and tracks the playback cursor and current measure. initialize must run first: it binds
 * the track, the Midi object and the paints, and sets top, which isOpen, seek, seekMsec and
 * drawMeasure test or walk. onDraw picks the measure for each cell and calls drawMeasure, which
 * walks the track's linked events from the measure's first event and places one bitmap per drum
 * note-on. seek and seekMsec move currMeasure and currClock, and getUpdateRect gives the band of
 * rows around currMeasure for a partial redraw.
 */
package com.gmail.kobo.hiromaru.mdsplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class Score extends View {
	/**
	 * Each measure cell is split into this many equal rows; MEASURE_START, MEASURE_END and the
	 * *_POS constants are row indexes in it.
	 */
	public final static int MEASURE_ROWS = 20;
	
	public final static int MEASURE_LEFT_MARGIN = 10;
	/**
	 * Row spacing between staff lines: with START 8 and END 16, drawMeasure draws five lines, at
	 * rows 8, 10, 12, 14 and 16.
	 */
	public final static int MEASURE_HEIGHT = 2;
	public final static int MEASURE_START = 8;
	/**
	 * Also the horizontal divisor: a cell is 16 columns wide, and one column on each side is kept
	 * as margin for the notes.
	 */
	public final static int MEASURE_END = 16;
	public final static int MEASURE_NUM_POS = 2;
	public final static int MEASURE_RY_POS = 5;
	public final static int MEASURE_CY_POS = 5;
	public final static int MEASURE_HH_POS = 7;
	public final static int MEASURE_AB_POS = 2;	// same with num.
	public final static int MEASURE_TOM1_POS = 9;
	public final static int MEASURE_TOM2_POS = 10;
	public final static int MEASURE_TOM3_POS = 13;
	public final static int MEASURE_SNARE_POS = 11;
	public final static int MEASURE_KICK_POS = 15;
	public final static int MEASURE_PHH_POS = 17;
	
	/**
	 * General MIDI drum key numbers matched against event.data1; keys not listed here are not
	 * drawn.
	 */
	public final static int NOTE_SNARE_D2 = 38;
	public final static int NOTE_SNARE_E2 = 40;
	public final static int NOTE_TOM3_F2 = 41;
	public final static int NOTE_TOM3_G2 = 43;
	public final static int NOTE_TOM2_A2 = 45;
	public final static int NOTE_TOM2_B2 = 47;
	public final static int NOTE_TOM1_C3 = 48;
	public final static int NOTE_TOM1_D3 = 50;
	public final static int NOTE_RY_B3 = 59;
	public final static int NOTE_RY_D3 = 51;
	public final static int NOTE_RY_F3 = 53;
	public final static int NOTE_KICK_B1 = 35;
	public final static int NOTE_KICK_C2 = 36;
	public final static int NOTE_CHH_F2 = 42;
	public final static int NOTE_OHH_A2 = 46;
	public final static int NOTE_CY_A3 = 57;
	public final static int NOTE_CY_C3 = 49;
	public final static int NOTE_CY_E3 = 52;
	public final static int NOTE_CY_G3 = 55;
	public final static int NOTE_PHH_G2 = 44;
	/**
	 * Compared with the low nibble of the status byte, so 9 is the zero-based channel that carries
	 * the drums.
	 */
	public final static int DRUM_TRACK_NUM = 9;
	
	public int horizontalSize = 2;		// 小節表示中パターン横数
	public int verticalSize = 3;		// 小節表示中パターン縦数
	
	// 現在の小節番号
	public int currMeasure;
	// A-B リピート用変数
	public int markA;
	/**
	 * Zero means no mark, so drawMeasure never shows a marker on measure 0.
	 */
	public int markB;
	/**
	 * Index of the last measure (count minus one); cells past it stay blank and seeks past it are
	 * clamped.
	 */
	public int maxMeasure;
	
	public boolean showVelocity;
	public boolean showAuxLine;
	/**
	 * Inclusive velocity range; note-ons outside it are not drawn.
	 */
	public int velocityMax;
	public int velocityMin;
	/**
	 * Clock offset subtracted from the measure or event clock when seeking, which moves the cursor
	 * earlier by this many clocks.
	 */
	public int delay;
	
	/**
	 * Playback position in MIDI clocks; drawMeasure places the red cursor from it.
	 */
	public int currClock;
	
	Midi midi;
	
	private Paint sepPaint;
	private Paint baseNotePaint;
	private Paint numberPaint;
	private Paint drumPaint;
	private Paint auxAPaint;
	private Paint auxBPaint;
	private Paint rectPaint;
	private Paint cursorPaint;

	Resources res;
	public Midi.Track track;
	/**
	 * Scratch pointer shared by drawMeasure, seek, seekMsec and getMesureFirstTime; each of them
	 * overwrites it before reading it.
	 */
	private Midi.Event event;
	/**
	 * Head of the track's event list; null before initialize and after reset, which is what isOpen
	 * tests.
	 */
	private Midi.Event top;
	
	public Score(Context context) {
		super(context);
	}
	
	public Score(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by the parent, whatever the measure mode.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
	}
		
	boolean isOpen() {
		return (top != null);
	}
	
	/**
	 * Must be called before drawing or seeking; it also allocates the paints that drawMeasure
	 * uses.
	 */
	void initialize(Resources res_src, int time, Midi.Track strack, Midi midi_src) {
		res = res_src;
		track = strack;
		top = strack.events;
		event = strack.events;
		currMeasure = 0;
		maxMeasure = midi_src.getMeasureCount()-1;
		markA = 0;
		markB = 0;

		currClock = 0;

		rectPaint = new Paint();
		rectPaint.setColor(Color.WHITE);
		
		baseNotePaint = new Paint();
		baseNotePaint.setColor(Color.BLACK);

		sepPaint = new Paint();
		sepPaint.setColor(Color.BLACK);
		sepPaint.setStrokeWidth(2);
		
		auxAPaint = new Paint();
		auxAPaint.setColor(Color.GRAY);

		auxBPaint = new Paint();
		auxBPaint.setColor(Color.LTGRAY);

		numberPaint = new Paint();
		numberPaint.setColor(Color.BLACK);
		
		cursorPaint = new Paint();
		cursorPaint.setColor(Color.RED);
		cursorPaint.setStrokeWidth(3);
		
		this.setBackgroundColor(Color.WHITE);
		
		midi = midi_src;
	}
	
	/**
	 * Clears the event pointers so isOpen is false and drawMeasure draws nothing; the Midi
	 * reference and track are left in place.
	 */
	void reset() {
		top = null;
		event = null;
		currMeasure = 0;
		maxMeasure = 0;
		markA = 0;
		markB = 0;
		
		currClock = 0;
		
		rectPaint = new Paint();
		rectPaint.setColor(Color.WHITE);

		baseNotePaint = new Paint();
		baseNotePaint.setColor(Color.BLACK);

		numberPaint = new Paint();
		numberPaint.setColor(Color.RED);
		
		cursorPaint = new Paint();
		cursorPaint.setColor(Color.RED);
		cursorPaint.setStrokeWidth(3);
		
		this.setBackgroundColor(Color.WHITE);
	}
	
	/**
	 * Draws measure_number into one cell; first is set for the leftmost cell of a row so the
	 * number is printed there. Nothing is drawn, not even staff lines, if no track is open, the
	 * measure is past maxMeasure, or it has no event at or after its start clock.
	 */
	void drawMeasure(Canvas canvas, float left, float top, float width, float height, int measure_number, boolean first) {
		// The parameter top hides the field, so the list head is read through this.top.
		event = this.top;
		if ((event != null) && (maxMeasure >= measure_number)) {
			Midi.Measure mes = midi.getMeasure(measure_number);
			float len = mes.ts.mesureLength;
			float bclock = mes.clock;
			float eclock = mes.clock + mes.ts.mesureLength;
			
			// A format 0 file keeps all channels in one track, so its events sit in slot 0.
			if (midi.format == 0) {
				event = mes.event[0];
			}
			else {
				event = mes.event[track.index];
			}
			
			if (event == null) {
				return;
			}
			// Skips events before the measure's start, so drawing starts at the first event on or
			// after bclock.
			while (event.gridClock < bclock) {
				event = event.next;
				if (event == null) {
					return;
				}
			}

			// Example: a 400 by 200 cell gives yrate 10 and xrate 25.
			float yrate = height / MEASURE_ROWS;
			float xrate = width / MEASURE_END;

			canvas.drawLine(left,         top + MEASURE_START*yrate, left,          top + MEASURE_END*yrate, sepPaint);
			canvas.drawLine(left + width, top + MEASURE_START*yrate, left + width,  top + MEASURE_END*yrate, sepPaint);

			int ypos;
			for (ypos = MEASURE_START; ypos <= MEASURE_END; ypos += MEASURE_HEIGHT) {
				canvas.drawLine(left, top + ypos*yrate, left + width, top + ypos*yrate, baseNotePaint);
			}

			// Notes span from one column in from each edge: with width 400, x_bs is left+25 and
			// x_diff is 350.
			float x_bs = left + xrate;
			float x_be = x_bs + (width - xrate*2);
			float x_diff = width - xrate*2;

			numberPaint.setTextSize(yrate*2);
			numberPaint.setTextAlign(Paint.Align.LEFT);
			// Per beat, a gray line at the beat start and a light gray one halfway; with beat_mm 4
			// and x_diff 350 they fall at 0, 87.5, 175, 262.5 and at 43.75, 131.25, 218.75,
			// 306.25, and the line after the loop closes the bar at 350.
			if (showAuxLine) {
				for (int inc = 0; inc < mes.ts.beat_mm; inc++) {
					float x = (x_diff/mes.ts.beat_mm)*(inc);
					float dx = (x_diff/mes.ts.beat_mm)*(inc) + (x_diff/(mes.ts.beat_mm*2));
					canvas.drawLine(x_bs + x, top + yrate*MEASURE_START, x_bs + x, top + yrate*MEASURE_END,  auxAPaint);
					canvas.drawLine(x_bs + dx, top + yrate*MEASURE_START, x_bs + dx, top + yrate*MEASURE_END,  auxBPaint);
				}
				float x = (x_diff/mes.ts.beat_mm)*mes.ts.beat_mm;
				canvas.drawLine(x_bs + x, top + yrate*MEASURE_START, x_bs + x, top + yrate*MEASURE_END,  auxAPaint);
			}
			if (first) {
				canvas.drawText(Integer.toString(measure_number+1), x_bs, top + yrate*MEASURE_NUM_POS, numberPaint);
			}
			
			Bitmap bmp;
			if ((markA != 0) && (measure_number == markA)) {
				// In the leftmost cell the A marker is shifted right by 4 rows' worth so it does
				// not cover the measure number.
				if (first) {
					bmp = BitmapFactory.decodeResource(res, R.raw.img_repeat_a);
					canvas.drawBitmap(bmp,
							null,
							new RectF(x_bs + 4*yrate, top, x_bs + 4*yrate + yrate*MEASURE_AB_POS,
									top + yrate*MEASURE_AB_POS),
									  numberPaint);
				}
				else {
					bmp = BitmapFactory.decodeResource(res, R.raw.img_repeat_a);
					canvas.drawBitmap(bmp,
							null,
							new RectF(x_bs, top, x_bs + yrate*MEASURE_AB_POS,
									top + yrate*MEASURE_AB_POS),
									  numberPaint);
				}
			}
			// The B marker sits at the right end of the note area.
			if ((markB != 0) && (measure_number == markB)) {
				bmp = BitmapFactory.decodeResource(res, R.raw.img_repeat_b);
				canvas.drawBitmap(bmp,
						null,
						new RectF(x_be, top, x_be + yrate*MEASURE_AB_POS,
								top + yrate*MEASURE_AB_POS),
								  numberPaint);
			}

			// Cursor x comes from currClock's fraction of the measure length; it is drawn only
			// when that fraction is in [0,1), so only the measure holding currClock shows it.
			float x = x_bs + ((currClock - bclock)/len)*x_diff;
			if ((x_bs <= x) && (x < x_bs + x_diff)) {
				canvas.drawLine(x, top + 4 * yrate, x, top + 18 * yrate, cursorPaint);
			}

			// Stops at the first event at or after the next measure's start, or at the end of the
			// list.
			while (event.gridClock < eclock) {
				int clock = event.gridClock;
				int velo = event.data2;

				// Only note-on messages on the drum channel are drawn; other events are stepped
				// over.
				if ((event.state & 0xF) == DRUM_TRACK_NUM) { // MIDI_CHANNEL
					if ((event.state & 0xF0) == 0x90) { // MIDI_NOTE_ON
						if ((velocityMin <= velo) && (velo <= velocityMax)) {
							// Positions use the quantized gridClock rather than the raw clock.
							x = x_bs + ((clock - bclock)/len)*x_diff;
							switch (event.data1) {
							case  NOTE_SNARE_D2:
							case  NOTE_SNARE_E2:
								ypos = MEASURE_SNARE_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_quarter_note);
								break;
							case  NOTE_TOM1_C3:
							case  NOTE_TOM1_D3:
								ypos = MEASURE_TOM1_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_quarter_note);
								break;
							case  NOTE_TOM2_A2:
							case  NOTE_TOM2_B2:
								ypos = MEASURE_TOM2_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_quarter_note);
								break;
							case  NOTE_TOM3_F2:
							case  NOTE_TOM3_G2:
								ypos = MEASURE_TOM3_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_quarter_note);
								break;
							case  NOTE_KICK_B1:
							case  NOTE_KICK_C2:
								ypos = MEASURE_KICK_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_quarter_note);
								break;
							case  NOTE_CHH_F2:
								ypos = MEASURE_HH_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_closed_hh);
								break;
							case  NOTE_OHH_A2:
								ypos = MEASURE_HH_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_open_hh);
								break;
							case  NOTE_PHH_G2:
								ypos = MEASURE_PHH_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_closed_hh);
								break;
							case  NOTE_CY_A3:
							case  NOTE_CY_C3:
							case  NOTE_CY_E3:
							case  NOTE_CY_G3:
								ypos = MEASURE_CY_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_crash);
								break;
							case  NOTE_RY_B3:
							case  NOTE_RY_D3:
							case  NOTE_RY_F3:
								ypos = MEASURE_RY_POS;
								bmp = BitmapFactory.decodeResource(res, R.raw.img_ride);
								break;
							default:     bmp = null; break;
							}
							if (bmp != null) {
								if (showVelocity) {
									// Alpha scales with velocity: velo 64 gives (64/127)*255,
									// about 128, roughly half opacity.
									rectPaint.setColor(Color.argb((int)((velo/127.0)*255), 0, 0, 0));
								}
								else {
									rectPaint.setColor(Color.argb(255, 0, 0, 0));
								}
								// The bitmap fills a square two rows high, centred on the note's x
								// and its row.
								canvas.drawBitmap(bmp,
										null,
										new RectF(x - yrate, top + yrate*ypos - yrate,
												x + yrate, top + yrate*ypos + yrate),
												  rectPaint);
							}
						}
					}
				}
                
				event = event.next;
				if (event == null) {
					return;
				}
			}
		}
	}

	/**
	 * Moves to the start of a measure, clamping numbers above maxMeasure; does nothing when no
	 * track is open.
	 */
	void seek(int mesureNumber) {
		if (top != null)
        {
			if (maxMeasure < mesureNumber)
			{
				mesureNumber = maxMeasure;
			}
			Midi.Measure mes = midi.getMeasure(mesureNumber);
			event = mes.event[track.index];
			currClock = mes.clock - delay;
			currMeasure = mesureNumber;
		}
	}
	
	/**
	 * Converts a playback time in milliseconds to a clock and measure. It walks from the list head
	 * to the first event whose msec is not below msec; if every event is earlier, it returns with
	 * nothing changed.
	 */
	void seekMsec(int msec) {
		if (top != null) {
			Midi.Event prev = null;
            event = top;
            while (event.msec < msec) {
                prev = event;
                event = event.next;
                if (event == null) {
                	return;
                }
            }
            if (prev != null) {
                // Linear interpolation between the surrounding events: prev at clock 480, 500 ms
                // and event at clock 960, 1000 ms give clock 720 for 750 ms, before delay and
                // snapping to the grid.
                currClock = (int)((event.clock - prev.clock)*(msec - prev.msec)/(event.msec - prev.msec) + prev.clock - delay);
                currClock = midi.getGridClock(currClock);
            }
            else
            {
                // At or before the first event, the cursor goes to that event's clock.
                currClock = event.clock  - delay;
            }
            int currMes = midi.searchMeasure(currClock);
            if (maxMeasure < currMes)
            {
            	currMes = maxMeasure;
            }
            event = top;
            currMeasure = currMes;
        }
    }

	int getMesureTime(int count) {
		Midi.Measure mes = midi.getMeasure(count);
		return (int)mes.msec;
	}

	/**
	 * Time of the first event at or after the measure's start clock, found by walking from the
	 * list head; returns 0 if there is none. top is read without a null check, so a track must be
	 * open.
	 */
	int getMesureFirstTime(int count) {
		Midi.Measure mes = midi.getMeasure(count);
		event = top;
		while (event.gridClock < mes.clock) {
			event = event.next;
			if (event == null) {
				return 0;
			}
		}
		return (int)event.msec;
	}

	/**
	 * Maps a touch point to the measure shown under it, using the same page layout and row wrap as
	 * onDraw; negative coordinates give -1.
	 */
	int getMesureNumber(float x, float y) {
		int fm = currMeasure/(horizontalSize*verticalSize)*(horizontalSize*verticalSize);
		int w = getWidth();
		int h = getHeight();
		int num;
		if ((x < 0) || (y < 0)) {
			num = -1;
		}
		else {
			num = fm + ((int)y/(h/verticalSize))*horizontalSize + ((int)x/(w/horizontalSize));
			if (((num + horizontalSize)/horizontalSize*horizontalSize) <= currMeasure) {
				num += horizontalSize*verticalSize;
			}
		}
		return num;
	}
	
	/**
	 * Band to redraw when currMeasure moves: the top row when currMeasure is in it, otherwise the
	 * row above plus its own row. With 3 rows over 600 pixels, currMeasure 8 on page 6 is in row
	 * 1, so the band runs from 0 to 400.
	 */
	public Rect getUpdateRect() {
		Rect rect = new Rect();
		
		int fm = currMeasure/(horizontalSize*verticalSize)*(horizontalSize*verticalSize);
		int r = (currMeasure - fm)/horizontalSize;
		int w = getWidth();
		int h = getHeight();
		if (r == 0) {
			rect.left = 0;
			rect.top = 0;
			rect.right = w;
			rect.bottom = h/verticalSize;
		}
		else {
			rect.left = 0;
			rect.top = h/verticalSize*(r-1);
			rect.right = w;
			rect.bottom = rect.top + h/verticalSize*2;
		}
		
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect rect = canvas.getClipBounds();
		int w = getWidth();
		int h = getHeight();
		boolean first;
		
		// First measure of the page holding currMeasure: with 2 by 3 cells, currMeasure 8 gives 6.
		int sm = currMeasure/(horizontalSize*verticalSize)*(horizontalSize*verticalSize);
		int n = 0;
		for (int r = 0; r < verticalSize; r++) {
			first = true;
			for (int i = 0; i < horizontalSize; i++) {
				// The test computes the first measure of the next row; if that is not after
				// currMeasure, the whole row has passed and shows the next page instead. With
				// currMeasure 8, cells 6 and 7 become 12 and 13, while 8 to 11 stay.
				int currPos = sm + n;
				// ２小節目移動時は４小節目まで表示する。
				if (((currPos + horizontalSize)/horizontalSize*horizontalSize) <= currMeasure) {
					currPos += horizontalSize*verticalSize;
				}
				int left = (i * w)/horizontalSize;
				int right = left + w/horizontalSize;
				int top = (r * h)/verticalSize;
				int bottom = top + h/verticalSize;
				rect = canvas.getClipBounds();
				// Cells outside the clip bounds are skipped, so a partial invalidate redraws only
				// the cells it touches.
				boolean result = rect.intersect(left, top, right, bottom);
				if (result) {
					drawMeasure(canvas,
							(i * w)/horizontalSize,
							(r * h)/verticalSize,
							w/horizontalSize,
							h/verticalSize,
							currPos,
							first);
				}
				n++;
				first = false;
			}
		}
	}
}
