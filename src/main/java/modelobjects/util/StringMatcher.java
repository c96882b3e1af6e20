/*
 * Tests strings against patterns in which a wildcard character stands for any run of characters.
 * parsePattern breaks a pattern at its wildcards into a chain of pieces: a leading literal becomes
 * a starts-with test, a literal between two wildcards a contains test, a literal after the last
 * wildcard an ends-with test, and a pattern with no wildcard an equality test. CompoundMatcher
 * links two pieces so that the second starts where the first match ended. The file-pattern
 * variants choose case-insensitivity from the operating system name, which is cached in a static
 * field on first use.
 */
package modelobjects.util;

import java.io.Serializable;

public abstract class StringMatcher implements Serializable {


	public static boolean stringMatches(String input, String pattern) {

		return stringMatches(input, pattern, DEFAULT_WILDCARD_CHAR);
	}


	public static boolean stringMatches(String input, String pattern,
			char wildcardChar) {

		StringMatcher matcher = parsePattern(pattern, wildcardChar);

		return matcher.matchIndex(input) != -1;
	}


	public final boolean matches(String input) {

		return matchIndex(input) != -1;
	}



	public static StringMatcher parsePattern(String pattern) {

		return parsePattern(pattern, false, DEFAULT_WILDCARD_CHAR);
	}


	public static StringMatcher parsePattern(String pattern, char wildcardChar) {

		return parsePattern(pattern, false, wildcardChar);
	}


	public static StringMatcher parseFilePattern(String pattern) {

		return parseFilePattern(pattern, DEFAULT_WILDCARD_CHAR);
	}



	public static StringMatcher parseFilePattern(String pattern,
			char wildcardChar) {

		return parsePattern(pattern, getIgnoreFilenameCaseOnPlatform(),
				wildcardChar);
	}



	/**
	 * Computed once from the os.name property on the first call, true when the name starts with
	 * "Windows", and reused from the cached field afterwards.
	 */
	public static boolean getIgnoreFilenameCaseOnPlatform() {

		if (ignoreFilenameCaseOnPlatform == null) {
			String osName = System.getProperty("os.name");
			ignoreFilenameCaseOnPlatform = new Boolean(
					osName.startsWith("Windows"));
		}

		return ignoreFilenameCaseOnPlatform.booleanValue();
	}



	public static StringMatcher parsePattern(String pattern, boolean ignoreCase) {

		return parsePattern(pattern, ignoreCase, DEFAULT_WILDCARD_CHAR);
	}



	public static StringMatcher parsePattern(String pattern,
			boolean ignoreCase, char wildcardChar) {

		int iStartCompare;
		int iEndCompare;
		StringMatcher m1;
		StringMatcher m2;

		// Only the first wildcard is located here, and later wildcards are handled by recursing on
		// the rest of the pattern, so the pieces are built from left to right.
		iStartCompare = pattern.indexOf(wildcardChar);

		if (iStartCompare == -1) {
			return new FullMatcher(pattern, ignoreCase);
		}

		// A pattern whose only wildcard is its last character needs just a prefix test; for
		// example "ab*" becomes startsWith("ab"), and "*" alone becomes an empty prefix that
		// matches every input.
		if (iStartCompare == pattern.length() - 1) {

			return new StartsWithMatcher(pattern.substring(0, iStartCompare),
					ignoreCase);
		}

		// For "*ab*cd" the second wildcard is at 3, giving contains("ab") followed by the parse of
		// "*cd", which is endsWith("cd").
		if (iStartCompare == 0) { // wildcard is the first char
			iEndCompare = pattern.indexOf(wildcardChar, 1);

			if (iEndCompare == -1) {
				return new EndsWithMatcher(pattern.substring(1), ignoreCase);
			}

			m1 = new ContainsMatcher(pattern.substring(1, iEndCompare),
					ignoreCase);

			// "*ab*" ends right after the second wildcard, so the contains test alone decides the
			// match.
			if (iEndCompare == pattern.length() - 1) {
				return m1;
			}

			m2 = parsePattern(pattern.substring(iEndCompare), ignoreCase,
					wildcardChar);

			return new CompoundMatcher(m1, m2);
		}


		// For "ab*cd" this gives startsWith("ab") joined to the parse of "*cd"; the recursive call
		// keeps the wildcard so the remainder starts with it.
		m1 = new StartsWithMatcher(pattern.substring(0, iStartCompare),
				ignoreCase);
		m2 = parsePattern(pattern.substring(iStartCompare), ignoreCase,
				wildcardChar);

		return new CompoundMatcher(m1, m2);

	}


	/**
	 * Parses the first argument case-insensitively, prints the matcher chain, and prints the match
	 * index for an optional sample string.
	 */
	public static void main(String[] args) {

		StringMatcher matcher;

		if (args.length == 0) {
			System.out.println("Args:  <pattern> [ <sampleString> ]");

			return;
		}

		try {
			matcher = parsePattern(args[0], true, DEFAULT_WILDCARD_CHAR);

			System.out.println(matcher);

			if (args.length > 1) {
				System.out.println("Match index on \"" + args[1] + "\" = "
						+ matcher.matchIndex(args[1]));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Returns the index just past the matched text, or -1 when there is no match; the two-argument
	 * form begins at startIndex, which is how a compound passes on its position.
	 */
	abstract public int matchIndex(String input);

	abstract public int matchIndex(String input, int startIndex);

	private static final class FullMatcher extends StringMatcher {


		private String literal;
		private int literalLength;
		private boolean ignoreCase;

		FullMatcher(String literal, boolean ignoreCase) {
			this.literal = literal;
			this.literalLength = literal.length();
			this.ignoreCase = ignoreCase;
		}

		public int matchIndex(String input) {
			boolean matches;

			matches = (ignoreCase ? input.equalsIgnoreCase(literal) : input
					.equals(literal));

			return (matches ? literalLength : -1);
		}

		/**
		 * The whole input is compared, so only a start of 0 can succeed.
		 */
		public int matchIndex(String input, int startIndex) {
			return (startIndex == 0 ? matchIndex(input) : -1);
		}

		public String toString() {
			return "equals(\"" + literal + "\")";
		}
	}

	private static final class StartsWithMatcher extends StringMatcher {


		private String prefix;
		private int prefixLength;
		private boolean ignoreCase;

		StartsWithMatcher(String prefix, boolean ignoreCase) {
			this.prefix = prefix;
			this.prefixLength = prefix.length();
			this.ignoreCase = ignoreCase;
		}

		public int matchIndex(String input) {
			return matchIndex(input, 0);
		}
		public int matchIndex(String input, int startIndex) {
			boolean match;

			// String.regionMatches returns false when the region runs past the input, so a short
			// input yields -1 rather than an exception.
			match = input.regionMatches(ignoreCase, startIndex, prefix, 0,
					prefixLength);

			return (match ? prefixLength + startIndex : -1);
		}

		public String toString() {
			return "startsWith(\"" + prefix + "\")";
		}
	}

	private static final class EndsWithMatcher extends StringMatcher {

		private String suffix;
		private int suffixLength;
		private boolean ignoreCase;

		EndsWithMatcher(String suffix, boolean ignoreCase) {
			this.suffix = suffix;
			this.suffixLength = suffix.length();
			this.ignoreCase = ignoreCase;
		}

		public int matchIndex(String input) {
			boolean match;

			// When the input is shorter than the suffix the offset is negative, and regionMatches
			// returns false.
			match = input.regionMatches(ignoreCase, input.length()
					- suffixLength, suffix, 0, suffixLength);

			return (match ? input.length() : -1);
		}

		public int matchIndex(String input, int startIndex) {
			// The start position is used only to check that enough characters remain; the suffix
			// is always tested against the end of the input.
			return (input.length() - startIndex >= suffixLength ? matchIndex(input)
					: -1);
		}

		public String toString() {
			return "endsWith(\"" + suffix + "\")";
		}
	}

	private static final class ContainsMatcher extends StringMatcher {


		private String fragment;
		private int fragmentLength;
		private boolean ignoreCase;

		ContainsMatcher(String fragment, boolean ignoreCase) {
			this.fragment = fragment;
			this.fragmentLength = fragment.length();
			this.ignoreCase = ignoreCase;
		}

		public int matchIndex(String input) {
			return matchIndex(input, 0);
		}

		public int matchIndex(String input, int startIndex) {
			int index = -1;

			if (ignoreCase) {
				int n;
				int i;

				// n is the last index at which the fragment still fits; when the input is too
				// short the loop does not run and index stays -1.
				n = input.length() - fragmentLength;

				// The first matching position is taken, and no later occurrence is tried.
				for (i = startIndex; i <= n; ++i) {

					if (input.regionMatches(true, i, fragment, 0, fragmentLength)) {
						index = i;

						break;
					}
				}

			} else {
				index = input.indexOf(fragment, startIndex);
			}

			return (index == -1 ? -1 : index + fragmentLength);
		}

		public String toString() {
			return "contains(\"" + fragment + "\")";
		}
	}

	private static final class CompoundMatcher extends StringMatcher {

		private StringMatcher m1;
		private StringMatcher m2;

		CompoundMatcher(StringMatcher m1, StringMatcher m2) {
			this.m1 = m1;
			this.m2 = m2;
		}

		public int matchIndex(String input) {
			int index1 = m1.matchIndex(input) ;

			// The end of the first piece becomes the start of the second; "ab*cd" on "abxcd" gives
			// 2 from the prefix, then 5 from the suffix.
			return (index1 == -1 ? -1 : m2.matchIndex(input, index1));
		}

		public int matchIndex(String input, int startIndex) {
			int index1 = m1.matchIndex(input, startIndex);

			return (index1 == -1 ? -1 : m2.matchIndex(input, index1));
		}

		public String toString() {
			return m1 + " & " + m2;
		}
	}


	static final char DEFAULT_WILDCARD_CHAR = '*';


	/**
	 * Null until getIgnoreFilenameCaseOnPlatform first runs.
	 */
	private static Boolean ignoreFilenameCaseOnPlatform; 
}
