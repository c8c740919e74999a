package in.soldatia.dlview.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Overpass Bold Text View
 */

@SuppressLint("AppCompatCustomView")
public class OverpassBoldTextView extends TextView {

	public OverpassBoldTextView(Context context) {
		super(context);
		init();
	}

	public OverpassBoldTextView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public OverpassBoldTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * All three constructors call this so the font is applied however the view is inflated or
	 * built. setTypeface with Typeface.BOLD asks for bold on top of the loaded face.
	 */
	private void init() {
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/overpass_bold.ttf");
		setTypeface(tf, Typeface.BOLD);
	}
}
