/*
 * Checks StringUtils' email and user-name validators with one accepted value each and a set of
 * rejected ones, null and empty included; a failing rejection names the offending input as the
 * assertion message.
 */
package com.bravifen.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void emailDecidesRegistrationAndLoginType() {
		assertTrue(StringUtils.isEmail("li.ming+1@mail.example.com"));
		for (String s : new String[] { null, "", "liming", "li@ming", "@example.com", "li ming@example.com",
				"li@example.c", "li@@example.com" }) {
			assertFalse(s, StringUtils.isEmail(s));
		}
	}

	@Test
	public void userNameAllowsLettersDigitsUnderscoreAndChinese() {
		assertTrue(StringUtils.checkUserName("小明_Tom01"));
		for (String s : new String[] { null, "", "Tom Lee", "Tom!", "li@ming" }) {
			assertFalse(s, StringUtils.checkUserName(s));
		}
	}
}
