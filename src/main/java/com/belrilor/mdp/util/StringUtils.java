package com.belrilor.mdp.util;

/**
 * Replacement of literal text (no regular expressions).
 */
public class StringUtils
{
	/**
	 * @return s with every occurrence of target replaced by replacement.
	 */
	public static String replaceAll(String s, String target, String replacement)
	{
		// An empty target would match at every position, so s is returned unchanged.
		if (s == null || target == null || target.length() == 0)
			return s;
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = s.indexOf(target, start)) != -1)
		{
			sb.append(s.substring(start, pos)).append(replacement);
			// The search resumes after the match, so matches do not overlap and the replacement is
			// not searched again: "aaa", "aa", "b" gives "ba".
			start = pos + target.length();
		}
		sb.append(s.substring(start));
		return sb.toString();
	}

	/**
	 * @return s with the first occurrence of target replaced by replacement.
	 */
	public static String replaceFirst(String s, String target, String replacement)
	{
		if (s == null || target == null || target.length() == 0)
			return s;
		int pos = s.indexOf(target);
		if (pos == -1)
			return s;
		return s.substring(0, pos) + replacement + s.substring(pos + target.length());
	}
}
