package discovery.common;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

//======================================================================
/**
 * String に対するユーティリティクラス
 */
public class StrUtil {

	public static boolean isNullOrEmpty(String str) {
		if( str == null || str.isEmpty() ) return true;
		return false;
	}
		
	/**
	 * List<String>を文字列に変換する。
	 * Listの各要素の間に \n を挟み、その前後にheaderとfooterを追加する
	 * @param header
	 * @param list
	 * @param footer
	 * @return
	 */
	public static String listToString(String header, List<String> list, String footer) {
		return listToString(header, list, footer, "\n");
	}

	/**
	 * List<String>を文字列に変換する。
	 * Listの各要素の間に指定された文字列を挟み、その前後にheaderとfooterを追加する
	 * @param header
	 * @param list
	 * @param footer
	 * @param dlm 挟む文字列
	 * @return
	 */
	public static String listToString(String header, List<String> list, String footer, String dlm) {
		StringBuffer sb = new StringBuffer();
		Iterator<String> it = list.iterator();
		while(it.hasNext()) {
			// The delimiter check uses the buffer length, so a leading empty element adds no
			// delimiter before the next one.
			if(sb.length() > 0) sb.append(dlm);
			sb.append(it.next());
		}
		// The header is inserted after the join, so it does not affect the check on the buffer
		// length.
		sb.insert(0, header);
		sb.append(footer);
		return sb.toString();
	}

	/**
	 * 記号を含まない単語かどうかを判断する
	 * @param str
	 * @return
	 */
	public static boolean isUniWord(String str) {

		// Pattern.quote makes the characters literal inside \Q...\E within the class. A null str
		// throws NullPointerException.
		return !str.matches(".*["
			+Pattern.quote("!#$%&'()-=^~|@`[]{};:+*.,<>?\"\\")
			+"].*");
	}

	/**
	 * 文字列の配列を比較する。
	 * @param lhs 比較する文字列配列１。順番も見る
	 * @param rhs 比較する文字列配列２
	 * @return trueなら完全一致、falseなら不一致
	 */
	static public boolean compareStringArray(String[] lhs, String[] rhs)
	{
		if (lhs.length != rhs.length) {
			return false;
		}
		for (int i = 0; i < lhs.length; ++i) {
			if (!lhs[i].equals(rhs[i])) {
				return false;
			}
		}
		return true;
	}
	
	// 冒頭の文字列を削除
	public static String removeStartsWith(String org, String prefix) {
		String ret = null;
		if(org.startsWith(prefix)) {
			int pos = prefix.length();
			ret = org.substring(pos);
		}
		else {
			ret = org;
		}
		return ret;
	}
	
	/**
	 * 現在のタイムスタンプを取得
	 * @return
	 */
	public static String getTimeStamp() {
		return getTimeStamp(Calendar.getInstance());
	}
	/**
	 * 指定したカレンダーのタイムスタンプを取得
	 * @return
	 */
	public static String getTimeStamp(Calendar cal) {
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH)+1;
		int d = cal.get(Calendar.DATE);
		int H = cal.get(Calendar.HOUR_OF_DAY); // hour of day(24 hours), not "HOUR"
		int M = cal.get(Calendar.MINUTE);
		int S = cal.get(Calendar.SECOND);
		return ts(y)+"-"+k2(m)+"-"+k2(d)+"T"+k2(H)+":"+k2(M)+":"+k2(S);
	}
	public static String k2(int val) {
		return (val < 10)?("0"+ts(val)):ts(val);
	}
	public static String ts(int val) {
		return Integer.toString(val);
	}
	
	/**
	 * 文字列の中に文字列がいくつ含まれているかカウントする
	 * @param target 検索対象の文字列
	 * @param s 数える文字列
	 * @return 含まれている数
	 */
	public static int Count(String target, String s)
	{
		int count = 0;
		// Searching again from i+1 counts overlapping matches, e.g. "aa" in "aaa" gives 2. An
		// empty s gives target.length()+1.
		for(int i = target.indexOf(s); i >= 0; i = target.indexOf(s,i+1))
		{
			count++;
		}
		return count;
	}
	
	/**
	 * 配列同士を比較する
	 * @param expect 期待値
	 * @param actual 実測値
	 * @return 結果の一致、非一致
	 */
	static public boolean equalsArray(String[] expect, String[] actual) {
		if (expect.length!=actual.length) {
			return false;
		}
		// Both arrays are sorted in place, so the caller's arrays change. Order is ignored in the
		// comparison.
		Arrays.sort(expect);
		Arrays.sort(actual);
		for(int i=0; i<expect.length; i++) {
			if (!expect[i].equals(actual[i])) {
				return false;
			}
		}
		return true;
	}

	public static String convertEntity(String str) 
	{
		// '&' is not escaped, so this output is not full HTML escaping.
		str = str.replace("<","&lt;");
		str = str.replace(">","&gt;");
		str = str.replace("\"","&quot;");
		return str;
	}
	
	/**
	 * 与えられた文字列配列の要素を、指定された文字列から最初に検索し、その位置を取得する。
	 * 検索文字列は、ignoreCase によって大文字/小文字を無視するかどうか決定される。
	 * @param target 検索対象の文字列
	 * @param strings 検索したい文字列の配列 
	 * @param ignoreCase 大文字/小文字を無視するかするものか（false : 無視しない）
	 * @return 検索文字列が最初に現れた位置を返す。マッチするものがなければ -1 を返す。
	 */
	public static int indexOf(String target, String[] strings, boolean ignoreCase) {
		if(ignoreCase) target = target.toLowerCase();
		for(String str0 : strings) {
			String str = (ignoreCase)?(str0.toLowerCase()):str0;
			int pos = target.indexOf(str);
			// Returns the position of the first string in the array that matches, not the earliest
			// position in target.
			if(pos >= 0) return pos;
		}
		return -1;
	}
	
	//------------------------------------------------------------------------
	/**
	 * スライス文字列の取得
	 * 戻り値：スライスされた文字列
	 * 引数１：スライス元文字列
	 * 引数２：開始位置
	 * 引数３：終了位置
	 */
	public static String substring(String target, int start, int end) {
		int length = target.length();
		// Only the end is clamped. A start that is negative or past the end still throws.
		if(end > length) end = length;
		return target.substring(start, end);
	}
}
