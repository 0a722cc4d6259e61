package com.sybase.asa.debugger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sybase.asa.debugger.Server.Frame;

/**
 * Stand-in for one connection of the in-process server: the JDBC Connection and its Statements
 * (createStatement, execute, close; nothing more), the stack of the routines it runs, and its
 * stops before a line.
 */
final class Session implements InvocationHandler {

	final Server				server;
	final int					id;
	final String				user;
	final String				name;
	/**
	 * The running routines, 0 the innermost
	 */
	final List<Frame>			frames	= new CopyOnWriteArrayList<>();
	/**
	 * A step ends at the next line that runs with at most this many frames; 0 stops only at
	 * breakpoints
	 */
	volatile int				bound;
	volatile boolean			stopped;
	volatile int				selected;
	/**
	 * The debugger that stopped this connection or resumed it last
	 */
	volatile Debugger			holder;

	Session(Server server, int id, String user, String name) {
		this.server = server;
		this.id = id;
		this.user = user;
		this.name = name;
	}

	Connection connection() {
		return (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Connection.class }, this);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		switch (method.getName()) {
		case "createStatement":
			if (args == null)
				return Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Statement.class }, this);
			break;
		case "execute":
			if (proxy instanceof Statement && args.length == 1) {
				server.execute(this, (String) args[0]);
				return false;
			}
			break;
		// A closed Statement keeps executing in this stub, because only a Connection's close has
		// any effect; in JDBC a Statement's methods throw SQLException once it is closed.
		case "close":
			if (proxy instanceof Connection && server.sessions.remove(id) != null)
				for (Debugger debugger : server.debuggers)
					debugger.post(194, id);
			return null;
		}
		throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the stand-in driver");
	}

	/**
	 * Before a line runs: stops this connection's thread when a breakpoint or the step asks for it,
	 * and waits there until a debugger resumes it
	 */
	void pause(Frame frame) throws SQLException {
		Debugger by = frames.size() <= bound ? holder : null;
		for (Debugger debugger : server.debuggers)
			if (debugger.stopsAt(id, frame))
				by = debugger;
		if (by == null)
			return;
		synchronized (this) {
			holder = by;
			selected = 0;
			stopped = true;
		}
		for (Debugger debugger : server.debuggers)
			debugger.post(192, id);
		synchronized (this) {
			try {
				while (stopped)
					wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new SQLException("Interrupted while stopped", e);
			}
		}
	}

	synchronized void resume(Debugger by, int bound) throws SQLException {
		if (!stopped)
			throw new SQLException("Connection " + id + " is not stopped");
		holder = by;
		this.bound = bound;
		stopped = false;
		notifyAll();
	}
}
