/*
 * Holds one cached object as the store reads it back: an integer type, two string parameters and a
 * raw byte body, each set and read through plain accessors.
 */
package net.selnedor.avacs.cache;

public class CacheEntry {
	private int type;
	private String parameter1;
	private String parameter2;
	/**
	 * Stays null until setBody is called.
	 */
	private byte[] body = null;

	public CacheEntry() {
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public void setParameter1(String parameter1) {
		this.parameter1 = parameter1;
	}
	public void setBody(byte[] body) {
		this.body = body;
	}
	public byte[] getBody() {
		return body;
	}
	public String getParameter1() {
		return parameter1;
	}
	public void setParameter2(String parameter2) {
		this.parameter2 = parameter2;
	}
	public String getParameter2() {
		return parameter2;
	}
	public int getType() {
		return type;
	}
}
