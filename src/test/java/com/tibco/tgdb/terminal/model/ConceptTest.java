/*
 * Checks Concept and Entity rules without a server: entities are kept by slot id with unique
 * names, relations are found by the names they have as of the last updateRelationClientId call,
 * and an attribute keeps the type it was created with.
 */
package com.tibco.tgdb.terminal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConceptTest {

	@Test
	void entitiesAreKeptBySlotAndUniqueByName() throws Exception {
		Concept concept = new Concept();
		Entity person = concept.createEntity("e1", "Person");
		// A second entity with a used id, or with a used name, throws; the map check below shows
		// that neither failed call left an entry behind.
		assertThrows(Exception.class, () -> concept.createEntity("e1", "Car"));
		assertThrows(Exception.class, () -> concept.createEntity("e2", "Person"));
		assertEquals(Map.of("e1", person), concept.getEntities());
	}

	@Test
	void relationIsFoundByItsCurrentNames() throws Exception {
		Concept concept = new Concept();
		Relation owns = concept.createRelation("r1", "owns", concept.createEntity("e1", "Person"), concept.createEntity("e2", "Car"));
		// Lookup by names works from the last updateRelationClientId call; after a rename and a
		// new update, the old names find nothing and the new ones find the same relation.
		concept.updateRelationClientId(owns);
		assertEquals(owns, concept.getRelationByNames("owns", "Person", "Car"));
		owns.setName("drives");
		concept.updateRelationClientId(owns);
		assertNull(concept.getRelationByNames("owns", "Person", "Car"));
		assertEquals(owns, concept.getRelationByNames("drives", "Person", "Car"));
	}

	@Test
	void attributeKeepsItsType() throws Exception {
		assertEquals("string", new Entity("e1", "Person").createAttribute("a1", "name", "string").toJson().getString("type"));
	}
}
