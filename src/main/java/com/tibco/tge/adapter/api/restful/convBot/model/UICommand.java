/*
 * Holds a command name with named argument expressions and packs them into a map with "command"
 * and "arguments" entries. When getData gets both a data name and a data object, it wraps each
 * expression in a JS function whose parameter has that name and runs it over the data through
 * ConvBotHelper.executeJs.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.util.ConvBotHelper;

import java.util.HashMap;
import java.util.Map;

public class UICommand {

	private String command = null;
	/**
	 * Argument name to JS expression source; setArgument with a name already present replaces the
	 * earlier expression.
	 */
	private Map<String, String> argumentsExpr = new HashMap<String, String>();
	
	public UICommand(String command) {
		
		setCommand(command);
	}
	
	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
	
	public String getArgument(String name) {
		return this.argumentsExpr.get(name);
	}
	
	public void setArgument(String argument, String jsExpr) {
		
		this.argumentsExpr.put(argument, jsExpr);
	}
	
	
	public Object getData() throws Exception {
		return getData(null, null);
	}
	
	public Object getData(String dataname, Object data) throws Exception {
	
		Map<String, Object> arguments = new HashMap<String, Object>();
		
		// If either input is null, no script runs and the arguments keep the raw expression
		// strings.
		if(dataname == null || data == null) {
			arguments.putAll(argumentsExpr);
		} else {
			
			for(String argumentName : argumentsExpr.keySet()) {
				
				// With dataname "item" and expression "item.id" this gives function
				// buildCommand(item) { return item.id; }, and what executeJs returns becomes the
				// argument value.
				String js = String.format("function buildCommand(%s) { return %s; }", dataname, argumentsExpr.get(argumentName));
				
				System.out.println("[UICommand::getData] js function : " + js);
				
				Object argument = ConvBotHelper.executeJs(js, "buildCommand", data);
				arguments.put(argumentName, argument);
				
				System.out.println("[UICommand::getData] transformed argument : " + argument);
			}
		} 
		
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("command", this.command);
		ret.put("arguments", arguments);
		
		return ret;
	}
}
