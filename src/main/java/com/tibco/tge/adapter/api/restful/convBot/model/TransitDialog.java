/*
 * An abstract dialog type that adds nothing to Dialog.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

public abstract class TransitDialog extends Dialog {
	
}
