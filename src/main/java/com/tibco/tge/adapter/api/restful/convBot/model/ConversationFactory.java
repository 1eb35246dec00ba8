/*
 * Single shared registry of conversation flows by name. Deploying a flow stores it and, once a bot
 * service is registered, tells that service the template changed. Lookups return null for names
 * never deployed.
 */
package com.tibco.tge.adapter.api.restful.convBot.model;

import com.tibco.tge.adapter.api.restful.convBot.ConvBotService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationFactory {
	private static final ConversationFactory me = new ConversationFactory();
	
	private Map<String, Conversation> conversations = new HashMap<>();
	private ConvBotService botService = null;
	
	private ConversationFactory() {	}
	
	public static ConversationFactory getInstance() {
		return me;			
	}
	
	public void registerBotService(ConvBotService botService) {
		this.botService = botService;
	}

	public Conversation conversation(String name) {
		System.out.println(">>>>>>>>>>>>>>> conver sation flow >>> " + name);
		return this.conversations.get(name);
	}	
	
	public List<String> conversationNames() {
		List<String> conversationNames = new ArrayList<>();
		// Returns a copy of the names, whereas conversations() exposes the live map.
		conversationNames.addAll(this.conversations.keySet());
		
		return conversationNames;
	}
	
	public Map<String, Conversation> conversations() {		
		return this.conversations;
	}
	


	public void deployConversation(String name, Conversation conversation) throws Exception 
	{
		// Deploying under an existing name replaces the earlier flow.
		conversations.put(name, conversation);
		
		if (this.botService != null)
			this.botService.conversationTemplateUpdated(name, conversation);
	}		
}
