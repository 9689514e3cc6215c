/*
 * Checks the small string helpers of StrUtil, including the edge cases that tell similar methods
 * apart.
 */
package discovery.common;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class StrUtilTest {

	@Test
	public void stringHelpers() {
		assertTrue(StrUtil.isNullOrEmpty(null));
		assertTrue(StrUtil.isNullOrEmpty(""));
		assertFalse(StrUtil.isNullOrEmpty(" "));

		// Without a separator the items are joined by a line break.
		assertEquals("[a\nb]", StrUtil.listToString("[", Arrays.asList("a", "b"), "]"));
		assertEquals("<a, b>", StrUtil.listToString("<", Arrays.asList("a", "b"), ">", ", "));
		// Empty items are left out, so no separator comes before "b".
		assertEquals("hb", StrUtil.listToString("h", Arrays.asList("", "b"), "", ","));

		assertTrue(StrUtil.isUniWord("abc_日本"));
		assertFalse(StrUtil.isUniWord("a-b"));
		assertFalse(StrUtil.isUniWord("a\\b"));

		// compareStringArray needs the same order, equalsArray only the same elements, and both
		// need equal lengths.
		assertTrue(StrUtil.compareStringArray(new String[] { "a", "b" }, new String[] { "a", "b" }));
		assertFalse(StrUtil.compareStringArray(new String[] { "a", "b" }, new String[] { "b", "a" }));
		assertFalse(StrUtil.compareStringArray(new String[] { "a" }, new String[] { "a", "b" }));
		assertTrue(StrUtil.equalsArray(new String[] { "a", "b" }, new String[] { "b", "a" }));
		assertFalse(StrUtil.equalsArray(new String[] { "a", "b" }, new String[] { "b", "c" }));
		assertFalse(StrUtil.equalsArray(new String[] { "a" }, new String[0]));

		assertEquals("cd", StrUtil.removeStartsWith("abcd", "ab"));
		// The prefix is removed only when the text starts with it.
		assertEquals("abcd", StrUtil.removeStartsWith("abcd", "b"));

		Calendar cal = Calendar.getInstance();
		// Month 0 is January, and the stamp is zero-padded as yyyy-MM-ddTHH:mm:ss.
		cal.set(2024, 0, 2, 15, 4, 5);
		assertEquals("2024-01-02T15:04:05", StrUtil.getTimeStamp(cal));
		assertTrue(StrUtil.getTimeStamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("07", StrUtil.k2(7));
		assertEquals("12", StrUtil.k2(12));
		assertEquals("7", StrUtil.ts(7));

		// Matches may overlap: "aa" is found at 0 and at 1 in "aaa".
		assertEquals(2, StrUtil.Count("aaa", "aa"));
		assertEquals(0, StrUtil.Count("abc", "x"));
		// A lone & is left as it is.
		assertEquals("&lt;a href=&quot;x&quot;&gt;&", StrUtil.convertEntity("<a href=\"x\">&"));

		// With true the search ignores case, so "ef" is found at 4; with false neither candidate
		// matches.
		assertEquals(4, StrUtil.indexOf("abcDEF", new String[] { "x", "ef" }, true));
		assertEquals(-1, StrUtil.indexOf("abcDEF", new String[] { "x", "ef" }, false));
		// An end past the length is clipped to the length.
		assertEquals("cde", StrUtil.substring("abcde", 2, 10));
		assertEquals("b", StrUtil.substring("abcde", 1, 2));
	}
}
