/*
 * Tests the flight and booking resources end to end against a server that TestServer starts once.
 * Each test makes GET calls and compares the sorted, '/'-joined field values of the returned items
 * with fixed sets, so the order of the answer does not matter. The expected sets assume fixed
 * sample data in the database.
 */
package com.tibco.tgdb.jetBlue.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tibco.tge.TestServer;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TGDBjetBlueRestServiceTest {

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	private static JSONObject data(String path) throws Exception {
		// Returns only the data member, so callers assume success; the error test reads the whole
		// answer instead.
		return TestServer.call("GET", "/api/jetBlue" + path, null).getJSONObject("data");
	}

	/**
	 * Each item as the values of the given fields, joined by '/'.
	 */
	private static Set<String> items(JSONArray array, String... fields) {
		// The TreeSet drops order and duplicates, so comparing it with Set.of ignores answer
		// order; e.g. fields uuid, origin and destination give B610012017-06-01/JFK/BOS.
		Set<String> items = new TreeSet<>();
		for (Object item : array) {
			StringBuilder text = new StringBuilder();
			for (String field : fields) {
				// '/' goes before every field but the first; a missing field makes get throw
				// JSONException and fails the test.
				text.append(text.length() > 0 ? "/" : "").append(((JSONObject) item).get(field));
			}
			items.add(text.toString());
		}
		return items;
	}

	@Test
	void flightsOfADayWithOriginAndDestination() throws Exception {
		assertEquals(Set.of("B610012017-06-01/JFK/BOS", "B610022017-06-01/JFK/LAX", "B610032017-06-01/BOS/JFK"),
				items(data("/flight/2017-06-01").getJSONArray("flights"), "uuid", "origin", "destination"));
	}

	@Test
	void flightsOfADayAndOrigin() throws Exception {
		assertEquals(Set.of("B610042017-06-02/LAX/SFO"),
				items(data("/flight/2017-06-02/LAX").getJSONArray("flights"), "uuid", "origin", "destination"));
	}

	@Test
	void pnrsOfAPassengerWithTheirFlightsAndPassengers() throws Exception {
		JSONArray pnrs = data("/pnr1/john.smith").getJSONArray("pnrs");
		assertEquals(Set.of("ABC123", "GHI789"), items(pnrs, "recordLocator"));
		for (Object pnr : pnrs) {
			// Only the booking with locator ABC123 has its flights and passengers checked.
			if ("ABC123".equals(((JSONObject) pnr).get("recordLocator"))) {
				assertEquals(Set.of("B610012017-06-01", "B610032017-06-01"), items(((JSONObject) pnr).getJSONArray("flights"), "uuid"));
				assertEquals(Set.of("john.smith", "mary.smith"), items(((JSONObject) pnr).getJSONArray("passengers"), "uuid"));
			}
		}
	}

	@Test
	void passengerWhoseUuidHoldsAQuote() throws Exception {
		JSONObject properties = new JSONObject().put("uuid", "dan.o'neil").put("firstName", "Dan").put("lastName", "O'Neil");
		// The passenger is inserted first so the lookup below hits a real node. The test then asks
		// only for an empty pnrs list, not an error, when the uuid holds a quote.
		TestServer.call("PUT", "/api/tgdb/node/passenger", new JSONObject().put("properties", properties));
		assertEquals(0, data("/pnr1/dan.o'neil").getJSONArray("pnrs").length());
	}

	@Test
	void pnrsOfADay() throws Exception {
		assertEquals(Set.of("ABC123", "DEF456", "MNO345"), items(data("/pnr2/2017-06-01").getJSONArray("pnrs"), "recordLocator"));
	}

	@Test
	void pnrsOfAFlight() throws Exception {
		// The two extra path segments narrow the three bookings of that day to two.
		assertEquals(Set.of("ABC123", "MNO345"), items(data("/pnr2/2017-06-01/B6/1001").getJSONArray("pnrs"), "recordLocator"));
	}

	@Test
	void pnrOfADayByRecordLocator() throws Exception {
		JSONArray pnrs = data("/pnr3/2017-06-01/MNO345").getJSONArray("pnrs");
		assertEquals(Set.of("MNO345"), items(pnrs, "recordLocator"));
		// Index 0 is the single booking the assertion above found.
		assertEquals(Set.of("ann.lee", "bob.king"), items(pnrs.getJSONObject(0).getJSONArray("passengers"), "uuid"));
	}

	@Test
	void unmatchedDayOrUserAnswersAnError() throws Exception {
		for (String path : new String[] { "/flight/1999-01-01", "/pnr1/nobody", "/pnr2/1999-01-01", "/pnr3/1999-01-01/ABC123" }) {
			JSONObject answer = TestServer.call("GET", "/api/jetBlue" + path, null);
			// The path is passed as the assertion message, so a failure names its case. Every miss
			// must answer success false with code 1001.
			assertFalse(answer.getBoolean("success"), path);
			assertEquals(1001, answer.getJSONObject("error").getInt("code"), path);
		}
	}
}
