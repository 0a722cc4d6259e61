package com.sybase.asa.debugger;

/**
 * Stand-in for the debugger library's position: a line of a routine on a connection.
 */
public class DebugPositionInfo {

	final int		connId;
	final long		procedureKeyId;
	final int		line;

	public DebugPositionInfo(int connId, long procedureKeyId, int line) {
		this.connId = connId;
		this.procedureKeyId = procedureKeyId;
		this.line = line;
	}

	public int getLine() {
		return line;
	}

	public long getProcedureKeyId() {
		return procedureKeyId;
	}
}
