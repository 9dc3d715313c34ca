/*
 * Gives a button a background built from flat colors: a disabled color, a normal color and a
 * pressed shade 20% darker, wrapped in a ripple tinted with the theme's highlight color on
 * Lollipop and later. Only the constructors that receive an AttributeSet build this background, so
 * a button made in code with just a Context keeps the default Button background.
 */
package com.telnerix.ess.zongtrack.UI.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.telnerix.ess.zongtrack.R;

/** Button whose background colors are read from the {@link R.styleable#ZongButton} attributes. */
public final class ZongButton extends Button {

	public ZongButton(Context context) {
		super(context);
		this.init(); }


	public ZongButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
		this.setAttrs(attrs);}


	public ZongButton (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
		this.setAttrs(attrs);}



	private void init() { }

	/**
	 * buttonColor holds the normal color and buttonColorDisabled the disabled color, and both fall
	 * back to app colors when unset. The TypedArray is recycled in finally, even if building the drawable
	 * throws.
	 */
	private final void setAttrs(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ZongButton);
		try {
			//init to default values
			int normalColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
			int disableColor = ContextCompat.getColor(getContext(), R.color.colorDarkGrey);
			//init with attributes
			normalColor = a.getColor(R.styleable.ZongButton_buttonColor, normalColor);
			disableColor = a.getColor(R.styleable.ZongButton_buttonColorDisabled, disableColor);


			StateListDrawable drawable = new StateListDrawable ();

			// A StateListDrawable uses the first entry whose states match, so disabled is checked
			// first; an enabled, unpressed button matches the second entry and a pressed one the
			// third.
			drawable.addState ( new int[] { -android.R.attr.state_enabled }, new ColorDrawable (disableColor) );
			drawable.addState ( new int[] { -android.R.attr.state_pressed }, new ColorDrawable (normalColor) );
			// Pressed shade scales each channel by 0.8, for example red 200 becomes 160.
			drawable.addState ( new int[] { android.R.attr.state_pressed }, new ColorDrawable( darkenColor ( normalColor, 0.8f ) ) );

			Drawable background;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				TypedValue outValue = new TypedValue();

				Context context = getContext();
				Resources.Theme theme = context.getTheme();

				// resolveAttribute with true follows references, so outValue.resourceId names the
				// highlight color resource passed to ContextCompat.getColor.
				theme.resolveAttribute(android.R.attr.colorControlHighlight, outValue, true);
				// With a null mask the ripple is clipped to the state list drawable's content.
				RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(ContextCompat.getColor(getContext(), outValue.resourceId)), drawable, null);

				background = rippleDrawable;
			} else {
				background = drawable;
			}

			setBackground(background);

		}

		finally {
			a.recycle();
		}
	}

	/**
	 * Scales red, green and blue by the factor and keeps alpha; the cast truncates, so with 0.8
	 * the color 0xFF3366CC gives 51→40, 102→81 and 204→163. Math.max holds a channel at 0 if the
	 * product is negative.
	 */
	private int darkenColor(int color, float factor) {
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		red = Math.max((int)((float)red * factor), 0);
		green = Math.max((int)((float)green * factor), 0);
		blue = Math.max((int)((float)blue * factor), 0);
		return Color.argb(alpha, red, green, blue);
	}
}
