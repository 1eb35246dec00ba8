// Stand-in for the graph database client library, which can't be had here: the items a query or a
// gremlin string answered, in order.
package com.tibco.tgdb.query;

import java.util.ArrayList;
import java.util.List;

public class TGResultSet {

	private final List<Object> items;
	private int position = 0;

	public TGResultSet(List<Object> items) {
		this.items = items;
	}

	public boolean hasNext() {
		return position < items.size();
	}

	/**
	 * The next item, or null past the last one.
	 */
	public Object next() {
		return hasNext() ? items.get(position++) : null;
	}

	public List<Object> toCollection() {
		return new ArrayList<>(items);
	}
}
