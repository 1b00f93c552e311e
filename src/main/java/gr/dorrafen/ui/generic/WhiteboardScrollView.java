/*
 * Horizontal scroll view with computeScroll emptied, so scroller animations such as flings and
 * smooth scrolls do not move it.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class WhiteboardScrollView extends HorizontalScrollView
{
	public WhiteboardScrollView(Context context, AttributeSet attrs)
  {
      super(context, attrs);
  }

	@Override
	public void computeScroll() {
		//don't change scroll
	}

}
