// Stand-in for the graph database's query language, which can't be had here: a condition such as
// "@nodetype = 'Day' and (label = '2017-06-01' or not @degree > 2);". Names are resolved by the
// caller: words starting with '@' name system values, other words attributes. A quote inside a quoted
// string is doubled: 'o''brien'.
package com.tibco.tgdb.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TGQueryCondition {

	private static final Pattern TOKEN = Pattern.compile("\\s*(?:('(?:[^']|'')*'|\"(?:[^\"]|\"\")*\")|(-?\\d+(?:\\.\\d+)?)|(<>|!=|<=|>=|=|<|>|\\(|\\)|;)|([@A-Za-z_][\\w.@]*))");

	private final List<String> tokens = new ArrayList<>();
	private int position = 0;
	private Function<String, Object> resolver = null;

	private TGQueryCondition(String condition) throws Exception {
		Matcher matcher = TOKEN.matcher(condition);
		int end = 0;
		while (matcher.find() && matcher.start() == end) {
			end = matcher.end();
			if (!";".equals(matcher.group().trim())) {
				tokens.add(matcher.group().trim());
			}
		}
		if (!condition.substring(end).trim().isEmpty()) {
			throw new Exception("Illegal condition near : " + condition.substring(end).trim());
		}
	}

	/**
	 * Parses the condition once to check it; a malformed one throws.
	 */
	public static TGQueryCondition parse(String condition) throws Exception {
		TGQueryCondition parsed = new TGQueryCondition(condition);
		parsed.evaluate(name -> null);
		return parsed;
	}

	public synchronized boolean evaluate(Function<String, Object> resolver) throws Exception {
		this.resolver = resolver;
		this.position = 0;
		boolean result = or();
		if (position != tokens.size()) {
			throw new Exception("Unexpected token : " + tokens.get(position));
		}
		return result;
	}

	private boolean or() throws Exception {
		boolean result = and();
		while (accept("or")) {
			result = and() | result;
		}
		return result;
	}

	private boolean and() throws Exception {
		boolean result = not();
		while (accept("and")) {
			result = not() & result;
		}
		return result;
	}

	private boolean not() throws Exception {
		if (accept("not")) {
			return !not();
		}
		if (accept("(")) {
			boolean result = or();
			if (!accept(")")) {
				throw new Exception("Missing )");
			}
			return result;
		}
		Object left = operand();
		String operator = token();
		return compare(left, operator, operand());
	}

	private Object operand() throws Exception {
		String token = token();
		char first = token.charAt(0);
		if (first == '\'' || first == '"') {
			return token.substring(1, token.length() - 1).replace("" + first + first, "" + first);
		}
		if (Character.isDigit(first) || first == '-') {
			return Double.valueOf(token);
		}
		if (Character.isLetter(first) || first == '@' || first == '_') {
			return resolver.apply(token);
		}
		throw new Exception("Unexpected token : " + token);
	}

	private static boolean compare(Object left, String operator, Object right) throws Exception {
		if (left == null || right == null) {
			return "<>".equals(operator) || "!=".equals(operator) ? left != right : false;
		}
		int order;
		if (left instanceof Number || right instanceof Number) {
			try {
				order = Double.compare(Double.parseDouble(left.toString()), Double.parseDouble(right.toString()));
			} catch (NumberFormatException e) {
				order = left.toString().compareTo(right.toString());
			}
		} else {
			order = left.toString().compareTo(right.toString());
		}
		switch (operator) {
		case "=":
			return order == 0;
		case "<>":
		case "!=":
			return order != 0;
		case "<":
			return order < 0;
		case ">":
			return order > 0;
		case "<=":
			return order <= 0;
		case ">=":
			return order >= 0;
		default:
			throw new Exception("Unknown operator : " + operator);
		}
	}

	private boolean accept(String expected) {
		if (position < tokens.size() && tokens.get(position).equalsIgnoreCase(expected)) {
			position++;
			return true;
		}
		return false;
	}

	private String token() throws Exception {
		if (position >= tokens.size()) {
			throw new Exception("Unexpected end of condition");
		}
		return tokens.get(position++);
	}
}
