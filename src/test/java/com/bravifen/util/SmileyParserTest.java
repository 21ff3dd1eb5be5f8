/*
 * Checks SmileyParser against the app's own list of smiley texts: each entry, written after "hi"
 * and separated by single spaces, must become exactly one ImageSpan with a drawable covering
 * precisely that text, and null input must give an empty result.
 */
package com.bravifen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.bravifen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmileyParserTest {

	@Test
	public void everySmileyTextBecomesOneImageAndNullBecomesEmpty() {
		Application app = RuntimeEnvironment.getApplication();
		String[] texts = app.getResources().getStringArray(R.array.default_smiley_texts);
		SmileyParser parser = SmileyParser.getInstance(app);
		StringBuilder text = new StringBuilder("hi");
		for (String smiley : texts) {
			text.append(' ').append(smiley);
		}
		Spanned spanned = (Spanned) parser.addSmileySpans(text);
		ImageSpan[] spans = spanned.getSpans(0, spanned.length(), ImageSpan.class);
		assertEquals(texts.length, spans.length);
		// "hi" and one space put the first smiley at 3; each next one starts its predecessor's
		// length plus one space later, e.g. a two-character first smiley puts the second at 6. The
		// loop expects getSpans to return the spans in text order.
		int start = 3;
		for (int i = 0; i < texts.length; i++) {
			assertEquals(start, spanned.getSpanStart(spans[i]));
			assertEquals(start + texts[i].length(), spanned.getSpanEnd(spans[i]));
			assertNotNull(spans[i].getDrawable());
			start += texts[i].length() + 1;
		}
		assertEquals(0, parser.addSmileySpans(null).length());
	}
}
