/*
 * All placement happens during measuring: onMeasure walks the visible children once, keeping a
 * running offset along the current line and across the finished lines, and stores each child's
 * position in its LayoutParams. onLayout then only adds the padding to those stored positions, so
 * it relies on onMeasure having run for the current children. Spacing is resolved per child in the
 * same way when measuring and when drawing the debug outlines.
 */
package net.dallania.gadget.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.dallania.android.BHN_EzGadget2.R;

/**
 * Lays its children out in index order along a line (a row when horizontal, a column when
 * vertical) and wraps to a new line when the next child does not fit or asks for one
 * (layout_newLine). The spacing after a child is its own layout_horizontalSpacing /
 * layout_verticalSpacing when set, else the layout's. debugDraw outlines each child with its
 * spacing.
 */
public class FlowLayout extends ViewGroup {
	/**
	 * Values of the orientation attribute.
	 */
	public static final int HORIZONTAL = 0;
	/**
	 * With VERTICAL the same code runs with width and height swapped, so lines become columns and
	 * lp.x holds the column offset.
	 */
	public static final int VERTICAL = 1;

	private int horizontalSpacing;
	private int verticalSpacing;
	private int orientation;
	/**
	 * Null unless debugDraw is set; drawChild checks it before outlining.
	 */
	private Paint debugPaint;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
		horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
		verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
		orientation = a.getInteger(R.styleable.FlowLayout_orientation, HORIZONTAL);
		if (a.getBoolean(R.styleable.FlowLayout_debugDraw, false)) {
			debugPaint = new Paint();
			debugPaint.setColor(Color.RED);
			debugPaint.setStyle(Paint.Style.STROKE);
		}
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = orientation == HORIZONTAL;
		int spec = horizontal ? widthMeasureSpec : heightMeasureSpec;
		int size = MeasureSpec.getSize(spec)
				- (horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom());
		// An UNSPECIFIED spec has no usable size, so in that case children wrap only on
		// layout_newLine.
		boolean wrap = MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED;

		// "length" runs along a line, "thickness" across the lines
		int lineLength = 0, lineThickness = 0, lineStart = 0, maxLength = 0, maxThickness = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Gone children take no space and keep their old lp.x and lp.y; onLayout skips them
			// too.
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int hSpacing = spacing(lp.horizontalSpacing, horizontalSpacing);
			int vSpacing = spacing(lp.verticalSpacing, verticalSpacing);
			int childLength = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
			int childThickness = horizontal ? child.getMeasuredHeight() : child.getMeasuredWidth();

			// lineLength already includes the spacing after the previous child, so the test counts
			// that gap. Example: size 100, children 40 wide, spacing 10: after two children
			// lineLength is 100, so the third (100 + 40 > 100) starts a new line. The lineLength >
			// 0 guard keeps the first child of a line in place even when it is wider than size or
			// has newLine set.
			if (lineLength > 0 && (lp.newLine || (wrap && lineLength + childLength > size))) {
				lineStart += lineThickness;
				lineLength = 0;
				lineThickness = 0;
			}
			// These offsets are relative to the padded area; onLayout adds the padding.
			lp.x = horizontal ? lineLength : lineStart;
			lp.y = horizontal ? lineStart : lineLength;
			// Taken before the spacing is added, so the last child's trailing gap is not part of
			// the measured size.
			maxLength = Math.max(maxLength, lineLength + childLength);
			maxThickness = Math.max(maxThickness, lineStart + childThickness);
			lineLength += childLength + (horizontal ? hSpacing : vSpacing);
			// The cross-axis spacing is folded into the line's thickness, so the next line starts
			// past the thickest child plus its spacing.
			lineThickness = Math.max(lineThickness, childThickness + (horizontal ? vSpacing : hSpacing));
		}

		int width = (horizontal ? maxLength : maxThickness) + getPaddingLeft() + getPaddingRight();
		int height = (horizontal ? maxThickness : maxLength) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	/**
	 * @return the child's own spacing when set, else the layout's
	 */
	private static int spacing(int own, int layout) {
		// -1 is the sentinel, so a child cannot ask for -1 px, but it can ask for 0 to remove the
		// layout's gap.
		return own != LayoutParams.NO_SPACING ? own : layout;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				int x = getPaddingLeft() + lp.x;
				int y = getPaddingTop() + lp.y;
				// Uses the sizes and positions from the last onMeasure; l, t, r and b are ignored.
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (debugPaint != null) {
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int hSpacing = spacing(lp.horizontalSpacing, horizontalSpacing);
			int vSpacing = spacing(lp.verticalSpacing, verticalSpacing);
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), debugPaint);
			// The outer rectangle adds both spacings at the right and bottom, whatever the
			// orientation.
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight() + hSpacing, child.getBottom() + vSpacing, debugPaint);
		}
		return more;
	}

	// Children inflated against another parent come with foreign LayoutParams; ViewGroup converts
	// them through these.
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Spacing not set on the child: the layout's spacing applies.
		 */
		static final int NO_SPACING = -1;

		int x;
		int y;
		int horizontalSpacing = NO_SPACING;
		int verticalSpacing = NO_SPACING;
		boolean newLine;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, NO_SPACING);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_verticalSpacing, NO_SPACING);
			newLine = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_newLine, false);
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Converting copies only width and height, so the child gets no spacing of its own and no
		 * newLine.
		 */
		public LayoutParams(ViewGroup.LayoutParams p) {
			super(p);
		}
	}
}
