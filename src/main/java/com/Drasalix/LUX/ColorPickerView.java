/*
 * Draws a round colour wheel and turns touches on it into colours. The hue follows the angle
 * around the centre, and the saturation falls from full at the rim to white at the centre.
 * onSizeChanged builds the shader once for each size, and onDraw only paints a circle with it.
 * onTouchEvent maps the touch point back to hue and saturation, using the same centre and radius,
 * and hands the result to the listener set through setColorChangedListener.
 */
package com.Drasalix.LUX;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel: the hue runs round the circle and the centre is white. A touch or drag reports
 * the colour under the finger, unless the view is disabled or the bulb is off (PickerLock 0).
 */
public class ColorPickerView extends View {

	/**
	 * Called once for each accepted down or move event, so a drag delivers a stream of colours.
	 */
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	/**
	 * Seven stops, so the sweep starts and ends on red and angle 0 has no seam. With null
	 * positions the stops are spaced evenly, 60 degrees apart, which matches the hue angles
	 * computed in onTouchEvent.
	 */
	private static final int[] HUES = { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF,
			0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };
	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnColorChangedListener listener;

	public ColorPickerView(Context context) {
		super(context);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clamped to at least 1, because RadialGradient rejects a radius that is not positive,
		// which a zero-sized view would otherwise give.
		float r = Math.max(1, Math.min(w, h) / 2f);
		Shader sweep = new SweepGradient(w / 2f, h / 2f, HUES, null);
		Shader white = new RadialGradient(w / 2f, h / 2f, r, Color.WHITE, 0x00FFFFFF,
				Shader.TileMode.CLAMP);
		// SRC_OVER lays the radial layer over the hues: opaque white at the centre, fading to
		// transparent at the rim.
		wheelPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				wheelPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false declines the gesture, so the later events of the same touch are not
		// delivered to this view.
		if (!isEnabled() || MySingleton.getInstance().getPickerLock() == 0) {
			return false;
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			float radius = Math.max(1, Math.min(getWidth(), getHeight()) / 2f);
			// atan2 gives -180..180 degrees with y growing downward, and adding 360 then taking
			// the remainder maps it to 0..360. For example, a touch straight below the centre
			// gives 90, halfway between the yellow and green stops.
			float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
			// Distance divided by radius, capped at 1, so touches in the corners outside the
			// circle still report full saturation. Brightness is always 1.
			float sat = Math.min(1f, (float) Math.hypot(dx, dy) / radius);
			if (listener != null) {
				listener.onColorChanged(Color.HSVToColor(new float[] { hue, sat, 1f }));
			}
		}
		return true;
	}
}
