/*
 * Push message model that turns itself into JSON through one shared Gson instance. The exclusion
 * strategy on that instance drops PushMessage's own id field, so the output carries category,
 * time, alert and the nested payload.
 */
package com.renrirex.ruanruo.info;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PushMessage {
	public long id;
	public int category;
	public long time;
	public String alert;
	public Payload payload;

	private static final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes attr) {
			// Only fields declared directly on PushMessage can be skipped; fields of the nested
			// Payload and GroupExtra classes are always serialized.
			if (attr.getDeclaringClass() != PushMessage.class) {
				return false;
			}
			// PushMessage declares no field named timestamp, so in practice only id is dropped.
			return "id".equals(attr.getName()) || "timestamp".equals(attr.getName());
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();
	
	public String toJsonString() {
		return gson.toJson(this);
	}
	
    public static class Payload {
    	public String b;
    	public String l; //Link
    	public String e; //Extra
    	public String n; //Notice
    	
    	public String p; //Avatar
    	public long u; //UserId
    	
    	public int g;
    }
    
    public static class GroupExtra {
    	public String p; //Avatar
    	
    	public int V;
    	public String gt;
    	public String gp;
    	
    	public long gid;
    }
}
