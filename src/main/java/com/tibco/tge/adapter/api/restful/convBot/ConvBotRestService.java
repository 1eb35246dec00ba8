/*
 * Exposes the conversation bot over JAX-RS under /convbot and forwards each call to the shared
 * ConvBotService singleton. Every endpoint wraps its outcome in an APIResponse, with results going
 * in data. Where a try block is present, an exception becomes success=false with an APIError of
 * code 1001 and the exception message. Conversation calls pass the first Authorization header
 * value through so the service can tie a project to one caller. Project calls create, read, update
 * and delete registry entries, and graph calls store and fetch a per-project layout object.
 */
package com.tibco.tge.adapter.api.restful.convBot;

import com.tibco.tge.adapter.api.restful.common.model.APIError;
import com.tibco.tge.adapter.api.restful.common.model.APIResponse;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.web.security.jwt.JWTEnabled;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/convbot")
@JWTEnabled
@Api(value = "/convbot", description = "Manage Botgraph")
public class ConvBotRestService {
	/**
	 * Taken from the static instance rather than injected, so this resource and any other caller
	 * of getInstance share the same project and live-project maps.
	 */
	private static final ConvBotService convBot = ConvBotService.getInstance();

	/**
	 * Starts a dialog for a project on behalf of the caller; a refusal because another key holds
	 * the project, a missing project or a token that fails verification all come back as error
	 * 1001.
	 */
	@GET
	@Path("/conversation/{projectId}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Find node by attribute", notes = "Find node by uuid", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse startConversation(@HeaderParam(HttpHeaders.AUTHORIZATION) List<String> authorization,
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectId") String projectId)
			throws Exception {
		APIResponse response = new APIResponse();
		try {
			// Only the first Authorization value is used, and it still carries the Bearer prefix,
			// which the service strips before reading the token.
			String authorizationKey = authorization.get(0);
			response.data = convBot.startConversation(authorizationKey, projectId);
		} catch (Exception e) {
			// The failure is reported in the response body rather than as an HTTP error status, so
			// clients must check success.
			e.printStackTrace();
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Advances an ongoing dialog with the session posted as JSON; the service accepts it when the
	 * caller holds this project or nobody holds it, and otherwise throws, which becomes error
	 * 1001.
	 */
	@POST
	@Path("/conversation/{projectId}/{dialogId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Find node by attribute", notes = "Find node by attribute", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse continueConversation(
			@HeaderParam(HttpHeaders.AUTHORIZATION) List<String> authorization,
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectId") String projectId,
			@ApiParam(value = "Dialog ID", required = true) @PathParam(value = "dialogId") String dialogId,
			Session session) throws Exception {
		APIResponse response = new APIResponse();
		try {
			String authorizationKey = authorization.get(0);
			// The returned session replaces the posted one as data; for restore or favorite
			// requests it is a freshly started conversation rather than the next dialog step.
			response.data = convBot.continueConversation(authorizationKey, projectId, dialogId, session);
		} catch (Exception e) {
			e.printStackTrace();
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Lists the stored data of every registered project, including the two built-in ones unless
	 * cleanUp has removed them.
	 */
	@GET
	@Path("/projects")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "List registered projects", notes = "Get project workspace list", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse getProjects() {
		Collection<Object> projects = convBot.getProjects();
		APIResponse response = new APIResponse();
		response.data = projects;
		return response;
	}

	/**
	 * Creates a project from a JSON body whose projectName also becomes the project ID; a body
	 * without that name gets error 1000 before the service is called.
	 */
	@PUT
	@Path("/project")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create project", notes = "projectID:This is a readable name, will display in the project list.", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 201, message = "Node types deployed successfully"),
			@ApiResponse(code = 409, message = "Node types can not be deployed") })
	public APIResponse createProject(@Context UriInfo uriInfo, Object project) {
		APIResponse response = new APIResponse();
		// Both an absent projectName key and an explicit null value take the 1000 branch.
		if (((HashMap) project).get("projectName") != null) {
			Object newProject = null;
			try {
				// A name already in use makes the service throw, giving error 1001; on success the
				// submitted body is echoed back as data, not the project's stored data.
				newProject = convBot.createProject(project);
				response.data = newProject;
			} catch (Exception e) {
				System.out.println("Error : " + e.getMessage());
				response.success = false;
				APIError error = new APIError();
				error.code = 1001;
				error.message = e.getMessage();
				response.error = error;
			}
		} else {
			response.success = false;
			APIError error = new APIError();
			error.code = 1000;
			error.message = "ProjectName can not be null. ";
			response.error = error;
		}
		return response;
	}

	/**
	 * Updates an existing project; the ID from the path is written into the body as projectId,
	 * overriding any value there, because the service looks the project up by that map key.
	 */
	@POST
	@Path("/project/{projectID}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Create project", notes = "projectID:This is a readable name, will display in the project list.", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 201, message = "Node types deployed successfully"),
			@ApiResponse(code = 409, message = "Node types can not be deployed") })
	public APIResponse updateProject(@Context UriInfo uriInfo,
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectID") String projectID,
			Object project) {
		((HashMap) project).put("projectId", projectID);
		APIResponse response = new APIResponse();
		Object updatedProject = null;
		try {
			// An unknown ID makes the service throw, giving error 1001; otherwise the updated body
			// map is returned as data.
			updatedProject = convBot.updateProject(project);
			response.data = updatedProject;
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Returns the stored data of one project, or error 1001 when the ID is not registered.
	 */
	@GET
	@Path("/project/{projectID}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a registered project", notes = "Get project", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse getProject(
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectID") String projectID) {
		APIResponse response = new APIResponse();
		Object project = null;
		try {
			project = convBot.getProject(projectID);
			response.data = project;
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Removes the project and any caller's hold on it; success is reported even for an unknown ID,
	 * since the service returns null then instead of throwing and that result is not checked here.
	 */
	@DELETE
	@Path("/project/{projectID}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Delete a registered project", notes = "Delete project", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse deleteProject(
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectID") String projectID) {
		convBot.deleteProject(projectID);
		APIResponse response = new APIResponse();
		response.success = true;
		return response;
	}

	@GET
	@Path("/project/export/{projectID}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Get a registered project", notes = "Get datamodel for graph builder", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse getGraphBuilderModel(
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectID") String projectID) {
		APIResponse response = new APIResponse();
		try {
			response.data = new HashMap();
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Fetches the layout object stored for a project; an unknown ID yields error 1001.
	 */
	@GET
	@Path("/graph/{projectId}")
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Return layout for graph", notes = "Return layout for graph", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse getGraph(
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectId") String projectId)
			throws Exception {
		APIResponse response = new APIResponse();
		try {
			Object graph = convBot.getGraph(projectId);
			// A project with no stored layout gives null from the service, which is replaced by an
			// empty map so clients always receive an object.
			if (graph == null)
				graph = new HashMap();
			response.data = graph;
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}

	/**
	 * Stores the posted layout object for the project, replacing the previous one wholesale; on
	 * success data stays null and only success carries the outcome.
	 */
	@POST
	@Path("/graph/{projectId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Udate layout for graph", notes = "Udate layout for graph", response = APIResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 400, message = "Invalid parameter supplied"),
			@ApiResponse(code = 404, message = "Service not found") })
	public APIResponse updateGraph(
			@ApiParam(value = "Project ID", required = true) @PathParam(value = "projectId") String projectId,
			Object graph) throws Exception {
		APIResponse response = new APIResponse();
		try {
			// An unknown project ID throws inside the service and comes back as error 1001, with
			// nothing stored.
			convBot.updateGraph(projectId, graph);
		} catch (Exception e) {
			System.out.println("Error : " + e.getMessage());
			response.success = false;
			APIError error = new APIError();
			error.code = 1001;
			error.message = e.getMessage();
			response.error = error;
		}
		return response;
	}
}
