import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.welrinia.dbw4.asa.debugger.DebuggerToNativeInterface;

/**
 * Example that plays the native host's part against the stand-in server of stubs/ at
 * localhost:2638: it creates the routines of the given files on a client connection named
 * "editor", runs CALL owner.procedure there on its own thread, and traces into every line through
 * the bridge, printing the routine, the line and the locals at each stop.
 * <p>
 * Arguments: &lt;owner.procedure&gt; &lt;file.sql&gt;…
 */
public class DebugSession {

	private static final DebuggerToNativeInterface	bridge	= new DebuggerToNativeInterface();

	public static void main(String[] args) throws Exception {
		Class.forName("com.sybase.jdbc3.jdbc.SybDriver");
		Properties info = new Properties();
		info.setProperty("user", "dba");
		info.setProperty("password", "sql");
		// The name given after con= is the one startDebugForConnection looks up below, so the two
		// must match.
		info.setProperty("remotepwd", ",,con=editor");
		Connection client = DriverManager.getConnection("jdbc:sybase:Tds:localhost:2638", info);
		try (Statement statement = client.createStatement()) {
			// Starts at 1 because args[0] names the routine to call, not a file. Each file is
			// executed as a single statement.
			for (int i = 1; i < args.length; i++)
				statement.execute(new String(Files.readAllBytes(Paths.get(args[i])), StandardCharsets.UTF_8));
		}

		// An argument without a dot makes indexOf return -1, and substring then throws. For
		// example, "dba.outer_proc" gives owner "dba" and procedure "outer_proc".
		String owner = args[0].substring(0, args[0].indexOf('.'));
		String procedure = args[0].substring(args[0].indexOf('.') + 1);
		bridge.initializeDebugger("localhost", "2638", "dba", "sql", "debugger");
		check();
		bridge.startDebugForConnection("editor");
		check();
		// The breakpoint must be set before the CALL thread starts, or the routine can run past
		// its first line first.
		bridge.setBreakpointAtFirstExecutableLine(procedure, owner);
		check();

		// the host's CALL, and its notice when the CALL returns
		new Thread(() -> {
			try (Statement statement = client.createStatement()) {
				statement.execute("CALL " + args[0]);
			} catch (SQLException e) {
				System.err.println(e.getMessage());
				System.exit(1);
			}
			bridge.notifyRoutineEnd();
		}).start();

		bridge.waitForFirstBreakpoint();
		check();
		int line = bridge.getCurrentDebuggedLine();
		// A line of 0 means the routine has ended and nothing is stopped.
		while (line != 0) {
			String routine = bridge.getStackRoutineNames()[0];
			check();
			String[] source = bridge.getRoutineSource(bridge.getCurrentDebuggedProcedure(), bridge.getCurrentDebuggedProcedureOwner());
			check();
			System.out.println(routine + ":" + line + "  " + source[line - 1].trim());
			String[] locals = bridge.getLocalVariableNames(0);
			check();
			for (String local : locals) {
				String value = bridge.getVariableValue(local);
				check();
				System.out.println("    " + local + " = " + value);
			}
			line = bridge.performTraceInto();
			check();
		}

		bridge.finalizeDebugger();
		check();
		client.close();
	}

	/**
	 * Stops with status 1 when the last bridge call failed
	 */
	private static void check() {
		// The failure flag reflects only the last bridge call, so a check has to follow each call.
		if (bridge.exceptionOccured()) {
			System.err.println(bridge.getExceptionMessage());
			System.exit(1);
		}
	}
}
