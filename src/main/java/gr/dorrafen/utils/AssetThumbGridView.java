/*
 * Thumbnail grid that, when its height is wrap_content, measures all rows at full height instead
 * of scrolling, and keeps a typed reference to its adapter.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import gr.dorrafen.ui.generic.AssetThumbGridViewAdapter;
import gr.dorrafen.ui.generic.Globals;

public class AssetThumbGridView extends GridView {

    public AssetThumbGridViewAdapter adapter;

    public AssetThumbGridView(Context context, AttributeSet attr) {
		super(Globals.context, attr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int expandSpec = heightMeasureSpec;
	    if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
    	    // MeasureSpec keeps the mode in the top two bits, so the size must fit in the
    	    // remaining 30; shifting right by two gives a value that fits.
    	    int expandHeight = Integer.MAX_VALUE >> 2;
	       	expandSpec = View.MeasureSpec.makeMeasureSpec(expandHeight, View.MeasureSpec.AT_MOST);
	    }
	    
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
  
    public void setAdapter(AssetThumbGridViewAdapter contextViewAdapter) {
    	super.setAdapter(contextViewAdapter);
        this.adapter = contextViewAdapter;
    }
}
