/*
 * A list row that inflates a row layout into itself and keeps references to its title,
 * description, arrow and image. It turns into a highlighted style when pressed hard enough
 * compared with the strongest press seen so far. On highlight it swaps the row background, text
 * colours and the tagged images, then notifies its listener. The highlight remains until
 * resetRowStyle is called, and nothing in this class calls it.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import gr.dorrafen.clearview.R;
import gr.dorrafen.ui.generic.Globals;
import gr.dorrafen.ui.generic.TouchableListener;

public class TouchableListViewRow extends LinearLayout {
	public LinearLayout myLayout;
	private TouchableListener listener;
	public TextView title;
	public TextView descr;
	public SmartImageView img;
	public ImageView arrow;
	public Object imgId;
	private Float pressure;
	/**
	 * Static, so one maximum is shared by every row. It only grows and is never reset.
	 */
	private static Float maxPressure;
	private double decisionPressure;

	/**
	 * The XML constructor neither inflates nor looks up children, so the view fields and the
	 * listener stay null.
	 */
	public TouchableListViewRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchableListViewRow(Integer resourceId, TouchableListener listener) {
		super(Globals.mainActivity);
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(
				resourceId != null ? resourceId : R.layout.listview_row, this,
				true);
		this.listener = listener;
		this.myLayout = (LinearLayout) findViewById(R.id.listview_container);
		title = (TextView) findViewById(R.id.info_title);
		descr = (TextView) findViewById(R.id.info_description);
		arrow = (ImageView) findViewById(R.id.right_arrows);
		img = (SmartImageView) findViewById(R.id.info_img);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		 switch (ev.getAction()) {
		 	case MotionEvent.ACTION_DOWN: { 
		 		pressure=ev.getPressure();
		 		if(maxPressure==null)
		 			maxPressure=pressure;
		 		else if (pressure>maxPressure)
		 			maxPressure=pressure;
		 		// The threshold is 80% of the strongest press. The first press ever sets the
		 		// maximum to itself, so any pressure above zero highlights. Once the maximum
		 		// reaches 1.0, a press of 0.7 falls below 0.8 and is ignored.
		 		decisionPressure=0.8*maxPressure;
		 		if(pressure>decisionPressure){
		 			ApiHandler.setBackground(myLayout, getResources().getDrawable(R.drawable.top2));
			 		if (title != null)
			 			title.setTextColor(0xE0FFFFFF);
			 		if (descr != null)
			 			descr.setTextColor(0xE0FFFFFF);
			 		if (arrow != null) { 
			 			// The tag holds the arrow's normal resource ID, which maps to its
			 			// highlighted image; without a tag the default highlighted arrow is used.
			 			if((imgId=arrow.getTag())!=null){
				 			arrow.setImageResource(Globals.imgInverseIdReferences.get((Integer) imgId));
			 			}
			 			else arrow.setImageResource(R.drawable.arrow_on);
			 		}
			 		if (img != null) 
			 			if((imgId=img.getTag())!=null)
			 				img.setImageResource(Globals.imgInverseIdReferences.get((Integer) imgId));
			 		
			 		Globals.mainActivity.runOnUiThread(new Runnable() {
			 			@Override
			 				public void run() {
			 					invalidate();
			 			}
			 		});
			 		if (listener != null)
			 			listener.touchEventDetected(this);
		 		} 
		        break; 
		    } 
		 }
	     // Returning true for every event intercepts the gesture, so the child views never get
	     // touches and later events go to this row.
	     return true;
	}

	/**
	 * Undoes the highlight by clearing the background, restoring the original text colours and
	 * switching tagged images back to their tag resources. Without a tag, the arrow goes back to
	 * the black arrow.
	 */
	public void resetRowStyle() {
		ApiHandler.setBackground(myLayout, null);
 		if (title != null)
 			title.setTextColor(0xE0000000);
 		if (descr != null)
 			descr.setTextColor(0xE08D8D8D);
 		if (arrow != null) { 
 			if((imgId=arrow.getTag())!=null)
 				arrow.setImageResource((Integer) imgId);
 			else arrow.setImageResource(R.drawable.arrow_black);
 		}
 		if (img != null) 
 			if((imgId=img.getTag())!=null)
 				img.setImageResource((Integer) imgId);
 	}
}
