/*
 * Links a step of a conversation to the dialogs before and after it.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

public interface Action {
	
	public String getId();
	

	public Dialog nextDialog();
	

	public Dialog previousDialog();
	

	public boolean notifyListener();	
}
