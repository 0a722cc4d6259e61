package com.sybase.asa.debugger;

/**
 * Stand-in for the debugger library's description of one open connection of the server.
 */
public class DBConnectionInfo {

	public int		id;
	public String	name;

	DBConnectionInfo(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
