/*
 * Draws one day cell of the month grid and turns touches on it into fragment calls. setupCell
 * binds a grid position to its day string in CalendarAdapter.daysString. It marks the cell
 * disabled when the day falls outside the diary's date range and greys it out when it belongs to
 * the month before or after. updateEntriesCountAndHasExtraQuestion draws the entry dot and the
 * triangle. diaryInfo and firstDay must be set before setupCell, because both are read there.
 */
package gr.dorrafen.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.diaries.DiaryInfo;
import gr.dorrafen.ui.generic.Globals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CellView extends RelativeLayout {
	private TextView dayView;
	private Date dateInPosition;
	private String dayInPosition;
	/**
	 * Reset by each setupCell; isEnabled is cleared by setCellsBackground for days outside the
	 * diary's range.
	 */
	public Boolean isFromPreviousMonth, isFromNextMonth, isEnabled;
	public GregorianCalendar calendarDate;
	public DiaryInfo diaryInfo;
	/**
	 * Grid position of the first day of the shown month; earlier positions belong to the month
	 * before.
	 */
	public int firstDay;
	public GestureDetector gdetector = new GestureDetector(Globals.context, new CellGestureListener());
	/**
	 * Starts at -1 so that the first update, even with zero entries, differs and is applied.
	 */
	private int entriesCount;
	private Boolean hasExtraQuestion;
	private ImageView triangleView;
	private ImageView dotView;
	private int position;
	private CalendarFragment containerFragment;
	protected CellViewOnTouchListener onTouchListener;
	
	public CellView(Context context, CalendarFragment containerFragment) {
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.calendar_item, this, true);
		entriesCount=-1;
		hasExtraQuestion=false;
		this.containerFragment=containerFragment;
		this.onTouchListener = new CellViewOnTouchListener();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * isEnabled and the month flags are reset first, because cells are reused for other positions
	 * and setCellsBackground only ever clears isEnabled.
	 */
	public void setupCell(int position, GregorianCalendar calendarDate){
		isEnabled=true;
		isFromNextMonth=false;
		isFromPreviousMonth=false;
		this.calendarDate = calendarDate;
		this.position = position;
		if(dayView==null)dayView = (TextView) findViewById(R.id.date);
        dayInPosition = CalendarAdapter.daysString.get(position);
        try {
			dateInPosition = Globals.datef.parse(dayInPosition);
			setCellsBackground(dateInPosition);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The day number is the third dash-separated field with leading zeros stripped, so "07"
		// becomes 7.
		String[] separatedTime = dayInPosition.split("-");		
		String gridvalue = separatedTime[2].replaceFirst("^0*", "");

		// grey out days that belong to the previous or the next month
		if ((Integer.parseInt(gridvalue) > 1)&&(position < firstDay)) {
			dayView.setTextColor(Color.GRAY);
			dayView.setClickable(false);
			dayView.setFocusable(false);
			isFromPreviousMonth=true;
		}else if ((Integer.parseInt(gridvalue) < 7)&&(position > 28)) {
			dayView.setTextColor(Color.GRAY);
			dayView.setClickable(false);
			dayView.setFocusable(false);
			isFromNextMonth=true;
		}else
			dayView.setTextColor(Color.BLACK);
		
		// The shown number comes from calendarDate, not from the parsed string.
		dayView.setText(String.valueOf(calendarDate.get(Calendar.DATE)));
		
		
		
        this.setOnTouchListener(onTouchListener);
	}
	
	public void updateEntriesCountAndHasExtraQuestion(int entriesCount, Boolean hasExtraQuestion){
		// Counts above 4 are drawn like 4; because of the change check, a move from 5 to 6 entries
		// does nothing.
		if(entriesCount > 4)entriesCount=4;
		
		if(triangleView==null)triangleView = (ImageView)findViewById(R.id.date_triangle);
		
		
		
		if(this.entriesCount != entriesCount){
			this.entriesCount=entriesCount;
			// Zero removes the dot view entirely; any other count creates it on first use.
			if(this.entriesCount == 0){
				if(dotView != null){
					removeView(dotView);
					dotView=null;
				}
			}else{
				if(dotView==null){
					dotView = new ImageView(Globals.mainActivity);
					dotView.setId(30000);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,(int)Globals.getDimensionInDp(8.0F));
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.topMargin=(int) Globals.getDimensionInDp(31.0F);
					
					dotView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					addView(dotView);
					// Set after addView so the rule and margin apply in this RelativeLayout.
					dotView.setLayoutParams(lp);
				}
				switch (this.entriesCount) {
				case 1:
					dotView.setImageResource(R.drawable.dot1);
					dotView.setVisibility(VISIBLE);
					break;
				case 2:
					dotView.setImageResource(R.drawable.dot2);
					dotView.setVisibility(VISIBLE);
					break;
				case 3:
					dotView.setImageResource(R.drawable.dot3);
					dotView.setVisibility(VISIBLE);
					break;
				case 4:
					dotView.setImageResource(R.drawable.dot4);
					dotView.setVisibility(VISIBLE);
					break;

				// Reached only by negative counts, which hide the dot but keep it.
				default:
					dotView.setVisibility(INVISIBLE);
					break;
				}
			}
		}
		
		
		
		// The triangle is updated only when the flag changes.
		if(hasExtraQuestion != this.hasExtraQuestion){
			this.hasExtraQuestion = hasExtraQuestion.booleanValue();
			if(hasExtraQuestion){
				triangleView.setVisibility(VISIBLE);
			}else
				triangleView.setVisibility(GONE);
				
		}
		
		
	}

	/**
	 * Disables and crosses out days before dateFrom or after dateTo, checking only the bounds that
	 * are set.
	 */
	public void setCellsBackground(Date date) {
		// Mark days outside the diary's date range as disabled
		if(diaryInfo.dateFrom == null && diaryInfo.dateTo != null){
			if(date.after(diaryInfo.dateTo)){
				setBackgroundResource(R.drawable.calendar_cell_x);
				isEnabled=false;
			}else{
				setBackgroundResource(R.drawable.calendar_cell);
			}
		}else if (diaryInfo.dateFrom != null && diaryInfo.dateTo == null){
			if(date.before(diaryInfo.dateFrom)){
				setBackgroundResource(R.drawable.calendar_cell_x);
				isEnabled=false;
			}else{
				setBackgroundResource(R.drawable.calendar_cell);
			}
		}else if (diaryInfo.dateFrom != null && diaryInfo.dateTo != null){
			if(date.before(diaryInfo.dateFrom) || date.after(diaryInfo.dateTo)){
				setBackgroundResource(R.drawable.calendar_cell_x);
				isEnabled=false;
			}else{
				setBackgroundResource(R.drawable.calendar_cell);
			}
		}else{
			if(diaryInfo.dateFrom != null){
				if(date.before(diaryInfo.dateFrom)){
					setBackgroundResource(R.drawable.calendar_cell_x);
					isEnabled=false;
				}else {setBackgroundResource(R.drawable.calendar_cell);}
			}else if(diaryInfo.dateTo != null){
				if(date.after(diaryInfo.dateTo)){
					setBackgroundResource(R.drawable.calendar_cell_x);
					isEnabled=false;
				}else{
					setBackgroundResource(R.drawable.calendar_cell);
				}
			}
		}
		
		
	}
	
	public Date getMyDate(){
		return dateInPosition;
	}
	
	private class CellViewOnTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// pass the cell's enabled state to the gesture detector through the edge flags
			event.setEdgeFlags(((CellView)v).isEnabled?Globals.buttonEnabled:Globals.buttonDisabled);
			gdetector.onTouchEvent(event);
			// Returning true consumes every event, so the detector gets the whole down/up sequence
			// it needs to tell single taps from double taps.
			return true;
		}
		
	}
	
	/**
	 * Forwards single taps as item clicks to the containing CalendarFragment; a double tap on
	 * an enabled cell additionally triggers the fragment's add-new button.
	 */
	private class CellGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			 // The tap first selects the day; only on an enabled cell does it then ask for a new
			 // entry for that day.
			 CellView.this.containerFragment.onItemClick(CalendarFragment.gridview, CellView.this, position, 0);
			if(e.getEdgeFlags() == Globals.buttonEnabled){
				CellView. this.containerFragment.onClick(CellView.this.containerFragment.butAddNew);
			}
				

			return true;
		}
		

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			 CellView.this.containerFragment.onItemClick(CalendarFragment.gridview, CellView.this, position, 0);
			 
			 return true;
		}

		
		
	}
	
	
	
}
