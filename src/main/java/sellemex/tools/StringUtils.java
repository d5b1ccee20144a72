package sellemex.tools;

/** String checks of the reports. */
public class StringUtils {

	/** True when any of the strings holds a Chinese, Japanese or Korean character. */
	public static boolean isAnyStringCJK(String... strings) {
		for (String s : strings) {
			if (s == null)
				continue;
			for (int i = 0; i < s.length(); ) {
				int cp = s.codePointAt(i);
				Character.UnicodeScript script = Character.UnicodeScript.of(cp);
				if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
						|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL)
					return true;
				i += Character.charCount(cp);
			}
		}
		return false;
	}
}
