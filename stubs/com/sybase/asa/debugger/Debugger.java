package com.sybase.asa.debugger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sybase.asa.debugger.Server.Frame;

/**
 * Stand-in for the debugger library's debugger, written from the bridge's calls. It is made on the
 * server of a connection, sends its events to its listeners on a thread of its own, keeps its
 * breakpoints, and reads and resumes the stopped connections of that server.
 */
public class Debugger {

	/**
	 * What a local or an expression that is NULL reads as
	 */
	public static final String				NULL_VALUE				= "(NULL)";

	private static final Pattern			QUALIFIED_NAME			= Pattern.compile("(.*) \\((.*)\\)");

	private final Server					server;
	private final int						connectionId;
	private final List<DebuggerListener>	listeners				= new CopyOnWriteArrayList<>();
	private final List<BreakInfo>			breakpoints				= new ArrayList<>();
	private final List<DebugPositionInfo>	temporaryBreakpoints	= new ArrayList<>();
	private final ExecutorService			events					= Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "debugger events");
		thread.setDaemon(true);
		return thread;
	});

	Debugger(Session session) {
		server = session.server;
		connectionId = session.id;
		server.debuggers.add(this);
	}

	public void addDebuggerListener(DebuggerListener listener) {
		listeners.add(listener);
		send(Collections.singletonList(listener), 193, connectionId);
	}

	public void removeDebuggerListener(DebuggerListener listener) {
		listeners.remove(listener);
	}

	void post(int eventId, int connId) {
		send(listeners, eventId, connId);
	}

	private synchronized void send(List<DebuggerListener> to, int eventId, int connId) {
		if (!events.isShutdown())
			events.execute(() -> {
				for (DebuggerListener listener : to)
					listener.debuggerEventOccurred(eventId, connId);
			});
	}

	/**
	 * Stops the event thread, drops the breakpoints and lets the connections this debugger holds
	 * stopped run on
	 */
	public void destroy() throws SQLException {
		server.debuggers.remove(this);
		synchronized (this) {
			events.shutdown();
			clearBreakpoints();
		}
		for (Session session : server.sessions.values())
			if (session.stopped && session.holder == this)
				session.resume(this, 0);
	}

	/**
	 * @param qualifiedName
	 *            "name (owner)"
	 */
	public long getProcedureKeyId(String qualifiedName) throws SQLException {
		Matcher m = QUALIFIED_NAME.matcher(qualifiedName);
		if (!m.matches())
			throw new SQLException("Procedure '" + qualifiedName + "' not found");
		return server.routine(m.group(2), m.group(1)).keyId;
	}

	public String getProcedureName(long keyId) throws SQLException {
		return server.routine(keyId).qualifiedName();
	}

	public int[] getProcedureLineNumbers(long keyId) throws SQLException {
		return server.routine(keyId).lines.clone();
	}

	public String[] getSource(long keyId) throws SQLException {
		return server.routine(keyId).source.clone();
	}

	public DBConnectionInfo[] getDBConnectionInfo() {
		List<DBConnectionInfo> result = new ArrayList<>();
		for (Session session : server.sessions.values())
			result.add(new DBConnectionInfo(session.id, session.name));
		return result.toArray(new DBConnectionInfo[0]);
	}

	public synchronized void setBreakpoint(BreakInfo breakpoint) {
		breakpoints.add(breakpoint);
	}

	public synchronized void clearBreakpoint(BreakInfo breakpoint) {
		breakpoints.remove(breakpoint);
	}

	public synchronized void clearBreakpoints() {
		breakpoints.clear();
		temporaryBreakpoints.clear();
	}

	public synchronized BreakInfo[] getAllBreakpoints() {
		return breakpoints.toArray(new BreakInfo[0]);
	}

	public synchronized void setTemporaryBreakpoint(DebugPositionInfo position) {
		temporaryBreakpoints.add(position);
	}

	/**
	 * Whether a breakpoint of this debugger stops a connection at the line of a frame; a temporary
	 * one is removed when it does
	 */
	synchronized boolean stopsAt(int connId, Frame frame) throws SQLException {
		boolean stop = temporaryBreakpoints.removeIf(
				p -> p.connId == connId && p.procedureKeyId == frame.routine.keyId && p.line == frame.line);
		for (BreakInfo b : breakpoints)
			if (b.enabled && b.getConnectionId() == connId && b.getProcedureKeyId() == frame.routine.keyId
					&& b.getLine() == frame.line && (b.condition == null || b.condition.trim().isEmpty()
							|| Boolean.parseBoolean(server.evaluate(frame, b.condition))))
				stop = true;
		return stop;
	}

	public void stepInto(int connId) throws SQLException {
		stopped(connId).resume(this, Integer.MAX_VALUE);
	}

	public void stepOver(int connId) throws SQLException {
		Session session = stopped(connId);
		session.resume(this, session.frames.size());
	}

	public void stepOut(int connId) throws SQLException {
		Session session = stopped(connId);
		session.resume(this, session.frames.size() - 1);
	}

	public void go(int connId) throws SQLException {
		stopped(connId).resume(this, 0);
	}

	/**
	 * @return the position of the selected frame, null when the connection is not stopped
	 */
	public DebugPositionInfo getDebugPosition(int connId) {
		Session session = server.sessions.get(connId);
		if (session == null || !session.stopped)
			return null;
		Frame frame = session.frames.get(session.selected);
		return new DebugPositionInfo(connId, frame.routine.keyId, frame.line);
	}

	public int getCurrentStackSize(int connId) throws SQLException {
		return stopped(connId).frames.size();
	}

	public int getCurrentStackPosition(int connId) throws SQLException {
		return stopped(connId).selected;
	}

	public void setStackPosition(int position, int connId) throws SQLException {
		Session session = stopped(connId);
		if (position < 0 || position >= session.frames.size())
			throw new SQLException("Stack position " + position + " is out of range");
		session.selected = position;
	}

	public String getCurrentProcedureName(int connId) throws SQLException {
		return frame(connId).routine.qualifiedName();
	}

	public int getLocalsCount(int connId) throws SQLException {
		return frame(connId).locals.size();
	}

	public String getLocalVariableName(int index, int connId) throws SQLException {
		return frame(connId).locals.get(index)[0];
	}

	public String getLocalVariableValue(int index, int connId) throws SQLException {
		String value = frame(connId).locals.get(index)[2];
		return value == null ? NULL_VALUE : value;
	}

	/**
	 * Sets a local from text, cast to its type
	 */
	public void setLocalVariableValue(int index, String value, int connId) throws SQLException {
		Frame frame = frame(connId);
		String[] local = frame.locals.get(index);
		local[2] = server.evaluate(frame, "CAST(? AS " + local[1] + ")", value);
	}

	public String evaluateExpression(String expression, int connId) throws SQLException {
		String value = server.evaluate(frame(connId), expression);
		return value == null ? NULL_VALUE : value;
	}

	private Session stopped(int connId) throws SQLException {
		Session session = server.sessions.get(connId);
		if (session == null || !session.stopped)
			throw new SQLException("Connection " + connId + " is not stopped");
		return session;
	}

	private Frame frame(int connId) throws SQLException {
		Session session = stopped(connId);
		return session.frames.get(session.selected);
	}
}
