package com.tibco.tge.utilities;

import com.tibco.tgdb.model.TGEdge;
import com.tibco.tgdb.model.TGEntity;
import com.tibco.tgdb.model.TGNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers over the graph database's entities.
 */
public class TGDBHelper {

	/**
	 * Prints the entity, then what it reaches through its edges, breadth first, one level per hop;
	 * a depth of -1 prints everything it reaches.
	 */
	public static void printEntitiesBreadth(TGEntity entity, int depth) {
		Set<TGEntity> printed = new HashSet<>();
		printed.add(entity);
		List<TGEntity> level = Collections.singletonList(entity);
		for (int hop = 0; !level.isEmpty() && (depth < 0 || hop <= depth); hop++) {
			List<TGEntity> next = new ArrayList<>();
			for (TGEntity current : level) {
				System.out.println("\t".repeat(hop) + current);
				if (current instanceof TGNode) {
					for (TGEdge edge : ((TGNode) current).getEdges()) {
						for (TGNode node : edge.getVertices()) {
							if (printed.add(node)) {
								next.add(node);
							}
						}
					}
				}
			}
			level = next;
		}
	}
}
