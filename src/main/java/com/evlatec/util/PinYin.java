/*
 * getPinYin looks up each character with pinyin4j, set to lowercase with no tone marks, and joins
 * the readings into one string.
 */
package com.evlatec.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.UnsupportedEncodingException;

/**
 * Turns a Chinese city name into the lowercase pinyin the weather API takes, e.g. 北京 to beijing.
 */
public class PinYin {

	public static String getPinYin(String name) throws UnsupportedEncodingException {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder sb = new StringBuilder();
		try {
			// A character with several readings contributes only its first, so a polyphonic
			// character may come out in a reading that differs from the city's usual one.
			for (char c : name.toCharArray()) {
				String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyin != null && pinyin.length > 0) {
					sb.append(pinyin[0]);
				} else if (!Character.isWhitespace(c)) {
					sb.append(Character.toLowerCase(c));
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// The library's checked format exception is rethrown as the
			// UnsupportedEncodingException this method declares.
			throw new UnsupportedEncodingException(e.getMessage());
		}
		return sb.toString();
	}
}
