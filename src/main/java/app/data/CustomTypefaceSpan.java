package app.data;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures its text in the given typeface; a null typeface leaves the paint alone.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

	 public final Typeface typeface;

	 public CustomTypefaceSpan(Typeface typeface) {
	 this.typeface = typeface;
	 }

	 @Override
	 public void updateDrawState(TextPaint paint) {
	 if (typeface != null) paint.setTypeface(typeface);
	 }

	 /**
	  * Measuring with the same typeface keeps the measured width in step with what updateDrawState
	  * draws.
	  */
	 @Override
	 public void updateMeasureState(TextPaint paint) {
	 if (typeface != null) paint.setTypeface(typeface);
	 }
}
