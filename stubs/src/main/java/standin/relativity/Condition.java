// Stand-in for the Relativity server: reader of the object query conditions the REST API takes.
package standin.relativity;

import java.util.Map;

/**
 * Evaluates a condition such as 'Name' == 'A' OR ('Artifact ID' != 7 AND 'Status' == 'Active')
 * against an object's field values. AND binds tighter than OR; quoted values take \' and \\.
 * An empty condition matches every object.
 */
final class Condition {
	private final String text;
	private int pos;

	private Condition(String text) {
		this.text = text == null ? "" : text;
	}

	static boolean matches(String condition, Map<String, Object> object) {
		Condition parser = new Condition(condition);
		if (parser.peek() == '\0') {
			return true;
		}
		boolean result = parser.or(object);
		if (parser.peek() != '\0') {
			throw new IllegalArgumentException("Unexpected text in condition at " + parser.pos + ": " + condition);
		}
		return result;
	}

	private boolean or(Map<String, Object> object) {
		boolean result = and(object);
		while (keyword("OR")) {
			result |= and(object);
		}
		return result;
	}

	private boolean and(Map<String, Object> object) {
		boolean result = comparison(object);
		while (keyword("AND")) {
			result &= comparison(object);
		}
		return result;
	}

	private boolean comparison(Map<String, Object> object) {
		if (peek() == '(') {
			pos++;
			boolean result = or(object);
			peek();
			expect(")");
			return result;
		}
		String field = quoted();
		peek();
		boolean equal;
		// Only == and != are read here; Relativity's condition syntax also has operators such as
		// IN and LIKE, which end in this error.
		if (text.startsWith("==", pos)) {
			equal = true;
		} else if (text.startsWith("!=", pos)) {
			equal = false;
		} else {
			throw new IllegalArgumentException("Expected == or != in condition at " + pos + ": " + text);
		}
		pos += 2;
		String value = peek() == '\'' ? quoted() : word();
		if (!object.containsKey(field)) {
			throw new IllegalArgumentException("Field '" + field + "' does not exist");
		}
		Object actual = object.get(field);
		if (actual instanceof Map) {
			actual = ((Map<?, ?>) actual).get("Name");
		}
		return value.equals(String.valueOf(actual)) == equal;
	}

	private String quoted() {
		peek();
		expect("'");
		StringBuilder sb = new StringBuilder();
		while (pos < text.length() && text.charAt(pos) != '\'') {
			char c = text.charAt(pos++);
			sb.append(c == '\\' && pos < text.length() ? text.charAt(pos++) : c);
		}
		expect("'");
		return sb.toString();
	}

	private String word() {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.' || text.charAt(pos) == '-')) {
			pos++;
		}
		if (start == pos) {
			throw new IllegalArgumentException("Expected a value in condition at " + pos + ": " + text);
		}
		return text.substring(start, pos);
	}

	private boolean keyword(String keyword) {
		if (peek() != '\0' && text.regionMatches(true, pos, keyword, 0, keyword.length())) {
			pos += keyword.length();
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!text.startsWith(token, pos)) {
			throw new IllegalArgumentException("Expected " + token + " in condition at " + pos + ": " + text);
		}
		pos += token.length();
	}

	/** Skips blanks and returns the next character, '\0' at the end. */
	private char peek() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length() ? text.charAt(pos) : '\0';
	}
}
