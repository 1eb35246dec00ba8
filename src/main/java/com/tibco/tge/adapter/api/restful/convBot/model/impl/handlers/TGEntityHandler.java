/*
 * Runs a chatbot's entity dialogs against a graph database: building and inserting a node step by
 * step, fetching a node by its key attributes, and fetching again from the focused node of the
 * current data graph. Each turn enters execute, which branches on dialog id, action id and task id
 * and keeps its state between turns in the project's user data under "entity.*" keys. The turns of
 * a dialog therefore must arrive in the order the branches expect: type choice before key entry,
 * key entry before attributes, parameters before confirmation. Remote calls go through
 * RESTFulQueryHelper, and their JSON results become a Concept that manipulateGraph writes into the
 * bot response. Each branch tells the dialog engine where to go next by putting "nextAction", and
 * sometimes "done", into arguments.
 */
package com.tibco.tge.adapter.api.restful.convBot.model.impl.handlers;

import com.tibco.tgdb.restful.client.RESTFulQueryHelper;
import com.tibco.tgdb.terminal.model.Attribute;
import com.tibco.tgdb.terminal.model.Concept;
import com.tibco.tgdb.terminal.model.Entity;
import com.tibco.tgdb.terminal.utility.ModelTransformHelper;
import com.tibco.tge.adapter.api.restful.convBot.Project;
import com.tibco.tge.adapter.api.restful.convBot.model.Content;
import com.tibco.tge.adapter.api.restful.convBot.model.Task;
import com.tibco.tge.adapter.api.restful.convBot.model.UICommand;
import com.tibco.tge.adapter.api.restful.convBot.model.impl.ActionSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on CommandBuilder for the project, component and previousComponent fields and for helpers
 * such as buildControl, buildDataSelector, manipulateGraph, setAttributeType and clearGraph.
 */
public class TGEntityHandler extends CommandBuilder implements Parkable
{
    public static final Logger LOGGER = Logger.getLogger(TGEntityHandler.class.getName());
    
    /**
     * Only logs the request, the arguments and the component state; it changes no state, so all of
     * a turn's work happens in execute.
     */
    @Override
    protected void prepare(
            String dialogId, String actionId, Task task, Content userRequest, Content botResponse, 
            Content previousBotResponseData, Map<String, Object> arguments) throws Exception 
    {
        String taskId = task.getId();
        String key = userRequest.key;
        String type = userRequest.type;
        // The cast requires userRequest.value to be a Map on this path; any other type fails here,
        // before the logging try block.
        Map<String, Object> value = (Map<String,Object>)userRequest.value;
        
        System.out.println("****[TGEntityHandler::prepare] dialogId = " + dialogId + ", actionId = " + actionId + ", taskId = " + taskId + ", key = " + key + ", type = " + type + ", value = " + value);
        try 
        {
            System.out.println("[TGEntityHandler::prepare] arguments ----- >" + arguments);
            System.out.println("[TGEntityHandler::prepare] Previous component ----- >" + previousComponent);
            System.out.println("[TGEntityHandler::prepare] Component ----- >" + component);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        System.out.println("****[TGEntityHandler::prepare] botResponseData = " + botResponse.value);
    }
    
    /**
     * Dispatches one bot turn by dialog id, then action id, then task id, reading and writing the
     * session state in project user data; any exception is printed and rethrown.
     */
    @Override
    protected void execute(
            String dialogId, String actionId, Task task, Content userRequest, Content botResponse, 
            Content previousBotResponse, Map<String, Object> arguments) throws Exception 
    {
        String taskId = task.getId();
        String key = userRequest.key;
        String type = userRequest.type;
        // Kept as Object because branches use it differently: cast to String for names and inputs,
        // or compared with "yes", "no" and "backToMainManual".
        Object value = userRequest.value;
        System.out.println("[TGEntityHandler::execute] dialogId = " + dialogId + ", actionId = " + actionId + ", taskId = " + taskId + ", key = " + key + ", type = "  + type + ", value = " + value);
        try
        {
            System.out.println("[TGEntityHandler::execute] arguments ----- >" + arguments);
            System.out.println("[TGEntityHandler::execute] Previous component ----- >" + previousComponent);
            System.out.println("[TGEntityHandler::execute] Component ----- >" + component);
            
            // buildDataGraph returns the "dataGraph" already in user data or stores a new one, so
            // graph is never null and is the same object across turns until a query result
            // replaces it.
            Concept graph = buildDataGraph(project);
            project.setUserData("activeGraph", "dataGraph");
            
            // Entry dialog: unless the user chose "backToMainManual", it offers the names of the
            // metadata node types as a selector.
            if("entity".equals(dialogId)){
                if("workOnEntity".equals(actionId) && "buildEntityManual".equals(taskId) && !"backToMainManual".equals(value)){
                    //offer the node types of the metadata graph as choices
                    Concept metadataGraph = TGMetadataHandler.fetchMetadata(project, true);
                    Collection<String> dataNames = new ArrayList<>();
                    // Maps each metadata entity id to its name; the choices follow the iteration
                    // order of the entity map's key set.
                    for(String nodeTypeId : metadataGraph.getEntities().keySet()){
                        dataNames.add(metadataGraph.getEntity(nodeTypeId).getName());
                    }
                    ActionSelect nodeTypeSelector = buildDataSelector(dataNames);
                    // The selector is also kept in user data under this key, spelled as it stands.
                    project.setUserData("metedata.nodeTypes.select", nodeTypeSelector);
                    buildControl(botResponse, nodeTypeSelector, arguments);
                }
            }
            else if("entity.insertion".equals(dialogId)){
                if("insertEntity.selectEntityType".equals(actionId)){
                    if("checkType".equals(taskId)){
                        // The value here is the node type name the user picked from the selector.
                        String userSelectNodeType = (String)value;
                        Collection<Attribute> attributesMetadata = (Collection<Attribute>)project.getUserData("entity.attributes");
                        List<Attribute> keyAttributesMetadata = (List<Attribute>)project.getUserData("entity.entityKey");
                        // Metadata lists are built only when either one is missing; a repeated
                        // checkType turn therefore reuses lists that earlier key and attribute
                        // choices have already shortened.
                        if(attributesMetadata == null || keyAttributesMetadata == null){
                            // Requires a "metadata" Concept already stored in user data by earlier
                            // dialogs.
                            Entity metadataEntity = ((Concept)project.getUserData("metadata")).getEntityByName(userSelectNodeType);
                            metadataEntity.setType(userSelectNodeType);
                            // The new data entity starts with the name "[]", the same text an
                            // empty key value list prints as; the key step later renames it from
                            // the entered key values.
                            Entity dataEntity = graph.createEntity(project.getUniqueId(), "[]");
                            List<UICommand> commandList = new ArrayList<>();
                            project.setUserData("entity.metadata", metadataEntity);
                            project.setUserData("entity.data", dataEntity);
                            project.setUserData("entity.commandList", commandList);
                            
                            // Sends the graph holding the new empty entity to the client as a
                            // create.
                            manipulateGraph("create", graph, botResponse, false, false);
                            //build the entity metadata
                            attributesMetadata = new ArrayList<>();
                            attributesMetadata.addAll(metadataEntity.getAttributes().values());
                            keyAttributesMetadata = new ArrayList<>();
                            List<String> keyAttributeNameList = metadataEntity.getKey();
                            List<String> keyAttributeValueList = new ArrayList<>();
                            // Keeps the metadata key order; each matched key attribute gets an
                            // empty slot in the value list at the same index. Example: key [id,
                            // region] with attributes {id, name, region} gives key attributes [id,
                            // region], values ["", ""] and leaves [name]. Names and values stay
                            // aligned only if each key name matches exactly one attribute.
                            for(String keyAttributeName : keyAttributeNameList){
                                for(Attribute attribute : attributesMetadata){
                                    if(keyAttributeName.equals(attribute.getName())){
                                        keyAttributesMetadata.add(attribute);
                                        keyAttributeValueList.add("");
                                    }
                                }
                            }
                            // Removes the key attributes so the later attribute step offers only
                            // the non-key ones.
                            attributesMetadata.removeAll(keyAttributesMetadata);
                            project.setUserData("entity.entityKey.names", keyAttributeNameList);
                            project.setUserData("entity.entityKey.values", keyAttributeValueList);
                            project.setUserData("entity.entityKey", keyAttributesMetadata);
                            project.setUserData("entity.attributes", attributesMetadata);
                        }
                        //set key and attributes
                        if(keyAttributesMetadata.size() != 0){
                            Collection<String> dataNames = new ArrayList<>();
                            for(Attribute attribute : keyAttributesMetadata){
                                dataNames.add(attribute.getName());
                            }
                            ActionSelect keySelector = buildDataSelector(dataNames);
                            buildControl(botResponse, keySelector, arguments);
                            arguments.put("nextAction", "insertEntity.setKey");
                        }
                        else{
                            arguments.put("nextAction", "insertEntity.setAttribute");
                        }
                    }
                }
                else if("insertEntity.setKey".equals(actionId)){
                    // The value is the key attribute name the user picked; it becomes the target,
                    // and removing it from the pending list keeps it out of the next selector.
                    if("buildEntityManual".equals(taskId)){
                        Collection<Attribute> keyAttributesMetadata = (Collection<Attribute>)project.getUserData("entity.entityKey");
                        for(Attribute keyAttributeMetadata : keyAttributesMetadata){
                            if(value.equals(keyAttributeMetadata.getName())){
                                project.setUserData("entity.entityKey.target", keyAttributeMetadata);
                                break;                    
                            }
                        }
                        keyAttributesMetadata.remove(project.getUserData("entity.entityKey.target"));
                    }
                    else if("setKey".equals(taskId)){
                        Object userInputKeyValue = value;
                        Entity dataEntity = (Entity)project.getUserData("entity.data");
                        Attribute keyAttributeMetadata = (Attribute)project.getUserData("entity.entityKey.target");
                        Attribute dataAttribute = dataEntity.createAttribute(project.getUniqueId(), keyAttributeMetadata.getName());
                        // The entered value is kept in the attribute's type field; the insertion
                        // step later reads getType as the property value.
                        dataAttribute.setType((String)userInputKeyValue);
                        List<UICommand> commandList = (List<UICommand>) project.getUserData("entity.commandList");
                        // Commands from every key turn go into the shared list and reach the
                        // client together once all keys are set.
                        commandList.add(addAttributeCommand(dataEntity.getId(),dataAttribute.getId(), dataAttribute.getName()));
                        
                        List<String> keyAttributeNameList = (List<String>)project.getUserData("entity.entityKey.names");
                        List<String> keyAttributeValueList = (List<String>)project.getUserData("entity.entityKey.values");
                        // Writes the input into the slot of the matching key name. Example: names
                        // [id, region] and input "east" for region turn values ["", ""] into ["",
                        // "east"].
                        for(int index = 0; index < keyAttributeNameList.size(); index++)
                        {
                            if(keyAttributeNameList.get(index).equals(keyAttributeMetadata.getName())){
                                keyAttributeValueList.set(index, (String)userInputKeyValue);
                            }
                        }
                        Collection<Attribute> entityKey = (Collection<Attribute>) project.getUserData("entity.entityKey");
                        // While key attributes remain, the selector is offered again and the
                        // dialog loops on setKey.
                        if(entityKey.size() != 0){
                            Collection<String> dataNames = new ArrayList<>();
                            for(Attribute attribute : entityKey){
                                dataNames.add(attribute.getName());
                            }
                            ActionSelect keySelector = buildDataSelector(dataNames);
                            buildControl(botResponse, keySelector, arguments);
                            arguments.put("nextAction", "insertEntity.setKey");
                        }
                        else
                        {
                            // Once all keys are set, the entity is named after the printed value
                            // list, e.g. values ["7", "east"] give "[7, east]".
                            String newName = keyAttributeValueList.toString();
                            dataEntity.setKey(keyAttributeNameList);
                            dataEntity.setName(newName);
                            graph.updateEntity(dataEntity);
                            commandList.add(renameEntityCommand(dataEntity, newName));
                            // Emits every accumulated createAttribute command plus the rename
                            // command in one response.
                            buildCommand(commandList, botResponse);
                            
                            project.removeUserData("entity.entityKey");
                            Collection<Attribute> allAttributes = (Collection<Attribute>)project.getUserData("entity.attributes");
                            // Routes to attribute entry only if non-key attributes remain,
                            // otherwise directly to the insertion confirmation.
                            if(allAttributes.size() != 0){
                                arguments.put("nextAction", "insertEntity.setAttribute");
                            }
                            else{
                                arguments.put("nextAction", "insertEntity.insertion");
                            }
                            arguments.put("done", true);
                        }
                    }
                }
                else if("insertEntity.setAttribute".equals(actionId)){   
                    // A "yes" offers the remaining non-key attributes; any other answer drops the
                    // pending attribute list.
                    if("confirmation".equals(taskId)){
                        Collection<Attribute> allAttributes = (Collection<Attribute>)project.getUserData("entity.attributes");
                        if("yes".equals(value)){
                            Collection<String> dataNames = new ArrayList<>();
                            for(Attribute attribute : allAttributes){
                                dataNames.add(attribute.getName());
                            }
                            ActionSelect attributeSelector = buildDataSelector(dataNames);
                            buildControl(botResponse, attributeSelector, arguments);
                        }
                        else
                        {
                            project.removeUserData("entity.attributes");
                        }
                    }           
                    else if("buildEntityManual".equals(taskId)){
                        // The value is the attribute name picked; it becomes the target and leaves
                        // the pending list. If nothing matches, target stays null and remove(null)
                        // leaves a list without null elements unchanged.
                        Collection<Attribute> allAttributes = (Collection<Attribute>)project.getUserData("entity.attributes");
                        Attribute target = null;
                        for(Attribute attribute : allAttributes){
                            if(value.equals(attribute.getName())){
                                target = attribute;
                                project.setUserData("entity.attributes.target", target);
                                break;                    
                            }
                        }
                        allAttributes.remove(target);
                    }
                    else if("setAttribute".equals(taskId)){
                        Object userInputAttributeValue = value;
                        Attribute target = (Attribute)project.getUserData("entity.attributes.target");
                        Entity dataEntity = (Entity) project.getUserData("entity.data");
                        Attribute dataAttribute = dataEntity.createAttribute(project.getUniqueId(), target.getName());
                        dataAttribute.setType((String)userInputAttributeValue);
                        List<UICommand> commandList = new ArrayList<>();
                        commandList.add(addAttributeCommand(dataEntity.getId(),dataAttribute.getId(), dataAttribute.getName()));
                        buildCommand(commandList, botResponse);
                        
                        Collection<Attribute> allAttributes = (Collection<Attribute>)project.getUserData("entity.attributes");
                        // Loops back for more attributes while any remain; otherwise clears the
                        // list and moves on to the insertion confirmation.
                        if(allAttributes.size() != 0){
                            arguments.put("nextAction", "insertEntity.setAttribute");
                        }
                        else{
                            project.removeUserData("entity.attributes");
                            arguments.put("nextAction", "insertEntity.insertion");
                        }
                        arguments.put("done", true);
                    }
                }
                else if("insertEntity.insertion".equals(actionId)){
                    // On "yes", builds {"properties": {name: value, ...}} from the data entity's
                    // attributes, each value taken from the attribute's type field where the input
                    // was stored.
                    if("yes".equals(value)){
                        JSONObject entity = new JSONObject();
                        JSONObject properties = new JSONObject();
                        entity.put("properties", properties);
                        Entity dataEntity = (Entity)project.getUserData("entity.data");
                        for(String attributeId : dataEntity.getAttributes().keySet()){
                            properties.put(dataEntity.getAttribute(attributeId).getName(),dataEntity.getAttribute(attributeId).getType());
                        }
                        // The node type comes from the stored value of the entity's "_type"
                        // attribute, so an attribute with that name must have been entered.
                        Concept dataGraph = createEntity(dataEntity.getAttributeByName("_type").getType(), entity);
                        // The inserted node's query result replaces "dataGraph", so later turns
                        // and buildDataGraph return it.
                        project.setUserData("dataGraph", dataGraph);
                        manipulateGraph("create", dataGraph, botResponse, false, false);
                    }
                    else if("no".equals(value)){
                        project.removeUserData("entity.*");
                    }
                }
            }
            else if("entity.get".equals(dialogId)){
                // The whole get dialog is skipped when the user chose "backToMainManual".
                if(!"backToMainManual".equals(value)){
                if("getEntity.selectEntityType".equals(actionId)){
                    if("selectEntityType".equals(taskId)){
                        String selectedEntityType = (String)value;
                        // nodetype in the data
                        HashMap<String,Object> parameter = getParameter(project);
                        parameter.put("nodeType", selectedEntityType);
                        // nodetype in the metadata
                        Collection<Attribute> allAttributes = (Collection<Attribute>)project.getUserData("entity.attributes");
                        List<Attribute> entityKey = (List<Attribute>)project.getUserData("entity.entityKey");
                        // Key attributes are looked up from metadata only when missing; unlike
                        // insertion, they are not removed from the attribute list, and that list
                        // is not stored.
                        if(allAttributes == null || entityKey == null){
                            Entity targetNodeType = ((Concept)project.getUserData("metadata")).getEntityByName(selectedEntityType);
                            // Kept so the confirmation step can read this node type's key names.
                            project.setUserData("entity.metadata", targetNodeType);
                            allAttributes = new ArrayList<>();
                            allAttributes.addAll(targetNodeType.getAttributes().values());
                            entityKey = new ArrayList<>();
                            for(String keyElement : targetNodeType.getKey()){
                                for(Attribute attribute : allAttributes){
                                    if(keyElement.equals(attribute.getName())){
                                        entityKey.add(attribute);
                                    }
                                }
                            }
                        }
                        project.setUserData("entity.entityKey", entityKey);
                        // With key attributes pending, the user picks one and the dialog moves to
                        // getEntity.setKey; otherwise it goes straight to issuing the request.
                        if(entityKey.size() != 0){
                            Collection<String> elementsOfKey = new ArrayList<>();
                            for(Attribute attribute : entityKey){
                                elementsOfKey.add(attribute.getName());
                            }
                            ActionSelect keySelector = buildDataSelector(elementsOfKey);
                            buildControl(botResponse, keySelector, arguments);
                            arguments.put("nextAction", "getEntity.setKey");
                        }
                        else
                        {
                            arguments.put("nextAction", "getEntity.issueRequest");
                        }
                    }
                }
                else if("getEntity.setKey".equals(actionId)){
                    if("buildKeyManual".equals(taskId)){
                        // The value is the chosen key element; it becomes the target and leaves
                        // the pending list so the next selector excludes it.
                        String selectedElement = (String)value;
                        Collection<Attribute> entityKey = (Collection<Attribute>)project.getUserData("entity.entityKey");
                        Attribute targetKeyElement = null;
                        for(Attribute attribute : entityKey){
                            if(selectedElement.equals(attribute.getName())){
                                targetKeyElement = attribute;
                                project.setUserData("entity.entityKey.target", targetKeyElement);
                                break;                    
                            }
                        }
                        entityKey.remove(targetKeyElement);
                    }
                    else if("setKey".equals(taskId)){
                        // Stores the input under the key attribute's name. Example: target "id"
                        // and input "7" add id="7" next to nodeType in the parameter map.
                        String userInputValueForElement = (String)value;
                        Attribute target = (Attribute)project.getUserData("entity.entityKey.target");
                        HashMap<String,Object> parameter = getParameter(project);
                        parameter.put(target.getName(), userInputValueForElement);
                        Collection<Attribute> entityKey = (Collection<Attribute>)project.getUserData("entity.entityKey");
                        // Keeps asking for key elements while any remain, then drops the exhausted
                        // list and moves to the request step.
                        if(entityKey.size() != 0){
                            Collection<String> dataNames = new ArrayList<>();
                            for(Attribute attribute : entityKey){
                                dataNames.add(attribute.getName());
                            }
                            ActionSelect keySelector = buildDataSelector(dataNames);
                            buildControl(botResponse, keySelector, arguments);
                            arguments.put("nextAction", "getEntity.setKey");
                        }
                        else
                        {
                            project.removeUserData("entity.entityKey");
                            arguments.put("nextAction", "getEntity.issueRequest");
                        }
                        arguments.put("done", true);
                    }
                }
                else if("getEntity.issueRequest".equals(actionId)){
                    if("setTraversalDepth".equals(taskId)){
                        // The depth is kept as the String the user entered and sent as is.
                        String userInputTraversalDepth = (String)value;
                        HashMap<String,Object> parameter = getParameter(project);
                        parameter.put("traversalDepth", userInputTraversalDepth);
                    }
                    else if("confirmation".equals(taskId)){
                        // On "yes", builds the query map: each key name of the node type maps to a
                        // one-element list with its entered value, plus traversalDepth. Example:
                        // key [id] and parameters {nodeType, id="7", traversalDepth="2"} give
                        // {id=["7"], traversalDepth=["2"]}.
                        if("yes".equals(value)){
                            Entity targetNodeType = (Entity)project.getUserData("entity.metadata");
                            HashMap<String,Object> parameter = getParameter(project);
                            Map<String, List<String>> requestPara = new HashMap<>();
                            System.out.println("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
                            System.out.println(parameter);
                            System.out.println("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
                            for(String element : targetNodeType.getKey()){
                                List<String> para = new ArrayList<>();
                                // A key element the user never entered yields a list holding null.
                                para.add((String)parameter.get(element));
                                requestPara.put(element, para);
                            }
                            requestPara.put("traversalDepth", new ArrayList<>(Arrays.asList((String)parameter.get("traversalDepth"))));
                            System.out.println("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
                            System.out.println(requestPara);
                            System.out.println("SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
                            // Fetches the node of the selected type by the built query and shows
                            // the result as the new data graph.
                            Concept dataGraph = getEntity((String)parameter.get("nodeType"), requestPara);
                            project.setUserData("dataGraph", dataGraph);
                            manipulateGraph("create", dataGraph, botResponse, false, false);
                        }
                        else if("no".equals(value)){
                            project.removeUserData("entity.get.parameters");
                        }
                        // Runs after either answer: after "no" the map was removed, so
                        // getParameter stores a fresh empty one; after "yes" the existing one is
                        // emptied. Either way the next request starts from an empty map.
                        getParameter(project).clear();
                    }
                }
                }
            }
            else if("entity.traverse".equals(dialogId) && "traverse".equals(actionId)){
                // Prepares a fetch from the focused entity of the current data graph instead of
                // asking for key values; a "dataGraph" with a focused entity must already exist.
                if("setTraversalDepth".equals(taskId)){
                    String userInputTraversalDepth = (String)value;
                    Concept dataGraph = (Concept)project.getUserData("dataGraph");
                    Entity focusedEntity = dataGraph.getFocusedEntity();
                    Map<String,Attribute> attributes = focusedEntity.getAttributes();
                    Concept metadataGraph = (Concept)project.getUserData("metadata");
                    String focusedEntityType = focusedEntity.getType();
                    Entity focusedEntityTypeNode = metadataGraph.getEntityByName(focusedEntityType);
                    // Stored so the confirmation step reads the focused type's key names, as in
                    // the get dialog.
                    project.setUserData("entity.metadata", focusedEntityTypeNode);
                    HashMap<String,Object> parameter = getParameter(project);
                    parameter.put("nodeType", focusedEntity.getType());
                    // Key values come from each matching attribute's getValue, whereas entered
                    // values in the insertion path live in getType.
                    for(String keyElement : focusedEntityTypeNode.getKey()){
                        for(Attribute attribute : attributes.values()){
                            if(keyElement.equals(attribute.getName())){
                                parameter.put(keyElement, attribute.getValue());
                            }
                        }
                    }
                    parameter.put("traversalDepth", userInputTraversalDepth);
                }
                else if("confirmation".equals(taskId)){
                    // Builds the query map and fetches exactly as the get dialog's confirmation
                    // does, replacing "dataGraph" with the result.
                    if("yes".equals(value)){
                        Entity targetNodeType = (Entity)project.getUserData("entity.metadata");
                        HashMap<String,Object> parameter = getParameter(project);
                        Map<String, List<String>> requestPara = new HashMap<>();
                        System.out.println("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
                        System.out.println(parameter);
                        System.out.println("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
                        for(String element : targetNodeType.getKey()){
                            List<String> para = new ArrayList<>();
                            para.add((String)parameter.get(element));
                            requestPara.put(element, para);
                        }
                        requestPara.put("traversalDepth", new ArrayList<>(Arrays.asList((String)parameter.get("traversalDepth"))));
                        System.out.println("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
                        System.out.println(requestPara);
                        System.out.println("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM");
                        Concept dataGraph = getEntity((String)parameter.get("nodeType"), requestPara);
                        project.setUserData("dataGraph", dataGraph);
                        manipulateGraph("create", dataGraph, botResponse, false, false);
                    }
                    else if("no".equals(value)){
                        project.removeUserData("entity.get.parameters");
                    }
                }
            }
            // Runs after every branch, including turns that matched none, with the request's type
            // and value and the key of the data graph.
            clearGraph(type, value, "dataGraph", botResponse);
        }
        catch (Exception e) 
        {
            // Errors are printed and passed on, so the caller answers the turn as failed.
            e.printStackTrace();
            throw e;
        }
        System.out.println("****[TGEntityHandler::execute] botResponseData = " + botResponse.value);
    }
    
    /**
     * Adds nothing; delegates to CommandBuilder's redirect with the same arguments.
     */
    @Override
    protected void redirect(
            String dialogId, String actionId, Task task, Content userRequest, Content botResponse, 
            Content previousBotResponseData, Map<String, Object> arguments) throws Exception 
    {
        super.redirect(dialogId, actionId, task, userRequest, botResponse, previousBotResponseData, arguments);
    }
    
    /**
     * Returns the "dataGraph" stored in user data, creating and storing an empty Concept on first
     * use, so each caller in a session shares one instance.
     */
    public Concept buildDataGraph(Project project) throws JSONException, Exception{
        Concept graph = null;
        if((graph = (Concept)project.getUserData("dataGraph")) == null){
            graph = new Concept();
            project.setUserData("dataGraph", graph);
        }
        return graph;
    }
    
    /**
     * Returns the "entity.get.parameters" map from user data, creating and storing an empty one
     * when absent; callers change the returned map in place.
     */
    public HashMap<String,Object> getParameter(Project project) throws JSONException, Exception{
        HashMap<String,Object> parameter = null;
        if((parameter = (HashMap<String,Object>)project.getUserData("entity.get.parameters")) == null){
            parameter = new HashMap<>();
            this.project.setUserData("entity.get.parameters", parameter);
        }
        return parameter;
    }

    /**
     * Sends json with an HTTP PUT to the node endpoint with the node type appended to the path,
     * parses the reply as JSON, converts the query result into a Concept and lets setAttributeType
     * process its attributes.
     */
    private Concept createEntity(String nodeType, JSONObject json) throws JSONException, Exception { 
        
        JSONObject content = new JSONObject(RESTFulQueryHelper.put(String.format("%s/%s", "http://127.0.0.1:10080/api/tgdb/node", nodeType), json));
        Concept queryResultGraph = new Concept();
        // fromJson is called on a fresh Concept and its returned object, cast back, replaces that
        // instance.
        queryResultGraph =  (Concept)queryResultGraph.fromJson(ModelTransformHelper.queryResultToConcept(content));
        setAttributeType(queryResultGraph);
        return queryResultGraph;
    }   
    
    /**
     * Same as createEntity but issues a GET, passing each request parameter with its list of
     * values.
     */
    private Concept getEntity(String nodeType, Map<String, List<String>> requestPara) throws JSONException, Exception { 
        
        JSONObject content = new JSONObject(RESTFulQueryHelper.get(String.format("%s/%s", "http://127.0.0.1:10080/api/tgdb/node", nodeType), requestPara));
        Concept queryResultGraph = new Concept();
        queryResultGraph =  (Concept)queryResultGraph.fromJson(ModelTransformHelper.queryResultToConcept(content));
        setAttributeType(queryResultGraph);
        return queryResultGraph;
    }    

    /**
     * Builds a "renameEntity" command carrying the entity id, the new name and the entity's source
     * and model types.
     */
    protected UICommand renameEntityCommand(Entity entity, String newName) throws Exception
    {
        UICommand command = new UICommand("renameEntity");

        command.setArgument("entityId", entity.getId());
        command.setArgument("newName", newName);
        command.setArgument("_sourceType", entity.getSourceType());
        command.setArgument("_modelType", entity.getModelType());

        return command;
    }

    /**
     * Builds a "createAttribute" command linking the new attribute's id and name to its entity.
     */
    protected UICommand addAttributeCommand(String entityId, String attributeId, String attributeName) throws Exception
    {
        UICommand command = new UICommand("createAttribute");

        command.setArgument("entityId", entityId);
        command.setArgument("attributeId", attributeId);
        command.setArgument("attributeName", attributeName);

        return command;
    }

    /**
     * Requires botResponse.value to be a HashMap; puts {"succeed": [command data, ...]} under
     * "commands", replacing any commands already in this response.
     */
    protected void buildCommand(List<UICommand> commandList, Content botResponse) throws Exception 
    {
        HashMap<String, Object> botResponseData = (HashMap<String, Object>)botResponse.value;
        HashMap<String, Object> commands = new HashMap<>();
        List<Object> commandDataList = new ArrayList<>();
        for (UICommand command : commandList) 
        {
            commandDataList.add(command.getData());
        }
        commands.put("succeed", commandDataList);
        botResponseData.put("commands", commands);
    }
}
