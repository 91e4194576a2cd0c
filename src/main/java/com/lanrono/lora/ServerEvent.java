/*
 * Pairs a server event name with its JSON payload.
 */
package com.lanrono.lora;

import org.json.JSONObject;

public class ServerEvent {
	public String name;
	public JSONObject json;
	
	public ServerEvent(String name, JSONObject json) {
		this.name = name;
		this.json = json;
	}

}
