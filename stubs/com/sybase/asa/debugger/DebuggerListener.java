package com.sybase.asa.debugger;

/**
 * Stand-in for the debugger library's listener, written from the bridge's calls: receives the
 * events of a {@link Debugger} on that debugger's own thread.
 */
public interface DebuggerListener {

	/**
	 * @param eventId
	 *            193 the debugger is ready, 192 a connection stopped at a line, 194 a connection
	 *            went away
	 * @param connId
	 *            the connection the event is about
	 */
	void debuggerEventOccurred(int eventId, int connId);
}
