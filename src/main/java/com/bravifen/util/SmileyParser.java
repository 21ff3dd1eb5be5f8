/*
 * Builds, once per process, a table from each smiley text to its drawable and one regular
 * expression that matches any of those texts. addSmileySpans runs that expression over a text and
 * covers each match with an ImageSpan of the matching drawable. The table and the pattern are both
 * made in the constructor from the same leading texts, so every match is a key in the table.
 */
package com.bravifen.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.bravifen.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the smiley texts of R.array.default_smiley_texts into their images. The n-th text goes
 * with the n-th drawable of DEFAULT_SMILEY_RES_IDS; the emotion grid offers them in the same
 * order.
 */
public class SmileyParser {

	private static final int[] DEFAULT_SMILEY_RES_IDS = {
			R.drawable.emo_im_angel,
			R.drawable.emo_im_cool,
			R.drawable.emo_im_crying,
			R.drawable.emo_im_embarrassed,
			R.drawable.emo_im_foot_in_mouth,
			R.drawable.emo_im_happy,
			R.drawable.emo_im_heart,
			R.drawable.emo_im_kissing,
			R.drawable.emo_im_laughing,
			R.drawable.emo_im_lips_are_sealed,
			R.drawable.emo_im_money_mouth,
			R.drawable.emo_im_sad,
			R.drawable.emo_im_surprised,
			R.drawable.emo_im_tongue_sticking_out,
			R.drawable.emo_im_undecided,
			R.drawable.emo_im_winking,
			R.drawable.emo_im_wtf,
			R.drawable.emo_im_yelling };

	private static SmileyParser instance = null;

	private final Context context;
	private final HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>();
	private final Pattern pattern;

	/**
	 * The first caller's application context is kept for the life of the process; contexts passed
	 * by later callers are ignored.
	 */
	public static synchronized SmileyParser getInstance(Context context) {
		if (instance == null) {
			instance = new SmileyParser(context.getApplicationContext());
		}
		return instance;
	}

	private SmileyParser(Context context) {
		this.context = context;
		String[] texts = context.getResources().getStringArray(R.array.default_smiley_texts);
		// Only pairs present on both sides are used: 20 texts and 18 drawables give 18 smileys,
		// and the last two texts never match.
		int count = Math.min(texts.length, DEFAULT_SMILEY_RES_IDS.length);
		String[] sorted = Arrays.copyOf(texts, count);
		for (int i = 0; i < count; i++) {
			// A text listed twice keeps the drawable of its later position.
			smileyToRes.put(texts[i], DEFAULT_SMILEY_RES_IDS[i]);
		}
		// Longer texts first, so ":-))" is not read as ":-)" followed by ")".
		Arrays.sort(sorted, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String text : sorted) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			// quote makes regex signs inside a smiley text match literally.
			regex.append(Pattern.quote(text));
		}
		// With no texts there is no pattern, and addSmileySpans returns the text unchanged in a
		// new builder.
		pattern = regex.length() == 0 ? null : Pattern.compile(regex.toString());
	}

	/**
	 * The text with every smiley text shown as its image; "" for null.
	 */
	public CharSequence addSmileySpans(CharSequence text) {
		if (text == null) {
			return "";
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		if (pattern != null) {
			Matcher matcher = pattern.matcher(text);
			while (matcher.find()) {
				int resId = smileyToRes.get(matcher.group());
				builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
