package com.sybase.asa.debugger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a SQL Anywhere server, run in-process by the stand-in driver (one per host:port).
 * It stores routines, runs a CALL on the calling connection's thread and stops it where a debugger
 * of the server asks. It sits in the debugger package so that the stand-in debugger reaches its
 * state directly, where the real library asks the server over its connection.
 * <p>
 * The SQL it runs is only CREATE PROCEDURE and CALL, and in a routine's body DECLARE, SET and CALL;
 * other statements of a body do nothing. Expressions are evaluated by an in-memory H2 database over
 * the locals of a frame, bound as parameters.
 */
public final class Server {

	private static final Pattern	CREATE			= Pattern.compile("(?is)CREATE\\s+PROCEDURE\\s+(?:(\\w+)\\.)?(\\w+).*");
	private static final Pattern	CALL			= Pattern.compile("(?i)CALL\\s+(?:(\\w+)\\.)?(\\w+)\\s*(?:\\(\\s*\\))?");
	private static final Pattern	DECLARE			= Pattern.compile("(?i)DECLARE\\s+(\\w+)\\s+(.+?)(?:\\s+DEFAULT\\s+(.+))?");
	private static final Pattern	SET				= Pattern.compile("(?i)SET\\s+(\\w+)\\s*=\\s*(.+)");
	private static final Pattern	BEGIN			= Pattern.compile("(?i).*\\bBEGIN\\s*");
	private static final Pattern	NOT_EXECUTABLE	= Pattern.compile("(?i)\\s*(--.*|END\\s*;?)?");

	/**
	 * The routines; a routine's key id is its index + 1
	 */
	final List<Routine>				routines		= new CopyOnWriteArrayList<>();
	/**
	 * The open connections, by id
	 */
	final Map<Integer, Session>		sessions		= new ConcurrentSkipListMap<>();
	final List<Debugger>			debuggers		= new CopyOnWriteArrayList<>();
	private int						lastConnectionId;
	private Connection				expressions;

	/**
	 * Opens a connection of this server, with the next connection id
	 */
	public synchronized Connection connect(String user, String name) {
		Session session = new Session(this, ++lastConnectionId, user, name);
		sessions.put(session.id, session);
		return session.connection();
	}

	/**
	 * Runs a statement of a connection: CREATE PROCEDURE stores a routine, CALL runs one on this
	 * thread until it ends
	 */
	void execute(Session session, String sql) throws SQLException {
		String text = sql.trim();
		Matcher m = CREATE.matcher(text);
		if (m.matches()) {
			create(owner(m.group(1), session.user), m.group(2), text.split("\r?\n"));
			return;
		}
		m = CALL.matcher(statement(text));
		if (!m.matches())
			throw new SQLException("The stand-in server does not run: " + sql);
		session.bound = 0;
		call(session, routine(owner(m.group(1), session.user), m.group(2)));
	}

	private synchronized void create(String owner, String name, String[] source) throws SQLException {
		for (Routine routine : routines)
			if (routine.is(owner, name))
				throw new SQLException("Procedure '" + owner + "." + name + "' already exists");
		// the executable lines are those after the BEGIN line, but blank lines, comments and END
		int begin = 0;
		while (begin < source.length && !BEGIN.matcher(source[begin]).matches())
			begin++;
		List<Integer> lines = new ArrayList<>();
		for (int i = begin + 1; i < source.length; i++)
			if (!NOT_EXECUTABLE.matcher(source[i]).matches())
				lines.add(i + 1);
		routines.add(new Routine(routines.size() + 1, owner, name, source, lines.stream().mapToInt(Integer::intValue).toArray()));
	}

	private void call(Session session, Routine routine) throws SQLException {
		Frame frame = new Frame(routine);
		session.frames.add(0, frame);
		try {
			for (int line : routine.lines) {
				frame.line = line;
				session.pause(frame);
				String text = statement(routine.source[line - 1]);
				Matcher m;
				if ((m = DECLARE.matcher(text)).matches())
					frame.locals.add(new String[] { m.group(1), m.group(2),
							m.group(3) == null ? null : evaluate(frame, "CAST(" + m.group(3) + " AS " + m.group(2) + ")") });
				else if ((m = SET.matcher(text)).matches()) {
					String[] local = frame.local(m.group(1));
					local[2] = evaluate(frame, "CAST(" + m.group(2) + " AS " + local[1] + ")");
				} else if ((m = CALL.matcher(text)).matches())
					call(session, routine(owner(m.group(1), routine.owner), m.group(2)));
			}
		} finally {
			session.frames.remove(0);
		}
	}

	Routine routine(String owner, String name) throws SQLException {
		for (Routine routine : routines)
			if (routine.is(owner, name))
				return routine;
		throw new SQLException("Procedure '" + owner + "." + name + "' not found");
	}

	Routine routine(long keyId) throws SQLException {
		if (keyId < 1 || keyId > routines.size())
			throw new SQLException("Procedure with key id " + keyId + " not found");
		return routines.get((int) keyId - 1);
	}

	/**
	 * Evaluates an SQL expression over the locals of a frame; values are bound before the locals
	 * 
	 * @return the value as text, null for NULL
	 */
	synchronized String evaluate(Frame frame, String expression, String... values) throws SQLException {
		StringBuilder sql = new StringBuilder("SELECT ").append(expression);
		String separator = " FROM (SELECT ";
		for (String[] local : frame.locals) {
			sql.append(separator).append("CAST(? AS ").append(local[1]).append(") AS ").append(local[0]);
			separator = ", ";
		}
		if (!frame.locals.isEmpty())
			sql.append(')');
		if (expressions == null)
			expressions = new org.h2.Driver().connect("jdbc:h2:mem:", new Properties());
		try (PreparedStatement statement = expressions.prepareStatement(sql.toString())) {
			int i = 0;
			for (String value : values)
				statement.setString(++i, value);
			for (String[] local : frame.locals)
				statement.setString(++i, local[2]);
			try (ResultSet result = statement.executeQuery()) {
				result.next();
				return result.getString(1);
			}
		}
	}

	private static String owner(String given, String otherwise) {
		return given != null ? given : otherwise;
	}

	/**
	 * The text of a statement without the white space around it and a closing ';'
	 */
	private static String statement(String text) {
		text = text.trim();
		return text.endsWith(";") ? text.substring(0, text.length() - 1).trim() : text;
	}

	static final class Routine {
		final long		keyId;
		final String	owner;
		final String	name;
		final String[]	source;
		final int[]		lines;

		Routine(long keyId, String owner, String name, String[] source, int[] lines) {
			this.keyId = keyId;
			this.owner = owner;
			this.name = name;
			this.source = source;
			this.lines = lines;
		}

		boolean is(String owner, String name) {
			return this.owner.equalsIgnoreCase(owner) && this.name.equalsIgnoreCase(name);
		}

		/**
		 * @return "name (owner)"
		 */
		String qualifiedName() {
			return name + " (" + owner + ")";
		}
	}

	/**
	 * A running routine of a connection: its current line and its locals
	 */
	static final class Frame {
		final Routine			routine;
		/**
		 * Each local as { name, type, value }, the value null for NULL
		 */
		final List<String[]>	locals	= new ArrayList<>();
		volatile int			line;

		Frame(Routine routine) {
			this.routine = routine;
		}

		String[] local(String name) throws SQLException {
			for (String[] local : locals)
				if (local[0].equalsIgnoreCase(name))
					return local;
			throw new SQLException("Variable '" + name + "' not found");
		}
	}
}
