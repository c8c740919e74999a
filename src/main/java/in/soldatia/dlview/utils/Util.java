package in.soldatia.dlview.utils;

import android.graphics.BitmapFactory;
import android.widget.ImageView;
import android.widget.Spinner;

public class Util {
	/**
	 * Position of the entry whose text equals text, or 0 when none does.
	 */
	public static int spinnerIndex(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(text)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Shows the photo file at path, decoded scaled down to the view's size when it has one.
	 */
	public static void setPic(ImageView imageView, String path) {
		int targetW = imageView.getWidth();
		int targetH = imageView.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int scaleFactor = 1;
		if (targetW > 0 && targetH > 0) {
			scaleFactor = Math.min(options.outWidth / targetW, options.outHeight / targetH);
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
	}
}
