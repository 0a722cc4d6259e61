/*
 * Drives the debugger bridge the way its host does, against the in-process server of the driver.
 * Before each test, a client connection on a port not used before creates outer_proc and then
 * inner_proc, and the bridge is initialized and attached to that connection. A test that runs
 * outer_proc starts the CALL on a thread of its own, because that thread blocks inside execute at
 * every stop. Meanwhile the test thread sets breakpoints before the CALL, waits for the first
 * stop, and then steps and reads through the bridge.
 */
package com.welrinia.dbw4.asa.debugger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Uses the bridge as its host does, against the stand-in server of stubs/: a client connection
 * named "client" creates two routines and runs the CALL on its own thread.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DebuggerToNativeInterfaceTest {

	/**
	 * Executable lines 3, 4, 6, 7 and 8
	 */
	private static final String				OUTER	= "CREATE PROCEDURE dba.outer_proc()\nBEGIN\n\tDECLARE a INTEGER DEFAULT 1;\n"
			+ "\tDECLARE b VARCHAR(10);\n\t-- a comment\n\tSET a = a + 1;\n\tCALL inner_proc();\n\tSET b = 'done';\nEND";
	/**
	 * Executable lines 3 and 4
	 */
	private static final String				INNER	= "CREATE PROCEDURE dba.inner_proc()\nBEGIN\n\tDECLARE c INTEGER DEFAULT 5;\n"
			+ "\tSET c = c * 2;\nEND";

	/**
	 * Each test gets a server of its own
	 */
	private static int						port	= 4000;

	/**
	 * JUnit makes a new test instance for each test, so each test gets a fresh bridge with no
	 * breakpoints or failure left over from another test.
	 */
	private final DebuggerToNativeInterface	bridge	= new DebuggerToNativeInterface();
	private Connection						client;
	private String							serverPort;

	@BeforeEach
	void connect() throws Exception {
		// The port is static and goes up by one per test, so routines from earlier tests are never
		// found. Creating outer_proc again on the same server would fail with "already exists".
		serverPort = String.valueOf(port++);
		Class.forName("com.sybase.jdbc3.jdbc.SybDriver");
		Properties info = new Properties();
		info.setProperty("user", "dba");
		// Names the connection "client", which startDebugForConnection looks up. Passing "CLIENT"
		// in upper case still returns 1, so the name is matched without regard to case.
		info.setProperty("remotepwd", ",,con=client");
		client = DriverManager.getConnection("jdbc:sybase:Tds:localhost:" + serverPort, info);
		try (Statement statement = client.createStatement()) {
			// The order of creation gives outer_proc key id 1 and inner_proc key id 2, as
			// getRoutineID asserts. The CALL inner_proc inside outer_proc is resolved only when it
			// runs.
			statement.execute(OUTER);
			statement.execute(INNER);
		}
		bridge.initializeDebugger("localhost", serverPort, "dba", "sql", "debugger");
		assertEquals(1, bridge.startDebugForConnection("CLIENT"));
	}

	@AfterEach
	void disconnect() throws Exception {
		// Runs before the client is closed. In connectsAndDisconnects the bridge is already
		// finalized, so a second call must be harmless.
		bridge.finalizeDebugger();
		client.close();
	}

	/**
	 * Runs CALL outer_proc() on its own thread; when it returns, the thread closes the client
	 * connection or tells the bridge with notifyRoutineEnd, as the host does
	 */
	private Thread call(boolean closeAfter) {
		// execute does not return while the server holds this connection stopped. The CALL
		// therefore cannot run on the test thread that resumes it.
		Thread thread = new Thread(() -> {
			try (Statement statement = client.createStatement()) {
				statement.execute("CALL outer_proc()");
				// Closing the client removes its session, and the server sends event 194 to every
				// debugger. aConnectionThatGoesAwayEndsTheWait depends on this instead of on
				// notifyRoutineEnd.
				if (closeAfter)
					client.close();
			} catch (SQLException e) {
				// A failure here ends only this thread. The test then fails on its own assertions
				// or on the 10 second timeout.
				throw new IllegalStateException(e);
			}
			// Only when the connection stays open; after a close, event 194 already tells the
			// bridge.
			if (!closeAfter)
				bridge.notifyRoutineEnd();
		});
		thread.start();
		return thread;
	}

	private Thread stopAtFirstLine(String routine) {
		// Set before the CALL starts, so the first executable line cannot run before the stop is
		// in place.
		bridge.setBreakpointAtFirstExecutableLine(routine, "dba");
		Thread thread = call(false);
		// 192 is the event of a connection stopped at a line.
		assertEquals(192, bridge.waitForFirstBreakpoint());
		return thread;
	}

	@Test
	void connectsAndDisconnects() {
		assertEquals(2, bridge.getRoutineID("inner_proc", "dba"));
		// After finalizing, calls fail with -1 and the message below. exceptionOccured is checked
		// before that call, so it reflects only the finalize.
		bridge.finalizeDebugger();
		assertFalse(bridge.exceptionOccured());
		assertEquals(-1, bridge.getRoutineID("inner_proc", "dba"));
		assertEquals("No DebuggerInstance or DebuggerConnection found.", bridge.getExceptionMessage());

		// A bridge that was never initialized gives null for the source, with the same message.
		DebuggerToNativeInterface notInitialized = new DebuggerToNativeInterface();
		assertNull(notInitialized.getRoutineSource("inner_proc", "dba"));
		assertEquals("No DebuggerInstance or DebuggerConnection found.", notInitialized.getExceptionMessage());

		// During initializeDebugger, this injects an event of another connection (99, which has no
		// session) right after the ready event 193. Initialization must still succeed.
		DebuggerToNativeInterface busy = new DebuggerToNativeInterface() {
			@Override
			public void debuggerEventOccurred(int eventId, int connId) {
				super.debuggerEventOccurred(eventId, connId);
				// another connection's event right after the initial one
				if (eventId == 193)
					super.debuggerEventOccurred(194, 99);
			}
		};
		busy.initializeDebugger("localhost", serverPort, "dba", "sql", "debugger");
		assertFalse(busy.exceptionOccured(), busy::getExceptionMessage);
		busy.finalizeDebugger();
	}

	@Test
	void reportsAFailureUntilTheNextCall() {
		// A failure gives -1, sets the flag and keeps a message naming the routine. It lasts until
		// the next bridge call.
		assertEquals(-1, bridge.getRoutineID("missing_proc", "dba"));
		assertTrue(bridge.exceptionOccured());
		assertTrue(bridge.getExceptionMessage().contains("missing_proc"), bridge.getExceptionMessage());
		assertEquals(-1, bridge.setBreakpointInfo("missing_proc", "dba", 3, "", true, true));
		assertTrue(bridge.exceptionOccured());

		// A successful call clears both the flag and the message.
		assertEquals(1, bridge.getRoutineID("outer_proc", "dba"));
		assertFalse(bridge.exceptionOccured());
		assertNull(bridge.getExceptionMessage());
	}

	@Test
	void attachesByNameAndDetaches() throws Exception {
		// An unknown connection name gives -1 but is not reported as a failure.
		assertEquals(-1, bridge.startDebugForConnection("nobody"));
		assertFalse(bridge.exceptionOccured());
		assertEquals(1, bridge.startDebugForConnection("client"));

		Thread thread = stopAtFirstLine("outer_proc");
		bridge.stopDebugForConnection();
		assertFalse(bridge.exceptionOccured(), bridge::getExceptionMessage);
		thread.join();
		assertEquals(0, bridge.getCurrentDebuggedLine());
		assertEquals("", bridge.getCurrentDebuggedProcedure());
	}

	@Test
	void readsARoutine() {
		// Both the routine name and the owner are matched without regard to case.
		assertEquals(2, bridge.getRoutineID("INNER_PROC", "DBA"));
		assertArrayEquals(new int[] { 3, 4, 6, 7, 8 }, bridge.getRoutineLineNumbers("outer_proc", "dba"));
		String[] source = bridge.getRoutineSource("outer_proc", "dba");
		assertEquals(9, source.length);
		assertEquals("\tSET a = a + 1;", source[5]);
	}

	@Test
	void breaksAtTheFirstExecutableLine() {
		stopAtFirstLine("inner_proc");
		assertEquals(3, bridge.getCurrentDebuggedLine());
		assertEquals("inner_proc", bridge.getCurrentDebuggedProcedure());
		assertEquals("dba", bridge.getCurrentDebuggedProcedureOwner());
	}

	@Test
	void runsToALine() {
		stopAtFirstLine("outer_proc");
		assertEquals(7, bridge.setTemporaryBreakpoint("outer_proc", "dba", 7));
		assertEquals(7, bridge.performRunToBreakpointOrEnd());
	}

	@Test
	void temporaryBreakpointTakesTheLastExecutableLineNotAfterTheLineAsked() {
		assertEquals(4, bridge.setTemporaryBreakpoint("outer_proc", "dba", 5));
		assertEquals(3, bridge.setTemporaryBreakpoint("outer_proc", "dba", 1));
	}

	@Test
	void stepsOverIntoAndOut() {
		stopAtFirstLine("outer_proc");
		assertEquals(4, bridge.performStepOver());
		assertEquals(6, bridge.performStepOver());
		assertEquals(7, bridge.performStepOver());
		assertEquals(3, bridge.performTraceInto());
		assertEquals("inner_proc", bridge.getCurrentDebuggedProcedure());
		assertEquals(8, bridge.performRunToBreakpointOrSubRoutineEnd());
		assertEquals("outer_proc", bridge.getCurrentDebuggedProcedure());
		// the CALL returns and notifyRoutineEnd ends the wait
		assertEquals(0, bridge.performRunToBreakpointOrEnd());
		assertFalse(bridge.exceptionOccured(), bridge::getExceptionMessage);
	}

	@Test
	void addsChangesAndRemovesBreakpoints() {
		assertEquals(1, bridge.setBreakpointInfo("outer_proc", "dba", 6, "", true, true));
		assertEquals(2, bridge.setBreakpointInfo("outer_proc", "dba", 8, null, true, true));
		assertEquals(1, bridge.setBreakpointInfo("outer_proc", "dba", 6, "", false, true));
		assertEquals(0, bridge.setBreakpointInfo("outer_proc", "dba", 4, "", true, false));

		call(false);
		assertEquals(192, bridge.waitForFirstBreakpoint());
		assertEquals(8, bridge.getCurrentDebuggedLine());
		// 1 when a breakpoint was removed, 0 when none was at that line. With nothing left, the
		// run goes on to its end.
		assertEquals(1, bridge.removeBreakpoint("outer_proc", "dba", 8));
		assertEquals(0, bridge.removeBreakpoint("outer_proc", "dba", 8));
		assertEquals(0, bridge.performRunToBreakpointOrEnd());
	}

	@Test
	void conditionalBreakpointStopsOnlyWhenTrue() {
		bridge.setBreakpointInfo("outer_proc", "dba", 6, "a = 2", true, true);
		bridge.setBreakpointInfo("outer_proc", "dba", 7, "a = 2", true, true);
		call(false);
		assertEquals(192, bridge.waitForFirstBreakpoint());
		assertEquals(7, bridge.getCurrentDebuggedLine());
	}

	@Test
	void aRoutineThatReachesNoBreakpointEndsTheWait() {
		// With no breakpoint, only notifyRoutineEnd ends the wait, and it gives 191 rather than
		// 192.
		call(false);
		// notifyRoutineEnd ends the wait
		assertEquals(191, bridge.waitForFirstBreakpoint());
	}

	@Test
	void readsAndWritesLocals() {
		stopAtFirstLine("outer_proc");
		bridge.performStepOver();
		assertEquals(6, bridge.performStepOver());
		assertEquals(2, bridge.getLocalVariableCount());
		assertArrayEquals(new String[] { "a", "b" }, bridge.getLocalVariableNames(0));
		assertEquals("1", bridge.getVariableValue("a"));
		assertNull(bridge.getVariableValue("b"));
		assertFalse(bridge.exceptionOccured());

		bridge.setVariableValue("a", "41");
		assertFalse(bridge.exceptionOccured(), bridge::getExceptionMessage);
		assertEquals(7, bridge.performStepOver());
		assertEquals("42", bridge.getVariableValue("a"));
		assertEquals("84", bridge.getValueForExpression("a * 2"));
		bridge.setVariableValue("a", "many");
		assertTrue(bridge.exceptionOccured());
	}

	@Test
	void walksTheCallStack() {
		stopAtFirstLine("inner_proc");
		assertEquals(2, bridge.getStackSize());
		assertEquals(0, bridge.getStackPosition());
		assertEquals(3, bridge.getStackLine());
		assertArrayEquals(new String[] { "dba.inner_proc", "dba.outer_proc" }, bridge.getStackRoutineNames());

		bridge.setStackPosition(1);
		assertEquals(1, bridge.getStackPosition());
		assertEquals(7, bridge.getStackLine());
		assertArrayEquals(new String[] { "a", "b" }, bridge.getLocalVariableNames(1));
		// With two frames, the only valid positions are 0 and 1.
		bridge.setStackPosition(2);
		assertTrue(bridge.exceptionOccured());
	}

	@Test
	void aConnectionThatGoesAwayEndsTheWait() {
		bridge.setBreakpointAtFirstExecutableLine("outer_proc", "dba");
		call(true);
		assertEquals(192, bridge.waitForFirstBreakpoint());
		// no notifyRoutineEnd: event 194 ends this wait
		assertEquals(0, bridge.performRunToBreakpointOrEnd());
		assertEquals("", bridge.getCurrentDebuggedProcedure());
		// the connection has stopped debugging, so there is nothing to step out of
		bridge.stopDebugForConnection();
		assertFalse(bridge.exceptionOccured(), bridge::getExceptionMessage);
	}
}
