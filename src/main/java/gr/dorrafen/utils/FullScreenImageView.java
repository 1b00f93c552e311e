/*
 * Drives the image through one matrix. fitImage resets it to a centred fit, pinches scale it
 * around the focus point, drags move it, and keepInside corrects it after each change. zoom is the
 * scale relative to the fit and is kept between 1 and maxZoom. Changing the drawable, the URI or
 * the view size redoes the fit and loses any zoom.
 */
package gr.dorrafen.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.loopj.android.image.SmartImageView;

/**
 * Image view of the full screen gallery. The image starts fitted to the view; pinching zooms it
 * up to the max zoom, dragging pans a zoomed image and a tap is a click.
 */
public class FullScreenImageView extends SmartImageView {
	private final Matrix matrix = new Matrix();
	/**
	 * With the default of 1, pinching cannot zoom in until setMaxZoom raises it.
	 */
	private float maxZoom = 1f;
	private float zoom = 1f;		// 1 is the fitted size.
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The image matrix applies only with this scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down is needed for the detector to report the scrolls and taps that
				// follow.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Pans only when zoomed in and not while a pinch is moving the image; the
				// distances are reversed so the image follows the finger.
				if (zoom > 1f && !scaleDetector.isInProgress()) {
					matrix.postTranslate(-distanceX, -distanceY);
					keepInside();
				}
				return true;
			}
		});
	}

	/**
	 * The largest zoom, as a multiple of the fitted size.
	 */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// Always true, so the whole gesture stays with this view.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		// The size check comes first: ImageView's constructor may get here before the fields exist.
		Drawable drawable = getDrawable();
		if (getWidth() == 0 || getHeight() == 0 || drawable == null
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		// CENTER scales the whole image to fit and centres it: a 2000x1000 image in a 1000x1000
		// view is scaled by 0.5 to 1000x500 and moved down 250.
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Example: zoom 3, maxZoom 4 and factor 1.5 ask for 4.5, which is clamped to 4, so the
		// matrix is scaled by 4/3 only.
		float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
		float applied = newZoom / zoom;
		zoom = newZoom;
		matrix.postScale(applied, applied, focusX, focusY);
		keepInside();
	}

	/**
	 * Centres the image along a side where it is smaller than the view, and otherwise leaves no
	 * gap at the view's edges.
	 */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// The image's current rectangle in view coordinates.
		matrix.mapRect(rect);
		matrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int viewSize) {
		if (end - start <= viewSize) {
			// Example: an image 500 wide with left at 100 in a 1000-wide view moves by
			// (1000-500)/2-100 = 150, to left 250.
			return (viewSize - (end - start)) / 2 - start;
		}
		// Larger than the view: a gap at the start pulls the image back to 0, and a gap at the end
		// pushes it out to the edge.
		if (start > 0) {
			return -start;
		}
		// Example: an image 2000 wide with left at -1500 ends at 500 in a 1000-wide view, so it
		// moves right by 500.
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
