package com.ralbelor.clickderm.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.ralbelor.clickderm.activity.PictureReviewActivity;

/**
 * An ImageView that fits its image, then zooms with two fingers (up to setMaxZoom) and pans with
 * one. actW and actH hold the size the image is shown at; the Measure is called back after the
 * layout pass that placed the view.
 */
public class TouchImageView extends ImageView {
	/**
	 * Size at the fit scale, ignoring pinch zoom. It is set only when the drawable reports a
	 * positive intrinsic size.
	 */
	public int actW;
	public int actH;

	private Matrix matrix = new Matrix();
	private float fitScale = 1f;
	private float zoom = 1f;
	private float maxZoom = 3f;
	private float lastX, lastY;
	private PictureReviewActivity.Measure measure;
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the step so zoom stays between 1 (the fit) and maxZoom: at zoom 2.5 with
				// maxZoom 3, a 1.5 pinch becomes 1.2 and zoom ends at 3.
				float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= factor;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void setMeasure(PictureReviewActivity.Measure measure) {
		this.measure = measure;
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		int viewW = getMeasuredWidth();
		int viewH = getMeasuredHeight();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// The smaller ratio keeps the whole image inside the view. A 400x300 image in an
			// 800x400 view gets 4/3, is shown at 533x400 and is shifted 133.5 to the right.
			fitScale = Math.min((float) viewW / d.getIntrinsicWidth(), (float) viewH / d.getIntrinsicHeight());
			actW = Math.round(d.getIntrinsicWidth() * fitScale);
			actH = Math.round(d.getIntrinsicHeight() * fitScale);
			// Every measure pass rebuilds the matrix from the fit, so any pinch zoom or pan is
			// dropped and zoom must restart at 1.
			zoom = 1f;
			matrix.setScale(fitScale, fitScale);
			matrix.postTranslate((viewW - actW) / 2f, (viewH - actH) / 2f);
			setImageMatrix(matrix);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Posted, so that the layout params the Measure sets take effect in a layout pass of their
		// own, after this one, when the parent's size is known too.
		if (changed && measure != null) {
			post(new Runnable() {
				@Override
				public void run() {
					measure.doneMeasure();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so it tracks the second finger even while a pan is
		// running.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only with one finger and no pinch under way. The last point is updated either
			// way, so the next move does not jump.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Claims every gesture, so the view keeps getting the moves after ACTION_DOWN.
		return true;
	}
}
