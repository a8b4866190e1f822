/*
 * Defines a source of named values. Each value is a Value that pairs a type tag from Value.Type
 * with a boxed number or a string. Each constructor sets the tag to match its argument, so callers
 * check getType and then call the matching getter.
 */
package com.brivelor.cloud.collector.device;

import java.util.Map;

public interface DataInterface {
	public static class Value {
		public interface Type {
			int INTEGER = 1;
			int LONG = 2;
			int FLOAT = 3;
			int DOUBLE = 4;
			int STRING = 5;
		}
		
		private int mType = Type.INTEGER;
		private Object mValue; 
		
		public Value(int value) {
			mType = Type.INTEGER;
			mValue = value;
		}
		
		public Value(long value) {
			mType = Type.LONG;
			mValue = value;
		}
		
		public Value(float value) {
			mType = Type.FLOAT;
			mValue = value;
		}
		
		public Value(double value) {
			mType = Type.DOUBLE;
			mValue = value;
		}
		
		public Value(String value) {
			mType = Type.STRING;
			mValue = value;
		}
		
		public int getType() {
			return mType;
		}
		
		public int getInt() {
			// A getter that doesn't match the stored box throws ClassCastException. For example,
			// getInt on a Value built from a long fails.
			return (Integer) mValue;
		}
		
		public long getLong() {
			return (Long) mValue;
		}
		
		public float getFloat() {
			return (Float) mValue;
		}
		
		public double getDouble() {
			return (Double) mValue;
		}
		
		public String getString() {
			return (String) mValue;
		}
	}
	
	/**
	 * DeviceData declares its own private Field, which hides this one inside that class.
	 */
	interface Field {
		String DEVICE_ID = "_deviceID";
		String SHARE_APPS = "share_apps";
	}
	
	public Map<String, Value> getEntities();
}
