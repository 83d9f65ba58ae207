// Stand-in for the Discover GraphQL API: reader of the query documents the client sends.
package standin.discover;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Parses a GraphQL operation (selections, arguments, literal values); enum values read as strings. */
final class GraphQl {

	/** A selected field with its arguments and sub-selections. */
	static final class Field {
		final String name;
		final Map<String, Object> args;
		final List<Field> selections;

		Field(String name, Map<String, Object> args, List<Field> selections) {
			this.name = name;
			this.args = args;
			this.selections = selections;
		}
	}

	/** A request the schema rejects as a whole (syntax, unknown field or argument). */
	static final class Invalid extends RuntimeException {
		Invalid(String message) {
			super(message);
		}
	}

	/** The operation type ("query" or "mutation") and its top-level selections. */
	final String operation;
	final List<Field> fields;

	private final String text;
	private int pos;

	GraphQl(String text) {
		this.text = text;
		skip();
		String op = "query";
		if (peek() != '{') {
			op = name();
			if (!op.equals("query") && !op.equals("mutation")) {
				throw new Invalid("Unknown operation type " + op);
			}
			// After an operation name the parser expects '{' at once, so variable definitions such
			// as query Q($id: ID), which GraphQL allows there, end in Invalid in this stub.
			if (peek() != '{') {
				name();
			}
		}
		operation = op;
		fields = selections();
		if (pos < text.length()) {
			throw new Invalid("Unexpected text at " + pos);
		}
	}

	private List<Field> selections() {
		expect('{');
		List<Field> list = new ArrayList<>();
		while (peek() != '}') {
			// Unlike GraphQL, this stub accepts no alias (alias: field), fragment spread (...) or
			// directive (@include) on a selection; each of them ends in Invalid when name() meets
			// the ':', '.' or '@'.
			String name = name();
			Map<String, Object> args = new LinkedHashMap<>();
			if (peek() == '(') {
				expect('(');
				while (peek() != ')') {
					String arg = name();
					expect(':');
					args.put(arg, value());
				}
				expect(')');
			}
			List<Field> sub = peek() == '{' ? selections() : new ArrayList<>();
			list.add(new Field(name, args, sub));
		}
		expect('}');
		return list;
	}

	private Object value() {
		char c = peek();
		if (c == '"') {
			return string();
		} else if (c == '[') {
			expect('[');
			List<Object> list = new ArrayList<>();
			while (peek() != ']') {
				list.add(value());
			}
			expect(']');
			return list;
		} else if (c == '{') {
			expect('{');
			Map<String, Object> map = new LinkedHashMap<>();
			while (peek() != '}') {
				String key = name();
				expect(':');
				map.put(key, value());
			}
			expect('}');
			return map;
		} else if (c == '-' || Character.isDigit(c)) {
			int start = pos;
			pos++;
			while (pos < text.length() && "0123456789.eE+-".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			skip();
			return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}
		// A variable reference such as $id is not a value here, unlike GraphQL, so name() throws
		// Invalid on the '$'.
		String word = name();
		switch (word) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			default:
				return word;
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		pos++;
		while (true) {
			if (pos >= text.length()) {
				throw new Invalid("Unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				break;
			}
			if (c == '\\') {
				char e = text.charAt(pos++);
				switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		skip();
		return sb.toString();
	}

	private String name() {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
			pos++;
		}
		if (start == pos) {
			throw new Invalid("Expected a name at " + pos + " but found '" + peek() + "'");
		}
		String name = text.substring(start, pos);
		skip();
		return name;
	}

	private void expect(char c) {
		if (peek() != c) {
			throw new Invalid("Expected '" + c + "' at " + pos + " but found '" + peek() + "'");
		}
		pos++;
		skip();
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	/** Whitespace, commas and comments are insignificant in GraphQL. */
	private void skip() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (c == '#') {
				while (pos < text.length() && text.charAt(pos) != '\n') {
					pos++;
				}
			} else if (Character.isWhitespace(c) || c == ',') {
				pos++;
			} else {
				break;
			}
		}
	}
}
