/*
 * Fits the text to a single line's width. It steps the size down 1 px at a time from the layout
 * size until the measured width fits or the minimum is reached. It fits again when the text
 * changes or the width changes, measuring on a copy of the paint, so the shown text is untouched
 * until the final size is set.
 */
package gr.dorrafen.ui.generic;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, down to 8sp, until a line fits its width. The size set in the
 * layout is the largest one used.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 8;

	private float maxTextSize;
	private float minTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Read once here, so later shrinking never lowers the size each fit starts from.
		maxTextSize = getTextSize();
		// 8sp converted to pixels, so it compares with the pixel text sizes used below.
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fitText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A change in height alone does not affect the fit.
		if (w != oldw) {
			fitText(w);
		}
	}

	private void fitText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Also reached from the TextView constructor, before init.
		if (available <= 0 || maxTextSize <= 0) {
			return;
		}
		String text = getText().toString();
		// A copy, so trial sizes never touch the view's own paint.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		// Stops at the minimum even if the text still overflows; only one-line width is checked,
		// and wrapping is not considered.
		while (size > minTextSize && paint.measureText(text) > available) {
			// Clamped so the last step lands exactly on the minimum. Example: text measuring 230
			// px at size 40, in 200 px of room, shrinks by about 5.75 px per step and first fits
			// at 34.
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		if (size != getTextSize()) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}
}
