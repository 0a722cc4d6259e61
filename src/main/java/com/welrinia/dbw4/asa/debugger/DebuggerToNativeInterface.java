package com.welrinia.dbw4.asa.debugger;

import com.sybase.asa.debugger.BreakInfo;
import com.sybase.asa.debugger.DBConnectionInfo;
import com.sybase.asa.debugger.DebugPositionInfo;
import com.sybase.asa.debugger.Debugger;
import com.sybase.asa.debugger.DebuggerFactory;
import com.sybase.asa.debugger.DebuggerListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Bridges the SQL Anywhere debugger API to callers that cannot take exceptions: every public
 * method clears the stored message first, catches failures and records them for
 * exceptionOccured()/getExceptionMessage(), then returns a sentinel (null, 0 or -1). Callers must
 * check exceptionOccured() right after each call, because the next call resets it.
 */
public class DebuggerToNativeInterface implements DebuggerListener {

	/**
	 * The current debugger instance for this session
	 */
	private Debugger	DebuggerInstance	= null;
	/**
	 * The current connection for the debugger
	 */
	private Connection	DebuggerConnection	= null;

	/**
	 * The connection id which is currently being debugged
	 */
	private int			currentDebuggedConnection	= 0;

	/**
	 * The name of the procedure which is currently being debugged
	 */
	private String		currentDebuggedProcedure	= null;

	/**
	 * The name of the procedure owner which is currently being debugged
	 */
	private String		currentDebuggedProcedureOwner	= null;

	/**
	 * The line in the procedure at which the last debugger event was reported
	 */
	private int			currentDebuggedLine	= 0;

	private volatile boolean	initialEventOccured	= false;

	/**
	 * The last debugger event received for the debugged connection (0 when none)
	 */
	private int			lastDebuggerEvent			= 0;
	private boolean		breakpointHit				= false;
	private Object		monitor						= new Object();

	/**
	 * The last exception which was notified to this debugger component
	 */
	private String		exceptionMessage			= null;

	/**
	 * Builds the "name (owner)" form that getProcedureKeyId expects, e.g. "p1" and "dba" give "p1
	 * (dba)". A null name becomes the text "null".
	 */
	private String getQualifiedObjectName(String objectName, String ownerName) {
		return objectName + " (" + ownerName + ")";
	}

	/**
	 * Turns "name (owner)" into "owner.name". Taking i-1 as the end drops the space before '(' and
	 * length-1 drops the ')'. For "p1 (dba)", i is 3, giving "p1" and "dba", so the result is
	 * "dba.p1". Input without '(' makes i -1, and substring(0,-2) throws.
	 */
	private String convertSybASAQualifiedObjectName(String qualifiedName) {
		// qualifiedName will be of the form routine_name (routine_owner)
		int i = qualifiedName.indexOf('(');
		String routineName = qualifiedName.substring(0,i-1);
		String routineOwner = qualifiedName.substring(i+1,qualifiedName.length()-1);
		return routineOwner + "." + routineName;
	}
	
	/**
	 * Sets the current debugged procedure name and owner name
	 * 
	 * @param qualifiedName
	 */
	private void setCurrentDebuggedProcedureName(String qualifiedName) {
		// The empty string is handled separately because the parsing below would throw when there
		// is no '('. A null argument throws a NullPointerException here.
		if (qualifiedName.equals("")) {
			currentDebuggedProcedure = "";
			currentDebuggedProcedureOwner = "";
		} else {
			// qualifiedName will be of the form routine_name (routine_owner)
			int i = qualifiedName.indexOf('(');
			currentDebuggedProcedure = qualifiedName.substring(0,i-1);
			currentDebuggedProcedureOwner = qualifiedName.substring(i+1,qualifiedName.length()-1);
		}
	}
	
	
	/**
	 * Checks that there is a vaid debugger instance and connection
	 * 
	 * @throws Exception
	 */
	private void checkDebugger() throws Exception {
		if ((DebuggerInstance == null) || (DebuggerConnection == null)) {
			throw new Exception("No DebuggerInstance or DebuggerConnection found.");
		}
	}

	/**
	 * Reset the exception notified to this object
	 */
	private void resetException() {
		this.exceptionMessage = null;
	}

	/**
	 * Sets the exceptionMessage string
	 * 
	 * @param e
	 */
	private void setExceptionMessage(Exception e) {
		this.exceptionMessage = e.getMessage();
	}

	/**
	 * Used to determine if an exception as occurred during the execution of a method
	 * 
	 * @return
	 */
	public boolean exceptionOccured() {
		if (this.exceptionMessage != null)
			return true;
		else
			return false;
	}

	/**
	 * Return the last exception notified to this object
	 * 
	 * @return
	 */
	public String getExceptionMessage() {
		return this.exceptionMessage;
	}

	/**
	 * Called to notify a simple debugger event which had occurred
	 */
	public void debuggerEventOccurred(int eventId, int connId) {
		
		// Only event 193 sets the flag, so a later event of another kind cannot clear it before
		// initializeDebugger polls it; initializeDebugger clears it.
		if (eventId == 193)
			initialEventOccured = true;
		
		// Events for other connections still wake the waiters, but they leave lastDebuggerEvent
		// unchanged, so the wait loops simply go back to waiting.
		if (connId != currentDebuggedConnection) {
			// we are not monitoring this event so notify waiting event that
			// something else had happened
			synchronized (this.monitor) {
				this.monitor.notifyAll();
			}
			return;
		}

		// if its the vent of debugging the currently debugged connection had
		// stopped. Remove ti from current debugging
		if (eventId == 194)
			currentDebuggedConnection = -1;

		// Runs after connection id -1 was stored for event 194, so the position lookup then uses
		// -1; if it fails or returns null, the line and procedure fall back to 0 and "".
		try {
			// try getting hold of the current debugged line (which was closest to the last monitored event)
			DebugPositionInfo DebugPos = DebuggerInstance.getDebugPosition(currentDebuggedConnection);
			if (DebugPos != null) {
				currentDebuggedLine = DebugPos.getLine();
				setCurrentDebuggedProcedureName(DebuggerInstance.getProcedureName(DebugPos.getProcedureKeyId()));
			} else {
				currentDebuggedLine = 0;
				setCurrentDebuggedProcedureName("");
			}
		} catch (Exception e) {
			setCurrentDebuggedProcedureName("");
			currentDebuggedLine = 0;
		}

		// notify waiting threads that we had received a debugging event
		synchronized (this.monitor) {
			// record the current event, only now that its line and procedure are set
			lastDebuggerEvent = eventId;
			// if the debugger was waiting for a breakpoint and a breakpoint had occured, notify that
			if (eventId == 192)
				this.breakpointHit = true;
			this.monitor.notifyAll();
		}
	}

	/**
	 * Used to initialize the debugger with a new debugging connection
	 * 
	 * @param aHostname
	 * @param aPort
	 * @param aUsername
	 * @param aPassword
	 */
	public final void initializeDebugger(String aHostname, String aPort, String aUsername, String aPassword,
			String aConnectionIdentifier) {
		this.resetException();
		try {
			// try loading a JDBC3 driver for SQL Anywhere
			try {
				Class.forName("com.sybase.jdbc3.jdbc.SybDriver");
			} catch (ClassNotFoundException classe_jdbc3) {
				// try loading a JDBC2 driver for SQL Anywhere
				try {
					Class.forName("com.sybase.jdbc2.jdbc.SybDriver");
				} catch (ClassNotFoundException classe_jdbc2) {
					throw new Exception("Cannot find JDBC3 or JDBC2 driver for Sybase SQL Anywhere.");
				}
			}

			// connection name under which the debugger connects
			String connectionName = "Sybase Central";
			Properties info = new Properties();
			String url = "jdbc:sybase:Tds:" + aHostname + ":" + aPort;
			info.setProperty("user", aUsername);
			info.setProperty("password", aPassword);
			info.setProperty("name", connectionName);
			// The target connection identifier is passed through the remotepwd property as
			// ",,con=<identifier>".
			info.setProperty("remotepwd", ",,con=" + aConnectionIdentifier);

			// The order matters: the debugger is created on this connection, and the listener is
			// added before the busy wait, which relies on the listener thread setting
			// initialEventOccured.
			DebuggerConnection = DriverManager.getConnection(url, info);
			// Instruct SQL Anywhere that this connection will be also used for debugging
			DebuggerInstance = DebuggerFactory.create(DebuggerConnection);
			// We need to know when a connection has started or stopped debugging
			DebuggerInstance.addDebuggerListener(this);

			// wait for the initial debugger event
			while (!initialEventOccured)
				Thread.sleep(1);
			// Cleared so the next initialization waits for its own initial event again.
			initialEventOccured = false;
		} catch (Exception e) {
			setExceptionMessage(e);
		}
	}

	/**
	 * Removes the debugger and connection to SQL Anywhere
	 */
	public void finalizeDebugger() {
		this.resetException();
		try {
			// remove any breakpoints
			if (DebuggerInstance != null) {
				// A failure while clearing breakpoints is ignored so the listener is still removed
				// and the debugger still destroyed.
				try {
					DebuggerInstance.clearBreakpoints();
				} catch (Exception ignore) {
				}
				// stop listening to debugger events
				DebuggerInstance.removeDebuggerListener(this);
				// destry the debugger
				DebuggerInstance.destroy();
			}
			// The fields are only nulled when nothing before them threw; an exception leaves the
			// old references in place.
			DebuggerInstance = null;
			// close connection
			if (DebuggerConnection != null)
				DebuggerConnection.close();
			DebuggerConnection = null;
		} catch (Exception e) {
			setExceptionMessage(e);
		}

	}

	/**
	 * Stops debugging the current debugged connection
	 */
	public void stopDebugForConnection() {
		this.resetException();
		try {
			// Reset before stepOut so the wait below only ends on an event that arrives after the
			// step, or on notifyRoutineEnd.
			lastDebuggerEvent = 0;
			// step out lets the debugged code continue while we stop debugging this connection
			// A value of -1 (no match found or debugging stopped) has nothing to step out of.
			if (currentDebuggedConnection > 0) {
				DebuggerInstance.stepOut(currentDebuggedConnection);
				// wait for the next debugger event
				synchronized (this.monitor) {
					while (lastDebuggerEvent == 0) {
						try {
							this.monitor.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}

			// reset debugger monitor information
			currentDebuggedConnection = 0;
			currentDebuggedLine = 0;
			setCurrentDebuggedProcedureName("");
		} catch (Exception e) {
			setExceptionMessage(e);
		}
	}

	public final int[] getRoutineLineNumbers(String objectName, String ownerName) {
		this.resetException();
		try {
			checkDebugger();

			long objID = DebuggerInstance.getProcedureKeyId(getQualifiedObjectName(objectName, ownerName));
			return DebuggerInstance.getProcedureLineNumbers(objID);
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}

	/**
	 * Sets a temporary breakpoint for the first line of a procedure
	 * 
	 * @param objectName
	 * @param ownerName
	 */
	public final void setBreakpointAtFirstExecutableLine(String objectName, String ownerName) {
		this.resetException();
		try {
			checkDebugger();

			// Get the first line for this procedure
			// then set a temporary breakpoint on it
			long objID = DebuggerInstance.getProcedureKeyId(getQualifiedObjectName(objectName, ownerName));
			int[] lines = DebuggerInstance.getProcedureLineNumbers(objID);
			if (lines.length > 0) {
				DebugPositionInfo breaker = new DebugPositionInfo(currentDebuggedConnection, objID, lines[0]);
				DebuggerInstance.setTemporaryBreakpoint(breaker);
			}
		} catch (Exception e) {
			setExceptionMessage(e);
		}
	}

	/**
	 * Sets a temporary breakpoint at the last executable line not after the selected line.
	 * It returns the line where the breakpoint was set so that the caller knows what had been set
	 * 
	 * @param objectName
	 * @param ownerName
	 * @param atLine
	 * 
	 * @return
	 */
	public final int setTemporaryBreakpoint(String objectName, String ownerName, int atLine) {
		// Stays -1 when the routine has no executable lines, so no breakpoint is set in that case.
		int forLine = -1;
		this.resetException();
		try {
			checkDebugger();

			long objID = DebuggerInstance.getProcedureKeyId(getQualifiedObjectName(objectName, ownerName));
			int[] lines = DebuggerInstance.getProcedureLineNumbers(objID);
			if (lines.length > 0) {
				// try to run at least 1 line of code
				forLine = lines[0];
				
				// parse through the list of possible lines which can be set to break to find the exact one
				int i = 0;
				// Relies on lines being in ascending order and picks the last executable line not
				// after atLine. With lines {3,5,9} and atLine 7 the result is 5; atLine 1 falls
				// back to the first line, 3.
				while ( (i < lines.length) && (lines[i] <= atLine) ) {
					forLine = lines[i];
					i ++;
				}

				DebugPositionInfo breaker = new DebugPositionInfo(currentDebuggedConnection, objID, forLine);
				DebuggerInstance.setTemporaryBreakpoint(breaker);

			}
		} catch (Exception e) {
			setExceptionMessage(e);
			forLine = -1;
		}
		return forLine;
	}
	
	/**
	 * Waits for the breakpoint event
	 * 
	 * @return
	 */
	public final int waitForFirstBreakpoint() {
		int localRet;
		this.resetException();
		try {
			// Use synchronized to wait for the breakpoint
			synchronized (this.monitor) {
				// Event 192 ends this wait, and so does any other event of the debugged
				// connection or notifyRoutineEnd; events from other connections do not.
				while (!this.breakpointHit && lastDebuggerEvent == 0) {
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			synchronized (this.monitor) {
				this.monitor.notifyAll();
			}
			// Returns 192 for a breakpoint and otherwise the event that ended the wait, and clears
			// it for the next wait.
			if (this.breakpointHit) {
				this.breakpointHit = false;
				localRet = 192;
			} else {
				localRet = lastDebuggerEvent;
				lastDebuggerEvent = 0;
			}
		} catch (Exception e) {
			setExceptionMessage(e);
			localRet = -1;
		}
		return localRet;
	}

	public final long getRoutineID(String objectName, String ownerName) {
		this.resetException();
		try {
			checkDebugger();
			return DebuggerInstance.getProcedureKeyId(getQualifiedObjectName(objectName, ownerName));
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final String[] getRoutineSource(String objectName, String ownerName) {
		this.resetException();
		try {
			checkDebugger();
			long objID = DebuggerInstance.getProcedureKeyId(getQualifiedObjectName(objectName, ownerName));
			return DebuggerInstance.getSource(objID);
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}

	/**
	 * Clearing breakpoints runs before resetException and checkDebugger, so a null
	 * DebuggerInstance throws here and that exception is silently ignored.
	 */
	public final int startDebugForConnection(String connectionIdentifier) {
		// ensure that there are no breakpoints left from before
		try {
		DebuggerInstance.clearBreakpoints();
		} catch (Exception ignore)  {}
		this.resetException();
		try {
			checkDebugger();

			// The value -1 means no connection with this name was found; the loop stops at the
			// first case-insensitive name match, which is also the return value.
			currentDebuggedConnection = -1;
			breakpointHit = false;
			lastDebuggerEvent = 0;
			currentDebuggedLine = 0;

			DBConnectionInfo[] connections = DebuggerInstance.getDBConnectionInfo();
			for (int i = 0; i < connections.length && currentDebuggedConnection == -1; i++) {
				if (connections[i].name.equalsIgnoreCase(connectionIdentifier))
					currentDebuggedConnection = connections[i].id;
			}

			return currentDebuggedConnection;
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final int performStepOver() {
		this.resetException();
		try {
			checkDebugger();

			// All the step and run methods clear the event and the line before issuing the
			// command. The wait below then ends at the next event for this connection, and the
			// line it reports is the one captured by debuggerEventOccurred.
			lastDebuggerEvent = 0;
			currentDebuggedLine = 0;

			DebuggerInstance.stepOver(currentDebuggedConnection);
			// wait for the next debugger event
			synchronized (this.monitor) {
				while (lastDebuggerEvent == 0) {
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Return the current debugged line
			return currentDebuggedLine;
		} catch (Exception e) {
			setExceptionMessage(e);
			return 0;
		}
	}

	public final int performTraceInto() {
		this.resetException();
		try {
			checkDebugger();

			lastDebuggerEvent = 0;
			currentDebuggedLine = 0;
			
			DebuggerInstance.stepInto(currentDebuggedConnection);
			// wait for the next debugger event
			synchronized (this.monitor) {
				while (lastDebuggerEvent == 0) {
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Return the current debugged line
			return currentDebuggedLine;
		} catch (Exception e) {
			setExceptionMessage(e);
			return 0;
		}
	}

	public final int performRunToBreakpointOrEnd() {
		this.resetException();
		try {
			checkDebugger();

			lastDebuggerEvent = 0;
			currentDebuggedLine = 0;

			DebuggerInstance.go(currentDebuggedConnection);
			// wait for the next debugger event
			synchronized (this.monitor) {
				while (lastDebuggerEvent == 0) {
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Return the current debugged line
			return currentDebuggedLine;
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final int performRunToBreakpointOrSubRoutineEnd() {
		this.resetException();
		try {
			checkDebugger();

			lastDebuggerEvent = 0;
			currentDebuggedLine = 0;

			DebuggerInstance.stepOut(currentDebuggedConnection);
			// wait for the next debugger event
			synchronized (this.monitor) {
				while (lastDebuggerEvent == 0) {
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			// Return the current debugged line
			return currentDebuggedLine;
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	/**
	 * Sets a nonzero event so that the step and run waits and waitForFirstBreakpoint, which loop
	 * while lastDebuggerEvent is 0, return. The value is set before notifyAll, outside the monitor.
	 */
	public final int notifyRoutineEnd() {
		// wake up any method which is waiting for a debugger event
		lastDebuggerEvent = 191;
		synchronized (this.monitor) {
			this.monitor.notifyAll();
		}

		return 0;
	}

	public final int getCurrentDebuggedLine() {
		return currentDebuggedLine;
	}

	/**
	 * Gets the debugged procedure name for the current session
	 * 
	 * @return
	 */
	public final String getCurrentDebuggedProcedure() {
		return currentDebuggedProcedure;
	}

	/**
	 * Gets the debugged procedure owner for the current session
	 * 
	 * @return
	 */
	public final String getCurrentDebuggedProcedureOwner() {
		return currentDebuggedProcedureOwner;
	}

	public final void setVariableValue(String varName, String varValue) {
		this.resetException();
		try {
			checkDebugger();

			// resolve the variable index by name
			int varIndex = -1;
			int allLocalVars = DebuggerInstance.getLocalsCount(currentDebuggedConnection);
			// The first local with an exactly matching, case-sensitive name wins. An unknown name
			// is ignored without setting an exception.
			for (int i = 0; (i < allLocalVars) && (varIndex == -1); i++)
				if (DebuggerInstance.getLocalVariableName(i, currentDebuggedConnection).equals(varName))
					varIndex = i;
			if (varIndex > -1)
				DebuggerInstance.setLocalVariableValue(varIndex, varValue, currentDebuggedConnection);
		} catch (Exception e) {
			setExceptionMessage(e);
		}
	}

	public final String getVariableValue(String varName) {
		this.resetException();
		try {
			checkDebugger();

			// resolve the variable index by name
			int varIndex = -1;
			int allLocalVars = DebuggerInstance.getLocalsCount(currentDebuggedConnection);
			for (int i = 0; (i < allLocalVars) && (varIndex == -1); i++)
				if (DebuggerInstance.getLocalVariableName(i, currentDebuggedConnection).equals(varName))
					varIndex = i;

			String result = null;
			if (varIndex > -1)
				result = DebuggerInstance.getLocalVariableValue(varIndex, currentDebuggedConnection);
			// The library's NULL_VALUE marker and an unknown variable both give null, so the
			// caller cannot tell them apart.
			if (!Debugger.NULL_VALUE.equals(result))
				return result;
			else
				return null;
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}

	/**
	 * Gets the variable value for an expression
	 * 
	 * @param expression
	 * @return
	 */
	public final String getValueForExpression (String expression) {
		this.resetException();
		try {
			checkDebugger();
			String result = DebuggerInstance.evaluateExpression(expression, currentDebuggedConnection);
			if (!Debugger.NULL_VALUE.equals(result))
				return result;
			else
				return null;
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}
	
	public final int getLocalVariableCount() {
		this.resetException();
		try {
			checkDebugger();
			return DebuggerInstance.getLocalsCount(currentDebuggedConnection);
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final String[] getLocalVariableNames(int atStackPosition) {
		this.resetException();
		try {
			checkDebugger();
			// This changes the debugger's current stack position and leaves it there after the
			// call.
			DebuggerInstance.setStackPosition(atStackPosition, currentDebuggedConnection);
			int names = DebuggerInstance.getLocalsCount(currentDebuggedConnection);
			String[] varnames = new String[names];
			for (int i = 0; i < varnames.length; i++) {
				varnames[i] = DebuggerInstance.getLocalVariableName(i, currentDebuggedConnection);
			}
			return varnames;
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}

	public final int getStackSize() {
		this.resetException();
		try {
			checkDebugger();
			return DebuggerInstance.getCurrentStackSize(currentDebuggedConnection);
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final int getStackPosition() {
		this.resetException();
		try {
			checkDebugger();
			return DebuggerInstance.getCurrentStackPosition(currentDebuggedConnection);
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final int getStackLine() {
		this.resetException();
		try {
			checkDebugger();
			DebugPositionInfo DebugPos = DebuggerInstance.getDebugPosition(currentDebuggedConnection);
			if (DebugPos == null)
				return -1;
			else
				return DebugPos.getLine();
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final void setStackPosition(int newPos) {
		this.resetException();
		try {
			checkDebugger();
			DebuggerInstance.setStackPosition(newPos, currentDebuggedConnection);
		} catch (Exception e) {
			setExceptionMessage(e);
		}
	}

	public final String[] getStackRoutineNames() {
		this.resetException();
		try {
			checkDebugger();
			String[] result = new String[DebuggerInstance.getCurrentStackSize(currentDebuggedConnection)];
			// The current frame is saved and restored around the walk. An exception during the
			// loop skips the restore and leaves the debugger on a different frame.
			int oldPos = DebuggerInstance.getCurrentStackPosition(currentDebuggedConnection);
			int stackSize = DebuggerInstance.getCurrentStackSize(currentDebuggedConnection);
			for (int n = 0; n < stackSize; n++) {
				DebuggerInstance.setStackPosition(n, currentDebuggedConnection);
				String routineQualifiedName = DebuggerInstance.getCurrentProcedureName(currentDebuggedConnection);
				result[n] = convertSybASAQualifiedObjectName(routineQualifiedName);
			}
			DebuggerInstance.setStackPosition(oldPos, currentDebuggedConnection);
			return result;
		} catch (Exception e) {
			setExceptionMessage(e);
			return null;
		}
	}

	private final BreakInfo getBreakpointAt(long aRoutineID, int aBreakLine) throws Exception {
		BreakInfo result = null;

		BreakInfo[] breakers = DebuggerInstance.getAllBreakpoints();
		for (int i = 0; i < breakers.length; i++) {
			// Matches only breakpoints of the current debugged connection, on the given routine
			// and exact line.
			if ((breakers[i].getConnectionId() == currentDebuggedConnection) && (breakers[i].getProcedureKeyId() == aRoutineID)
					&& (breakers[i].getLine() == aBreakLine)) {
				result = breakers[i];
				break;
			}
		}

		return result;
	}

	public final int setBreakpointInfo(String objectName, String objectOwner, int aBreakLine, String aBreakCondition, boolean aIsEnabled,
			boolean allowNewBreakpoint) {
		// A failed routine lookup leaves its exception message in place, because the early return
		// comes before resetException.
		long routineID = this.getRoutineID(objectName, objectOwner);
		if (routineID == -1)
			return -1;

		this.resetException();
		try {
			checkDebugger();

			// try to find if we already have a breakpoint at the same line
			BreakInfo breaker = getBreakpointAt(routineID, aBreakLine);
			if (breaker != null) {
				breaker.setCondition(aBreakCondition);
				breaker.setEnabled(aIsEnabled);
				// Returns 1 when an existing breakpoint was updated, 0 when none exists and
				// creation is not allowed, and otherwise the total breakpoint count after adding
				// the new one.
				return 1;
			} else if (allowNewBreakpoint) {

				breaker = new BreakInfo(routineID, aBreakLine, aBreakCondition, 0, aIsEnabled);
				breaker.setConnectionId(currentDebuggedConnection);
				DebuggerInstance.setBreakpoint(breaker);

				BreakInfo[] allbreakpoints = DebuggerInstance.getAllBreakpoints();
				return allbreakpoints.length;
			} else
				return 0;

		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}
	}

	public final int removeBreakpoint(String objectName, String objectOwner, int aBreakLine) {
		long routineID = this.getRoutineID(objectName, objectOwner);
		if (routineID == -1)
			return -1;

		this.resetException();
		try {
			checkDebugger();

			// try to find if we already have a breakpoint at the same line
			BreakInfo breaker = getBreakpointAt(routineID, aBreakLine);
			if (breaker != null) {
				DebuggerInstance.clearBreakpoint(breaker);
				// Returns 1 when a breakpoint was removed and 0 when no breakpoint was at that
				// line.
				return 1;
			} else
				return 0;
		} catch (Exception e) {
			setExceptionMessage(e);
			return -1;
		}

	}

}
