package com.tibco.tgdb.jetBlue.restful;

import com.tibco.tgdb.model.TGAttribute;
import com.tibco.tgdb.model.TGEdge;
import com.tibco.tgdb.model.TGEntity;
import com.tibco.tgdb.model.TGEntityType;
import com.tibco.tgdb.model.TGNode;
import com.tibco.tgdb.query.TGResultSet;
import com.tibco.tgdb.restful.TGDBService;
import com.tibco.tge.adapter.api.restful.common.model.APIError;
import com.tibco.tge.adapter.api.restful.common.model.APIResponse;
import com.tibco.tge.utilities.TGDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/jetBlue")
public class TGDBjetBlueRestService {
	public static final Logger LOGGER = Logger.getLogger(TGDBjetBlueRestService.class.getName());
	private TGDBService tgdb = TGDBService.instance();

	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/flight/{date}")
	public Response getFlightByDate(@Context UriInfo uriInfo,
			@PathParam("date") String date) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getFlightByDate] date = " + date);

		try {
			Map<String, Object> result = new HashMap<String, Object>();
			
			Map<String, Object> para = new HashMap<String, Object>();
			{

				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match Day nodes with label equal to "date"
				query.put("queryString", String.format("@nodetype = 'Day' and label = '%s';", quote(date)));

				//in order to view it as Day -> Leg -> Flights it requires 3 steps
				//step 1 (leg_event, fromEdge), step 2(flight_leg, toEdge) and step 3 (flight_route, fromEdge)
				query.put("traversalCondition", String.format("(@edgetype = 'leg_event' and @isfromedge = 1 and @degree = 1) or " +
						"(@edgetype = 'flight_leg' and @isfromedge = 0 and @degree = 2) or " +
						"(@edgetype = 'flight_route' and @isfromedge = 1 and @degree = 3);"));

				para.put("query", query);
				para.put("traversalDepth", 3);
			}
			
			TGResultSet resultSet = tgdb.query(para);
			if(resultSet != null) {
				//The return should be one single day node
				result.put("flights", buildFlightsDataFromDayNode((TGNode)resultSet.next()));
			}
			
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/flight/{date}/{origin}")
	public Response getFlightByOriginAndDate(@Context UriInfo uriInfo,
			@PathParam("origin") String origin, @PathParam("date") String date) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getFlightByDate] date = " + date);

		try {
			Map<String, Object> result = new HashMap<String, Object>();
			
			Map<String, Object> para = new HashMap<String, Object>();
			{

				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match Day nodes with label equal to "date"
				query.put("queryString", String.format("@nodetype = 'Day' and label = '%s';", quote(date)));

				//in order to view it as Day -> Leg -> Flights -> Origin it requires 4 paths 
				//step 1 (leg_event, fromEdge), step 2(flight_leg, toEdge), step 3 (flight_route, fromEdge) 
				//and step 4 (route_origin, fromEdge, toNode.uuid= origin).
				query.put("traversalCondition", 
						String.format("(@edgetype = 'leg_event' and @isfromedge = 1 and @degree = 1) or " +
									  "(@edgetype = 'flight_leg' and @isfromedge = 0 and @degree = 2) or " +
									  "(@edgetype = 'flight_route' and @isfromedge = 1 and @degree = 3) or " +
									  "(@edgetype = 'route_origin' and @isfromedge = 1 and @degree = 4 and @tonode.uuid='%s');" 
									  ,quote(origin)));

				para.put("query", query);
				para.put("traversalDepth", 4);
			}
			
			TGResultSet resultSet = tgdb.query(para);
			
			if(resultSet != null) {
				//The return should be one single day node; only the flights whose route leaves from the origin are kept
				Set<Map<String, Object>> flights = buildFlightsDataFromDayNode((TGNode)resultSet.next());
				flights.removeIf(flight -> !origin.equals(flight.get("origin")));
				result.put("flights", flights);
			}
			
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	/** Builds an array of Flights data from a given Day node.
	 * @param day - The Day node with edges to Leg nodes.
	 * @return  A collection of Maps (which represents a set of flights under a day). 
	 */
	@SuppressWarnings("rawtypes")
	private Set<Map<String, Object>> buildFlightsDataFromDayNode(TGNode day) {
		
		TGDBHelper.printEntitiesBreadth(day, -1);
		
		Set<Map<String, Object>> flightsData = new HashSet<Map<String, Object>>();
		TGEntityType entityType;
		
		//gets Leg nodes
		for(TGEdge legEvent: day.getEdges()) {
			entityType = legEvent.getEntityType();
			
			//only interested in leg_event transitions
			if(entityType != null && "leg_event".equals(entityType.getName())) {
				//indexes 0 and 1 denotes the source (fromNode) and target (toNOde) nodes.  
				TGNode leg = (TGNode)legEvent.getVertices()[1];
				
				//gets the Flights assigned to the Leg node
				for(TGEdge legFlight : leg.getEdges()) {
					entityType = legFlight.getEntityType();
					//only interested in flight_leg transitions
					if(entityType != null && "flight_leg".equals(entityType.getName())) {
						//from the Flight node gets some interesting information.
						TGNode flight = (TGNode)legFlight.getVertices()[0];
						System.out.println("Flight -> " + flight);
						if(flight != null) {
							//don't add duplicate
							if(!flightsData.contains(flight)) {
								//gets flight's attributes
								Map<String, Object> flightData = getAttributes(flight);
								
								//Flights have connections with other Flights
								//it is possible to also create data structures to represent the previous and next flight.
								//It is not done in this service.
								
								
								//gets the Flight Route then to match origin and destination from Flight Route
								//Origin and Destination represents the same as it is nested inside flight and it is easier to consume it in the frontend side.
								for(TGEdge flightRoute : flight.getEdges()) {
									entityType = flightRoute.getEntityType();
									System.out.println("flightRoute -> " + entityType);
									if(entityType != null && "flight_route".equals(entityType.getName())) {
										TGNode route = (TGNode)flightRoute.getVertices()[1];
										System.out.println("route -> " + flight);
										if(route != null) {
											System.out.println("route -> " + getAttributes(route));
											//new attributes added for target flights so it is not required to nav flight -> Flight Route -> Route
											flightData.put("origin", route.getAttribute("origin").getValue());
											flightData.put("destination", route.getAttribute("destination").getValue());
										}
									}
								}
								
								flightsData.add(flightData);
							}
						}
					}				
				}
			}				
		}
		
		return flightsData;
	}
	
	/** 
	 * Builds Flights data from a given Day node through flight_event edges, skipping flights already visited.
	 * @param day - The Day node with edges to Flight nodes.
	 * @return A collection of Maps (which represents a set of flights under a day).
	 */
	@SuppressWarnings("rawtypes")
	private Set<Map<String, Object>> buildFlightsDataFromDayNodeThroughFlightEvent(TGNode day) {
		
		TGDBHelper.printEntitiesBreadth(day, -1);
		System.out.println("Day -> " + day);
		//auxiliar filter
		Set<TGNode> flightFilter = new HashSet<TGNode>();
		Set<Map<String , Object>> flightsData = new HashSet<Map<String, Object>>();
		TGEntityType entityType;
		//gets Flight_event day -> flight
		for(TGEdge flightEvent: day.getEdges()) {
			entityType = flightEvent.getEntityType();
			System.out.println("flightEvent -> " + entityType);
			//only interested in flight_event transitions
			if(entityType != null && "flight_event".equals(entityType.getName())) {
				//indexes 0 and 1 denotes the source (fromNode) and target (toNOde) nodes.  
				TGNode flight = (TGNode)flightEvent.getVertices()[1];
				
				if(flight != null && !flightFilter.contains(flight)){
					flightFilter.add(flight);
				
						//gets flight's attributes
						Map<String , Object> flightData = getAttributes(flight);
						
						//Flights have connections with other Flights
						//it is possible to also create data structures to represent the previous and next flight.
						//It is not done in this service.
						
						
						//gets the Flight Route then to match origin and destination from Flight Route
						//Origin and Destination represents the same as it is nested inside flight and it is easier to consume it in the frontend side.
						for(TGEdge flightRoute : flight.getEdges()) {
							entityType = flightRoute.getEntityType();
							System.out.println("flightRoute -> " + entityType);
							if(entityType != null && "flight_route".equals(entityType.getName())) {
								TGNode route = (TGNode)flightRoute.getVertices()[1];
								System.out.println("route -> " + flight);
								if(route != null) {
									System.out.println("route -> " + getAttributes(route));
									//new attributes added for target flights
									flightData.put("origin", route.getAttribute("origin").getValue());
									flightData.put("destination", route.getAttribute("destination").getValue());
								}
							}
						}
						flightsData.add(flightData);
				}				
			}				
		}
		
		return flightsData;
	}

	
	
	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/pnr1/{user}")
	public Response getPNRByUser(@Context UriInfo uriInfo,
			@PathParam("user") String user) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getPNRByUser] user = " + user);
		
		try {
			Map<String, Object> result = new HashMap<String, Object>();
			Map<String, Object> para = new HashMap<String, Object>();
			{
				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match passenger nodes with uuid attribute equal to "user"
				query.put("queryString", String.format("@nodetype = 'passenger' and uuid = '%s';", quote(user)));

				//if there is no source node (vertexIndex=0), means pnr was connected to the target (vertexIndex = 1), for this reason pnr_passenger,IsFromEdge=0 
				query.put("traversalCondition", String.format("%s or %s or %s;", 
						"(@edgetype = 'pnr_passenger' and @isfromedge = 0 and @degree = 1)", 
						"(@edgetype = 'pnr_flight' and @isfromedge = 1 and @degree = 2 and @tonodetype = 'flight')", 
						"(@edgetype = 'pnr_passenger' and @isfromedge = 1 and @degree = 2 and @tonodetype = 'passenger')" 
						));

				para.put("query", query);
				para.put("traversalDepth", 2);
			}
			
			TGResultSet resultSet = tgdb.query(para);
			
			if(resultSet != null) {
				TGNode passenger = (TGNode)resultSet.next();
				TGEntityType entityType;
				List<Map<String, Object>> pnrsData = new ArrayList<Map<String, Object>>();
				result.put("pnrs", pnrsData);
				for(TGEdge pnrPassenger: passenger.getEdges()) {
					entityType = pnrPassenger.getEntityType();
					if(entityType != null && "pnr_passenger".equals(entityType.getName())) {
						//if there is no source node, means pnr was connected to the target for this reason pnrPassenger,IsFromEdge=0 
						TGNode pnr = (TGNode)pnrPassenger.getVertices()[0];
					
						if(pnr != null) {
							Map<String, Object> pnrData = getAttributes(pnr);
							Set<Map<String, Object>> flightsData = new HashSet<Map<String, Object>>(); 
							pnrData.put("flights", flightsData);
							Set<Map<String, Object>> passengersData = new HashSet<Map<String, Object>>();
							passengersData.add(getAttributes(passenger));
							pnrData.put("passengers", passengersData);
							//gets attributes of flights
							for(TGEdge pnrEdge : pnr.getEdges()) {
								entityType = pnrEdge.getEntityType();

								if (entityType != null) {
									if("pnr_flight".equals(entityType.getName())) {
										//Attributes of the fromNode ( src ) or toNode ( dst ) depending on the 'origin'
										flightsData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
									}
									else if("pnr_passenger".equals(entityType.getName())){ //check passengers that are part of the group
										//if should change getVertices(), depending on the origin of the edge.
										passengersData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
									}
								}
							}
							
							pnrsData.add(pnrData);
							
						}
					}
				}
			}
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	
	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/pnr2/{date}")
	public Response getPNRByDate(@Context UriInfo uriInfo,
			@PathParam("date") String date) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getFlightByDate] date = " + date);

		try {
			Map<String, Object> result = new HashMap<String, Object>();
			
			System.out.println("Date -> " + date);
			Map<String, Object> para = new HashMap<String, Object>();
			{

				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match Day nodes with label equal to "date"
				query.put("queryString", String.format("@nodetype = 'Day' and label = '%s';", quote(date)));

				//in order to view it as Day -> flight_event -> Flight_route -> Pnr -> Flight | Passenger ( vertices[0] , vertices[1] ) it requires 3 steps/ traversals/navs.
				query.put("traversalCondition", String.format("(@edgetype = 'flight_event' and @isfromedge = 1 and @degree = 1) or " +
						"(@edgetype = 'flight_route' and @isfromedge = 1 and @degree = 2) or " +
						"(@edgetype = 'pnr_flight' and @isfromedge = 0 and @degree = 2) or " + 
						"(@edgetype = 'pnr_passenger' and @isfromedge = 1 and @degree = 3);"));
								
				para.put("query", query);
				para.put("traversalDepth", 3);
			}
			
			TGResultSet resultSet = tgdb.query(para);
			
			Set<TGNode> pnrFilter = new HashSet<TGNode>(); 
			if(resultSet != null) {
				//gets one day node
				TGNode day = (TGNode)resultSet.next();
				TGDBHelper.printEntitiesBreadth(day, -1);
				
				TGEntityType entityType;
				List<Map<String , Object>> pnrsData = new ArrayList<Map<String, Object>>();
				result.put("pnrs", pnrsData);
				
				//gets a flight
				for(TGEdge flightEvent : day.getEdges()) {
					entityType = flightEvent.getEntityType();
					
					//only interested in flight over this date
					if(entityType != null && "flight_event".equals(entityType.getName())) {
						//indexes 0 and 1 denotes the source (fromNode) and target (toNOde) nodes.  
						TGNode flight = (TGNode)flightEvent.getVertices()[1];
						
						if(flight != null) {
							//on step before toNode was pnr_flight fromNode. 
							    //so it is not required to follow flight edge but it would not have the source point (isFromEdge == 0)
								//gets the PNRs includes by Flight 						
								for(TGEdge flightEdge: flight.getEdges()) {
									entityType = flightEdge.getEntityType();
				
									if(entityType != null && "pnr_flight".equals(entityType.getName())) {
										//if there is no source node, means pnr was connected to the target for this reason pnrPassenger,IsFromEdge=0 
										TGNode pnr = (TGNode)flightEdge.getVertices()[0];
										
										if(!pnrFilter.contains(pnr)) {
											pnrFilter.add(pnr);
											
											Map<String , Object> pnrData = getAttributes(pnr);
											pnrsData.add(pnrData);

											Set<Map<String, Object>> flightsData = new HashSet<Map<String, Object>>(); 
											pnrData.put("flights", flightsData);
											Set<Map<String, Object>> passengersData = new HashSet<Map<String, Object>>();
											pnrData.put("passengers", passengersData);
											//gets attributes of flights and passengers from PNR
											for(TGEdge pnrEdge : pnr.getEdges()) {
												entityType = pnrEdge.getEntityType();
												System.out.println("\t\tpnrEdge -> " + entityType);
			
												if(entityType != null && "pnr_flight".equals(entityType.getName())) {
													//Attributes of the fromNode ( src ) or toNode ( dst ) depending on the 'origin'
													flightsData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
												}
												else if(entityType != null && "pnr_passenger".equals(entityType.getName())){ //check passengers that are part of the group
													//if should change getVertices(), depending on the origin of the edge.
													passengersData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
												}
											}
											
										}
									}
								}	
						}
					}				
				}
				
			}
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	
	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/pnr2/{originLocalDate}/{carrierCode}/{flightNumber}")
	public Response getPNRByFlightAndDate(@Context UriInfo uriInfo,
			@PathParam("carrierCode") String carrierCode,@PathParam("flightNumber") String flightNumber,
			@PathParam("originLocalDate") String originLocalDate) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getPNRByFlightAndDate] originLocalDate = " + originLocalDate);

		try {
			Map<String, Object> result = new HashMap<String, Object>();

			Map<String, Object> para = new HashMap<String, Object>();


			//in order to view it as Day -> flight_event -> Flight_route -> Pnr -> Flight | Passenger ( vertices[0] , vertices[1] ) it requires 3 steps/traversals/navs.
			{
				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match Day nodes with label equal to "originLocalDate"
				query.put("queryString", String.format("@nodetype = 'Day' and label = '%s';", quote(originLocalDate)));

				query.put("traversalCondition", 	String.format(
						"(@edgetype = 'flight_event' and @isfromedge = 1 and @degree = 1) or " +
								"(@edgetype = 'flight_route' and @isfromedge = 1 and @degree = 2) or " +
								"(@edgetype = 'pnr_flight' and @isfromedge = 0 and @degree = 2) or " + 
								"(@edgetype = 'pnr_passenger' and @isfromedge = 1 and @degree = 3);"));//check passengers that are part of the group


				para.put("query", query);
				para.put("traversalDepth", 3);

			}
			String flightUuid = String.format("%s%s%s", carrierCode,flightNumber , originLocalDate);
			
			Set<TGNode> pnrFilter = new HashSet<TGNode>();
			TGResultSet resultSet = tgdb.query(para);
			if(resultSet != null) {
				//gets one day node
				TGNode day = (TGNode)resultSet.next();
				
				TGEntityType entityType;
				List<Map<String , Object>> pnrsData = new ArrayList<Map<String, Object>>();
				result.put("pnrs", pnrsData);
				
				//search for the flight event carrierCode+flightNumber+originLocalDate
				for(TGEdge flightEvent : day.getEdges()) {
					entityType = flightEvent.getEntityType();
					//only interested in flight over this date
					if(entityType != null && "flight_event".equals(entityType.getName())) {
						//indexes 0 and 1 denotes the source (fromNode) and target (toNOde) nodes.  
						TGNode flight = (TGNode)flightEvent.getVertices()[1];
						
						if(flight != null && flightUuid.equals(flight.getAttribute("uuid").getValue()) ) {
							//on step before toNode was pnr_flight fromNode. 
						    //so it is not required to follow flight edge but it would not have the source point (isFromEdge == 0)
							//gets the PNRs includes by Flight 						
							for(TGEdge flightEdge: flight.getEdges()) {
								entityType = flightEdge.getEntityType();
			
								if(entityType != null && "pnr_flight".equals(entityType.getName())) {
									//if there is no source node, means pnr was connected to the target for this reason pnrPassenger,IsFromEdge=0 
									TGNode pnr = (TGNode)flightEdge.getVertices()[0];
									
									if(!pnrFilter.contains(pnr)) {
										pnrFilter.add(pnr);
										
										Map<String , Object> pnrData = getAttributes(pnr);
										pnrsData.add(pnrData);

										Set<Map<String, Object>> flightsData = new HashSet<Map<String, Object>>(); 
										pnrData.put("flights", flightsData);
										Set<Map<String, Object>> passengersData = new HashSet<Map<String, Object>>();
										pnrData.put("passengers", passengersData);
										//gets attributes of flights and passengers from PNR
										for(TGEdge pnrEdge : pnr.getEdges()) {
											entityType = pnrEdge.getEntityType();
											System.out.println("\t\tpnrEdge -> " + entityType);
		
											if(entityType != null && "pnr_flight".equals(entityType.getName())) {
												//Attributes of the fromNode ( src ) or toNode ( dst ) depending on the 'origin'
												flightsData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
											}
											else if(entityType != null && "pnr_passenger".equals(entityType.getName())){ //check passengers that are part of the group
												//if should change getVertices(), depending on the origin of the edge.
												passengersData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
											}
										}
										
									}
								}
							}	
						}
					}				
				}
				
			}
			
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	@Produces("application/json")
	@Consumes("application/json")
	@GET
	@Path("/pnr3/{date}/{recordLocator}")
	public Response getPNRByRecordLocatorAndDate(@Context UriInfo uriInfo, @PathParam("recordLocator") String recordLocator,
			@PathParam("date") String date) {

		APIResponse response = new APIResponse();

		LOGGER.fine("[TGDBjetBlueRestService::getFlightByDate] date = " + date);

		try {
			Map<String, Object> result = new HashMap<String, Object>();
			
			Map<String, Object> para = new HashMap<String, Object>();
			{
				Map<String, Object> query = new HashMap<String, Object>();
				//query string to match Day nodes with label equal to "date"
				query.put("queryString", String.format("@nodetype = 'Day' and label = '%s';", quote(date)));

				//in order to view it as Day -> flight_event -> Flight_route -> Pnr -> Flight | Passenger ( vertices[0] , vertices[1] ) it requires 3 steps/traversals/navs.
				query.put("traversalCondition", String.format("(@edgetype = 'flight_event' and @isfromedge = 1 and @degree = 1) or " +
						"(@edgetype = 'flight_route' and @isfromedge = 1 and @degree = 2) or " +
						"(@edgetype = 'pnr_flight' and @isfromedge = 0 and @degree = 2) or " + 
						"(@edgetype = 'pnr_passenger' and @isfromedge = 1 and @degree = 3);"));//check passengers that are part of the group

				para.put("query", query);
				para.put("traversalDepth", 3);
				
				
			}
			Set<TGNode> pnrFilter = new HashSet<TGNode>(); 
			TGResultSet resultSet = tgdb.query(para);
			if(resultSet != null) {

				//gets one day node
				TGNode day = (TGNode)resultSet.next();
				
				TGEntityType entityType;
				List<Map<String , Object>> pnrsData = new ArrayList<Map<String, Object>>();
				result.put("pnrs", pnrsData);
				
				//gets a flight
				for(TGEdge flightEvent : day.getEdges()) {
					entityType = flightEvent.getEntityType();
					
					//only interested in flight over this date
					if(entityType != null && "flight_event".equals(entityType.getName())) {
						//indexes 0 and 1 denotes the source (fromNode) and target (toNOde) nodes.  
						TGNode flight = (TGNode)flightEvent.getVertices()[1];
						
						if(flight != null) {
							//on step before toNode was pnr_flight fromNode. 
						    //so it is not required to follow flight edge but it would not have the source point (isFromEdge == 0)
							//gets the PNRs includes by Flight 						
							for(TGEdge flightEdge: flight.getEdges()) {
								entityType = flightEdge.getEntityType();
			
								if(entityType != null && "pnr_flight".equals(entityType.getName())) {
									//if there is no source node, means pnr was connected to the target for this reason pnrPassenger,IsFromEdge=0 
									TGNode pnr = (TGNode)flightEdge.getVertices()[0];
									
									if(!pnrFilter.contains(pnr) && pnr.getAttribute("recordLocator").getValue().equals(recordLocator)) {
										pnrFilter.add(pnr);
										
										Map<String , Object> pnrData = getAttributes(pnr);
										pnrsData.add(pnrData);

										Set<Map<String, Object>> flightsData = new HashSet<Map<String, Object>>(); 
										pnrData.put("flights", flightsData);
										Set<Map<String, Object>> passengersData = new HashSet<Map<String, Object>>();
										pnrData.put("passengers", passengersData);
										//gets attributes of flights and passengers from PNR
										for(TGEdge pnrEdge : pnr.getEdges()) {
											entityType = pnrEdge.getEntityType();
											System.out.println("\t\tpnrEdge -> " + entityType);
		
											if(entityType != null && "pnr_flight".equals(entityType.getName())) {
												//Attributes of the fromNode ( src ) or toNode ( dst ) depending on the 'origin'
												flightsData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
											}
											else if(entityType != null && "pnr_passenger".equals(entityType.getName())){ //check passengers that are part of the group
												//if should change getVertices(), depending on the origin of the edge.
												passengersData.add(getAttributes((TGNode)pnrEdge.getVertices()[1]));
											}
										}
										
									}
								}
							}	
						}
					}				
				}
				
			}
			response.data = result;
			response.success = true;
		} catch (Exception e) {
			e.printStackTrace();
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
			response.success = false;
		}

		return Response.ok(response).build();
	}
	
	/** Gets all TGAttributes from a TGEntity and put them in a Map<String, Object>.
	 * @param entity - The TGDB Entity of interested.
	 * @return The Attributes as a key(String)-value(Object) pair. 
	 */
	private Map<String, Object> getAttributes(TGEntity entity) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		for (TGAttribute attr : entity.getAttributes()) {
			attributes.put(attr.getAttributeDescriptor().getName(), attr.getValue());
		}

		return attributes;
	}

	/** Quotes a value for a string literal of a query: a quote inside it is doubled.
	 * @param value - The value to put between quotes.
	 * @return The value with each quote doubled.
	 */
	private static String quote(String value) {
		return value.replace("'", "''");
	}

}
