/*
 * Holds the values of one request key of an action entry: for "select" an ActionSelect that builds
 * option entries, and for any other key a flat list of values. fromJson may be called repeatedly
 * on the same instance and appends each time, and contains treats "*" among the values as a
 * wildcard.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionProperty {

	private boolean isSelect = false;
	private Object content = null;
	
	public ActionProperty() {
	}
	
	public boolean contains(Object obj) {
		
		if(isSelect) {
			
			return ((ActionSelect)content).containValue(obj);
		} else {
			
			@SuppressWarnings("unchecked")
			List<Object> actionValues = ((List<Object>)content);
			
			if(!actionValues.contains(obj) && !actionValues.contains("*")) {
				return false;
			}
		}
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	public List<Object> getValueList() {
		// Only valid for non-select properties; for "select" the content is an ActionSelect and
		// this cast fails.
		return (List<Object>)content;
	}
	
	public ActionSelect getSelect() {
		return (ActionSelect)this.content;
	}
	
	@SuppressWarnings("unchecked")
	public ActionProperty fromJson(String requestKey, JSONObject jsonAction) {
		
		ArrayList<Object> requestValues = new ArrayList<Object>();
		ActionSelect select = null;
		// A JSON array contributes each of its elements; any other value, a single string
		// included, becomes a one-element list.
		Object valueObj = jsonAction.get(requestKey);
		
		if(valueObj instanceof JSONArray) {
			for(int i = 0 ; i < ((JSONArray)valueObj).length(); i++) {
				requestValues.add(((JSONArray) valueObj).get(i));
			}
		} else {
			requestValues.add(valueObj);
		}

		if ("select".equals(requestKey)) {
			isSelect = true;
			
			// The first select call creates the ActionSelect; later calls add more options to the
			// same one.
			if(this.content == null) {
				select = new ActionSelect();
				this.content = select;
			} else {
				select = (ActionSelect)this.content;
			}

			select.addAction(requestValues);
		} else {
			isSelect = false;
			if(this.content == null) {
				this.content = requestValues;
			} else {
				((ArrayList<Object>)this.content).addAll(requestValues);
			}
		}
		
		return this;
	}
}
