package com.sybase.asa.debugger;

import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Stand-in for the debugger library's factory: makes a {@link Debugger} on the in-process server
 * of a connection that the stand-in driver opened.
 */
public final class DebuggerFactory {

	private DebuggerFactory() {
	}

	public static Debugger create(Connection connection) {
		return new Debugger((Session) Proxy.getInvocationHandler(connection));
	}
}
