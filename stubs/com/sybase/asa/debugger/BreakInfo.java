package com.sybase.asa.debugger;

/**
 * Stand-in for the debugger library's breakpoint: a line of a routine for one connection, with a
 * condition (empty or null: always) and an enabled flag. The count is kept, not used.
 */
public class BreakInfo {

	private final long		procedureKeyId;
	private final int		line;
	String					condition;
	private final int		count;
	boolean					enabled;
	private int				connectionId;

	public BreakInfo(long procedureKeyId, int line, String condition, int count, boolean enabled) {
		this.procedureKeyId = procedureKeyId;
		this.line = line;
		this.condition = condition;
		this.count = count;
		this.enabled = enabled;
	}

	public long getProcedureKeyId() {
		return procedureKeyId;
	}

	public int getLine() {
		return line;
	}

	public int getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(int connectionId) {
		this.connectionId = connectionId;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
