package com.tibco.tgdb.terminal.model;

/**
 * Completeness of a model element, sent to the UI by its code.
 */
public enum Status {
	Complete(0);

	private final int code;

	Status(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}
}
