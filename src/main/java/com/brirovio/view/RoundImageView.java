/*
 * Clips the normal image drawing to a circle or a rounded rectangle, chosen by the type attribute.
 * Type 0, the default, gives the circle; any other value gives the rounded rectangle, whose corner
 * radius defaults to 10dp. The clip path is rebuilt from the current size on every draw, so it
 * follows resizes.
 */
package com.brirovio.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.brirovio.xiaoer.R;

/**
 * 圆形或圆角的ImageView
 */
public class RoundImageView extends ImageView {
	private static final int TYPE_CIRCLE = 0;
	private final int type;
	private final int mBorderRadius;
	/**
	 * Reused on every draw, so onDraw allocates no new path or rect.
	 */
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
		mBorderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPath.reset();
		if (type == TYPE_CIRCLE) {
			// The radius is half the shorter side, so a 200 by 100 view gets a circle of radius 50
			// centred at (100, 50), and the left and right ends are cut away.
			mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		} else {
			mRect.set(0, 0, getWidth(), getHeight());
			mPath.addRoundRect(mRect, mBorderRadius, mBorderRadius, Path.Direction.CW);
		}
		// save and restore keep the clip limited to this view's own image drawing.
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
