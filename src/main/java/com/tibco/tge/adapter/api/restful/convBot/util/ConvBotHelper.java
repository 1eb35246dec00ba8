/*
 * Static helpers for the bot: evaluating a JavaScript function through the javax.script API,
 * splitting comma-separated lists, and classifying a string by the narrowest numeric type that
 * parses it.
 */
package com.tibco.tge.adapter.api.restful.convBot.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ConvBotHelper {
	
	/**
	 * Creates a new JavaScript engine on each call, so no script state carries over between calls.
	 * It evaluates js and then invokes the named function with the single argument, and a null
	 * script gives null.
	 */
	public static Object executeJs(String js, String function, Object argument) throws Exception {
		if (js == null) {
			return null;
		}
		
		ScriptEngineManager manager = new ScriptEngineManager();
	    ScriptEngine engine = manager.getEngineByName("JavaScript");
	    engine.eval(js);
	    Invocable inv = (Invocable)engine;    
	    return inv.invokeFunction(function, argument);
	}

	/**
	 * A null input gives an empty list; otherwise the string is split on commas, e.g. "a,b,c"
	 * gives [a, b, c]. Trailing empty items are dropped by String.split.
	 */
	public static List<String> split(String states) {
		String[] items = null;
		if (states != null) {
			items =	states.split("[,]");
		}
		return items != null ? Arrays.asList(items) : new ArrayList<String>();
	}
	
	/**
	 * Check if a string is an int, long, float, double or plain string
	 */
	public static String findType(String sample) {
		// Tries the types from narrowest to widest, so "42" gives "int", "3000000000" overflows
		// int and gives "long", "1.5" gives "float", and "abc" gives "String".
		try {
			 //Checking for Integer.
			Integer.parseInt(sample);
			return "int";
		} catch (NumberFormatException ne1) {
			try {
				//Checking for Long.
				Long.parseLong(sample);
				return "long";
			} catch (NumberFormatException ne2) {
				try {
					//Checking for Float.
					Float.parseFloat(sample);
					return "float";
				} catch (NumberFormatException ne3) {
					try {
						//Checking Double.
						Double.parseDouble(sample);
						return "double";
					} catch (NumberFormatException e) {
						return "String";
					}
				}
			}
		}
	}
}
