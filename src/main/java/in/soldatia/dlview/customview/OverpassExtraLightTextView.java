package in.soldatia.dlview.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Overpass Extra light Text View
 */

@SuppressLint("AppCompatCustomView")
public class OverpassExtraLightTextView extends TextView {

	public OverpassExtraLightTextView(Context context) {
		super(context);
		init();
	}

	public OverpassExtraLightTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverpassExtraLightTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * All three constructors call this so the font applies however the view is created.
	 * Typeface.BOLD requests bold, so this extra light face is still drawn with the bold style flag.
	 */
	private void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/overpass_extra_light.ttf");
		setTypeface(tf, Typeface.BOLD);
	}
}
