/*
 * Keeps the registry of conversation-bot projects in memory and decides which authorization key
 * may drive each one. Projects live in a map keyed by ID that is seeded with two built-ins when
 * the singleton is built. liveProjects records the project each authorization key has claimed.
 * startConversation claims a free project after verifying the caller's JWT, and
 * continueConversation proceeds only for the holder or for a free project. deleteProject,
 * releaseProject and cleanUp drop claims. The instance registers itself with the
 * ConversationFactory at construction, and conversationTemplateUpdated recreates the project of a
 * given name.
 */
package com.tibco.tge.adapter.api.restful.convBot;

import com.tibco.tge.adapter.api.restful.convBot.model.Conversation;
import com.tibco.tge.adapter.api.restful.convBot.model.ConversationFactory;
import com.tibco.tge.adapter.api.restful.convBot.model.Session;
import com.tibco.tge.adapter.web.security.jwt.SimpleKeyGenerator;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.springframework.stereotype.Service;

@Service
public class ConvBotService {
    
    /**
     * Built eagerly when the class loads; with a private constructor, getInstance is how callers
     * reach it, so the factory registration happens once.
     */
    private static ConvBotService me = new ConvBotService();
    private ConversationFactory factory = ConversationFactory.getInstance();
    /**
     * Maps project ID to project; IDs created through createProject equal the project name.
     */
    private HashMap<String, Project> projects = new HashMap<String, Project>();
    /**
     * The key is the full Authorization value as passed in. startConversation adds only a project
     * no key holds, so each project ID appears as a value at most once.
     */
    private HashMap<String, String> liveProjects = new HashMap<String, String>(); //one live project per authorization key
  
    /**
     * Seeds the two built-in projects; a failure is printed and swallowed so the singleton is
     * still created and still registers with the factory.
     */
    private ConvBotService(){
        try{
			Project tgdbUtility = new Project("GraphDB Viewer", "TGDBQuery");  
			projects.put(tgdbUtility.getProjectId(), tgdbUtility);  
			
			tgdbUtility = new Project("GraphDB Gremlin", "TGDBGremlin");  
			projects.put(tgdbUtility.getProjectId(), tgdbUtility);
        }catch (Exception e){
            e.printStackTrace();    
        }
		factory.registerBotService(this);
    }
    
    
    public static ConvBotService getInstance(){
        return me;
    }
    
    /**
     * Drops the project of that name along with any claim on it, then creates a fresh one under
     * the same name; deleting first is required because createProject throws when the ID already
     * exists.
     */
    public void conversationTemplateUpdated(String name, Conversation conversation) throws Exception{
    	deleteProject(name);
    	createProject(name);
    }
    /**
     * Frees whatever project the key holds, and returns true even when the key held none.
     */
    public boolean releaseProject(String authorizationKey){
    	 	 liveProjects.remove(authorizationKey);
    		 return true;
    }
    
    /**
     * Synchronized so that, between two callers of this method, the check for a free project and
     * the claim that follows cannot interleave.
     */
    public synchronized Session startConversation(String authorizationKey, String projectId) throws Exception{
    	 Project userProject =null;
    	 
    	 // If some key holds the project, only that same key may restart it, and the restarted
    	 // session keeps its user request, unlike a first start.
    	 if(liveProjects.containsValue(projectId)){
    		 // this project is already live
    		 String myProject = liveProjects.get(authorizationKey);
    		 if(projectId.equals(myProject)){
    			 userProject = projects.get(projectId);
    			 return userProject.startConversation();
    		 }else{
    			 throw new Exception("[ConvBotService::startConversation] Project is used by other user!!");
    		 }
    	 }else{
    		 userProject = projects.get(projectId);
    		 if(userProject == null)
    			 throw new Exception("Project not found!!");
    		 
    		 // Strips the scheme word and surrounding whitespace, e.g. 'Bearer abc.def.ghi'
    		 // becomes 'abc.def.ghi', then verifies the signature with the generated key; a bad
    		 // token throws here, before any claim is recorded.
    		 String token = authorizationKey.substring("Bearer".length()).trim();
	         Claims claims = Jwts.parser()
	       		 .setSigningKey(new SimpleKeyGenerator().generateKey())
	        		 .parseClaimsJws(token)
	        		 .getBody();
	         userProject.setCurrentUser(claims.getSubject());
    		 // Replaces any earlier claim by this key, so starting a second project releases the
    		 // first.
    		 liveProjects.put(authorizationKey, projectId);
    		 Session session = userProject.startConversation();
    		 session.clearUserRequest();
    		 return session;
    	 }
     }
		
     public Session continueConversation(String authorizationKey, String projectId, String dialogId, Session session) throws Exception{
    	  Project project = null;
    	 
    	  String myProject = liveProjects.get(authorizationKey);
		  // Allowed for the key that holds the project, or for a key holding nothing while the
		  // project is free; this path never records a claim, so only startConversation locks a
		  // project.
		  if(projectId.equals(myProject) || (myProject == null && !liveProjects.containsValue(projectId))){
			  project = projects.get(projectId);
			  // Restore and favorite requests restart from the supplied session instead of
			  // advancing dialogId, and they keep the user request.
			  if("restore".equals(session.getUserRequest().key) || "favorite".equals(session.getUserRequest().key)){
				  return project.startConversation(session);
			  }else{
				  session = project.continueConversation(dialogId, session);
				  session.clearUserRequest();
				  return session;
			  }
		 }else{
			 throw new Exception("Project not autherized!!");
		 }
     }
		
     /**
      * Builds a new list of each project's data; HashMap iteration gives no fixed order.
      */
     public Collection<Object> getProjects(){
        Collection<Object> projectsData = new ArrayList<Object>();
        for(Project project : projects.values()){
            projectsData.add(project.data());
        }
        return projectsData;
     }
		
     /**
      * Accepts a bare name or a map carrying projectName; the name doubles as the ID, new projects
      * always use the TGDBQuery type, and the input is returned unchanged.
      */
     public Object createProject(Object aProject) throws Exception{
    	String projectName = null;
    	if(aProject instanceof String)
    		projectName = (String)aProject;
    	else{
	    	@SuppressWarnings("unchecked")
			HashMap<String, String> project = (HashMap<String, String>) aProject;
	    	projectName = project.get("projectName");
    	}
	    String projectId = projectName;
        if(projects.get(projectId)!=null)
        	throw new Exception("Project ID Exist!!");
        Project newProject = new Project(projectId, "TGDBQuery");
        try{
            projects.put(projectId, newProject);
        }catch (Exception e){
            e.printStackTrace();    
        }
        return aProject;
     }
		
     /**
      * Expects the ID under projectId, which the REST layer copies from the path; the same map is
      * returned after Project.update applies it.
      */
     public Object updateProject(Object aProject) throws Exception{
    	 	@SuppressWarnings("unchecked")
			HashMap<String, String> project = (HashMap<String, String>) aProject;
    	 	String projectId = project.get("projectId");
    		Project targetProject = null;
    		if( (targetProject = projects.get(projectId)) != null){
    			targetProject.update(project);
    		}
    		else{
    			throw new Exception("Project not found!!");
    		}
    		return project;
 	}

     public Object getProject(String projectId)  throws Exception{
    	 Project project = null;
         if( (project = projects.get(projectId)) == null)
       		throw new Exception("Project not found!!");
       	 return project.data();
     }
     
     public Object deleteProject(String projectID){
    	 	Project project = null;
    	 	// Removing one matching value clears the claim, because a project is held by at most
    	 	// one key; an unknown ID returns null.
    	 	if( (project = projects.remove(projectID)) != null){
    	 		liveProjects.values().remove(projectID);
    	 		return project.data();
    	 	}
    	 	return null;
     }
     
	/**
	 * Returns null when the project has no stored layout; the REST layer substitutes an empty map.
	 */
	public Object getGraph(String projectId) throws Exception {
		Project project = null;
		if( (project = projects.get(projectId)) == null)
			throw new Exception("Project not found!!");
		return project.getGraphData();
	}
	
    public void updateGraph(String projectId, Object graph) throws Exception {
    		Project project = null;
    		if( (project = projects.get(projectId)) == null)
    			throw new Exception("Project not found!!");
    		project.setGraphData(graph);
    }
	
	/**
	 * Empties both maps, built-in projects included; they are seeded only in the constructor, so
	 * nothing here re-creates them.
	 */
	public void cleanUp(){
		projects.clear();
		liveProjects.clear();
	}
}
