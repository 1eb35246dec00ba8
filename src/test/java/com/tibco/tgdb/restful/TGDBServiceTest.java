package com.tibco.tgdb.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tibco.tgdb.model.TGEdge;
import com.tibco.tgdb.model.TGNode;
import com.tibco.tgdb.query.TGResultSet;
import com.tibco.tge.TestServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query language's rules, through the service that the airline service and the bot query.
 */
class TGDBServiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	private static TGResultSet query(String queryString, String traversalCondition, String endCondition, int depth) throws Exception {
		Map<String, Object> query = new HashMap<>();
		query.put("queryString", queryString);
		query.put("traversalCondition", traversalCondition);
		query.put("endCondition", endCondition);
		Map<String, Object> para = new HashMap<>();
		para.put("query", query);
		para.put("traversalDepth", depth);
		return TGDBService.instance().query(para);
	}

	private static String name(TGNode node) {
		for (String key : new String[] { "uuid", "label", "recordLocator" }) {
			if (node.getAttribute(key) != null) {
				return node.getAttribute(key).getValue().toString();
			}
		}
		return node.getAttribute("origin").getValue() + "-" + node.getAttribute("destination").getValue();
	}

	/**
	 * The result nodes and every node their followed edges reach.
	 */
	private static Set<String> reached(TGResultSet resultSet) {
		Set<String> names = new TreeSet<>();
		List<TGNode> pending = new ArrayList<>();
		while (resultSet.hasNext()) {
			pending.add((TGNode) resultSet.next());
		}
		while (!pending.isEmpty()) {
			TGNode node = pending.remove(0);
			if (names.add(name(node))) {
				for (TGEdge edge : node.getEdges()) {
					pending.addAll(List.of(edge.getVertices()));
				}
			}
		}
		return names;
	}

	@Test
	void queryStringOperators() throws Exception {
		assertEquals(Set.of("B610022017-06-01"), reached(query(
				"@nodetype = 'flight' and (flightNumber = '1002' or flightNumber > 1003) and not originLocalDate <> '2017-06-01';", null, null, 0)));
		assertEquals(Set.of("B610032017-06-01", "B610042017-06-02"), reached(query("@nodetype = 'flight' and flightNumber >= 1003", null, null, 0)));
		assertEquals(Set.of("JFK", "LAX"), reached(query("@nodetype = 'airport' and (uuid <= 'JFK' and uuid > 'BOS' or uuid = 'LAX')", null, null, 0)));
	}

	@Test
	void isFromEdgeTellsWhichEndIsLeft() throws Exception {
		String flight = "@nodetype = 'flight' and uuid = 'B610012017-06-01'";
		assertEquals(Set.of("B610012017-06-01", "ABC123", "MNO345"), reached(query(flight, "@edgetype = 'pnr_flight' and @isfromedge = 0", null, 1)));
		assertEquals(Set.of("B610012017-06-01"), reached(query(flight, "@edgetype = 'pnr_flight' and @isfromedge = 1", null, 1)));
	}

	@Test
	void degreeAndReachedNodeSelectEdgesPerHop() throws Exception {
		assertEquals(Set.of("2017-06-01", "B610012017-06-01", "B610022017-06-01", "B610032017-06-01", "JFK-BOS", "JFK-LAX"),
				reached(query("@nodetype = 'Day' and label = '2017-06-01'",
						"(@degree = 1 and @edgetype = 'flight_event') or (@degree = 2 and @tonodetype = 'Route' and @tonode.origin = 'JFK')", null, 2)));
	}

	@Test
	void endConditionStopsThePathAndDepthBoundsIt() throws Exception {
		String day = "@nodetype = 'Day' and label = '2017-06-01'";
		String flightsAndRoutes = "@edgetype = 'flight_event' or @edgetype = 'flight_route'";
		assertEquals(Set.of("2017-06-01", "B610012017-06-01", "B610022017-06-01", "B610032017-06-01", "BOS-JFK", "JFK-LAX"),
				reached(query(day, flightsAndRoutes, "@nodetype = 'flight' and flightNumber = '1001'", 2)));
		assertEquals(Set.of("2017-06-01", "B610012017-06-01", "B610022017-06-01", "B610032017-06-01"), reached(query(day, flightsAndRoutes, null, 1)));
	}

	@Test
	void malformedConditionFails() {
		assertThrows(Exception.class, () -> query("@nodetype = ", null, null, 1));
		assertThrows(Exception.class, () -> query("@nodetype = 'Day' and (label = 'x'", null, null, 1));
	}
}
