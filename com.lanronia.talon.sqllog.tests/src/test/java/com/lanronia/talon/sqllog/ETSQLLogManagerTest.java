/*
 * Drives the SQL log manager as the host application would, then checks the results in three
 * places: the log file, the SQL Log view's tree, and the entries read back from the file. Every
 * test starts from the state the base class resets, with no log file, default preferences and the
 * view closed, so each test opens the view and creates files itself. Checks on the view and on
 * rewritten files poll with waitUntil, which pumps the display, because those results appear only
 * after later events. listen() collects statuses from the shared log, and backups() lists rotated
 * log files in name order.
 */
package com.lanronia.talon.sqllog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerType;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.talon.core.contentproviders.ETDBContentProvider;
import com.lanronia.talon.core.support.ETConfigurationManager;
import com.lanronia.talon.sqllog.ui.ETSQLLogView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IMemento;
import org.junit.jupiter.api.Test;

/**
 * The logging jobs, as the host application calls them through IETSQLLogManager.
 */
public class ETSQLLogManagerTest extends SQLLogTestSupport
{
	@Test
	public void statementsAreWrittenToTheLogFileAndShownInTheView() throws Exception
	{
		ETSQLLogView view = openView();
		// The host argument becomes the host column, and the transaction id is written in the
		// column after the timestamp.
		manager.log(1, "select 1", connection("db-host"), EnumLoggingType.USER, "/p/a.sql", "tx1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// A null transaction id is written as "--", as the second header below shows.
		manager.log(2, "select 2", connection(" "), EnumLoggingType.USER, "/p/b.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		assertEquals(new File(ETSQLLogPlugin.getDefault().getStateLocation().toFile(), "sqlLog.log"), logFile()); //$NON-NLS-1$
		// Each record is a header line, the SQL, an end tag and a blank line, so the second
		// record's header is at index 4 and lines[3] is empty.
		String[] lines = read(logFile()).split(ETSQLLog.NEW_LINE);
		// The file path argument fills both of the last two columns.
		assertTrue(lines[0].matches("--!STATEMENT!\tcom.lanronia.talon.sqllog\t1\t1\tdb-host\tH2\tservice\tuser\t1\t[-0-9: .]+\ttx1\t/p/a.sql\t/p/a.sql"), lines[0]); //$NON-NLS-1$
		assertEquals("select 1", lines[1]); //$NON-NLS-1$
		assertEquals("--!END-STATEMENT!", lines[2]); //$NON-NLS-1$
		// a blank host falls back to the server alias
		assertTrue(lines[4].matches("--!STATEMENT!\tcom.lanronia.talon.sqllog\t1\t1\talias\tH2\tservice\tuser\t2\t[-0-9: .]+\t--\t/p/b.sql\t/p/b.sql"), lines[4]); //$NON-NLS-1$

		// rows waits for two top rows before reading a column; sorting drops the view's row order
		// from the check. Column 0 is the SQL, 2 the host and 7 the source.
		assertEquals(Arrays.asList("select 1", "select 2"), sorted(rows(view, 2, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("/p/a.sql", "/p/b.sql"), sorted(rows(view, 2, 7))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("alias", "db-host"), sorted(rows(view, 2, 2))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void theDefaultTypeIsLoggedAsTheSystemSource() throws Exception
	{
		// Both a DEFAULT type and a null type write SYSTEM into the source column, while the next
		// column keeps the file path.
		manager.log(1, "select 1", connection("h"), EnumLoggingType.DEFAULT, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		manager.log(2, "select 2", connection("h"), null, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		String text = read(logFile());
		assertTrue(text.contains("\t--\tSYSTEM\t/p/a.sql" + ETSQLLog.NEW_LINE + "select 1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(text.contains("\t--\tSYSTEM\t/p/a.sql" + ETSQLLog.NEW_LINE + "select 2")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void theExecutionTimeIsLoggedAndShownInTheTimeColumn() throws Exception
	{
		ETSQLLogView view = openView();
		manager.log(7, "select 1", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Until a time is logged for it, the statement shows "--" in the time column.
		assertEquals(Arrays.asList("--"), rows(view, 1, 6)); //$NON-NLS-1$
		// The id, 7, ties this execution time to the statement logged above with the same id.
		manager.log(ETSQLLogPlugin.PLUGIN_ID, 7, "0.25"); //$NON-NLS-1$

		assertTrue(read(logFile()).contains("/* !EXEC-TIME! 7 0.25 !END-EXEC-TIME! */")); //$NON-NLS-1$
		shows(view, 6, "0.25"); //$NON-NLS-1$
	}

	@Test
	public void aFailureHangsUnderItsStatementWithTheDatasourceConnection() throws Exception
	{
		// Registered under "ds", so a failure logged with datasource "ds" takes this server's
		// host, type, service and user. "unknown" has no provider and gets "--" in each field.
		ETConfigurationManager.registerContentProvider("ds", new ETDBContentProvider( //$NON-NLS-1$
				new ServerIdentifier("ds-host", new ServerType("H2"), "svc", "sa"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ETSQLLogView view = openView();
		// The listener is added before logging, so index 0 holds the statement, 1 the "ds" failure
		// and 2 the "unknown" one.
		List<IStatus> logged = listen();
		manager.log(3, "select * from nothere", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Statement id 3 is what hangs this failure under the statement logged just before.
		manager.log(IStatus.ERROR, "x", "Table not found", new SQLException("Table not found"), "ds", 3, "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Id 4 matches no logged statement.
		manager.log(IStatus.ERROR, "x", "Other", new SQLException("Other"), "unknown", 4, "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		ETSQLStatus known = (ETSQLStatus) logged.get(1);
		assertEquals(Arrays.asList("ds-host", "H2", "svc", "sa"), Arrays.asList(known.getHostName(), known.getDatasourceType(), known.getServiceName(), known.getUserName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ETSQLStatus unknown = (ETSQLStatus) logged.get(2);
		assertEquals(Arrays.asList("--", "--", "--", "--"), Arrays.asList(unknown.getHostName(), unknown.getDatasourceType(), unknown.getServiceName(), unknown.getUserName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		String text = read(logFile());
		assertTrue(text.contains("/* !EXCEPTION! 3" + ETSQLLog.NEW_LINE + "Table not found" + ETSQLLog.NEW_LINE + "!END-EXCEPTION! */" + ETSQLLog.NEW_LINE + "/* !STACK!" + ETSQLLog.NEW_LINE + "java.sql.SQLException: Table not found")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(text.contains("!END-STACK!*/")); //$NON-NLS-1$

		// the open view hangs it under its statement, and so does a read of the file
		waitUntil(() -> !view.getLogEntries().isEmpty() && view.getLogEntries().get(0).hasChildren());
		// Entry 0 read from the file is statement 3, with the "Table not found" failure as its
		// first child.
		ETSQLLogEntry read = readAll(logFile()).get(0);
		ETSQLLogEntry failure = read.getChildren().get(0);
		assertEquals("Table not found", failure.getMessage()); //$NON-NLS-1$
		assertTrue(failure.getStackTrace().startsWith("java.sql.SQLException: Table not found")); //$NON-NLS-1$
		// A statement that has a failure child counts as an exception itself.
		assertTrue(read.isException());
	}

	@Test
	public void onlySQLStatusesAreLogged() throws Exception
	{
		// A plain Status is not an ETSQLStatus, so nothing is written and the file is not even
		// created.
		manager.log(new Status(IStatus.ERROR, "x", "not a statement")); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(logFile().exists());
		// This three-argument ETSQLStatus is an execution-time record; like every record, it is
		// followed by a blank line.
		manager.log(new ETSQLStatus("x", 5, "1.5")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("/* !EXEC-TIME! 5 1.5 !END-EXEC-TIME! */" + ETSQLLog.NEW_LINE + ETSQLLog.NEW_LINE, read(logFile())); //$NON-NLS-1$
	}

	@Test
	public void aFullLogIsRotatedAndOnlyTheNewestThreeBackupsStay() throws Exception
	{
		File folder = ETSQLLogPlugin.getDefault().getStateLocation().toFile();
		// Three old backups are created, named ...000000, ...000001 and ...000002.
		for (int i = 0; i < 3; i++)
			new File(folder, "sqlLog-2020010100000" + i + ".log").createNewFile(); //$NON-NLS-1$ //$NON-NLS-2$
		try (RandomAccessFile file = new RandomAccessFile(logFile(), "rw")) //$NON-NLS-1$
		{
			// The log is padded to 5,242,880 bytes, which is large enough that the next statement
			// rotates it.
			file.setLength(5 * 1024 * 1024);
		}
		manager.log(1, "select 1", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// After rotation, the current log holds only the new statement.
		assertTrue(read(logFile()).startsWith("--!STATEMENT!")); //$NON-NLS-1$
		// Rotation adds one backup and removes the oldest (...000000), which leaves three. The new
		// name has a later timestamp, so it sorts last.
		waitUntil(() -> backups(folder).size() == 3);
		List<String> backups = backups(folder);
		assertEquals(Arrays.asList("sqlLog-20200101000001.log", "sqlLog-20200101000002.log"), backups.subList(0, 2)); //$NON-NLS-1$ //$NON-NLS-2$
		// The newest backup is the padded log that was moved away.
		assertEquals(5 * 1024 * 1024, new File(folder, backups.get(2)).length());
		for (String name : backups)
			new File(folder, name).delete();

		// a custom log on another file system than the state folder is rotated beside itself
		File custom = Files.createTempDirectory(Paths.get("/dev/shm"), "sqllog").toFile(); //$NON-NLS-1$ //$NON-NLS-2$
		// With these two preferences, logFile() resolves to custom.log in the temporary directory.
		ETSQLLogPlugin.getDefault().getPreferenceStore().setValue("USE_SQL_LOG_LOCATION", true); //$NON-NLS-1$
		ETSQLLogPlugin.getDefault().getPreferenceStore().setValue("SQL_LOG_LOCATION", new File(custom, "custom.log").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		try (RandomAccessFile file = new RandomAccessFile(logFile(), "rw")) //$NON-NLS-1$
		{
			file.setLength(5 * 1024 * 1024);
		}
		manager.log(2, "select 2", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(read(logFile()).startsWith("--!STATEMENT!")); //$NON-NLS-1$
		// The one backup is written next to custom.log rather than into the state folder.
		assertEquals(1, backups(custom).size());
		log().close();
		for (File file : custom.listFiles())
			file.delete();
	}

	@Test
	public void statementsLoggedWhileThePlugInIsNotRunningAreDropped() throws Exception
	{
		ETSQLLogPlugin plugin = ETSQLLogPlugin.getDefault();
		// Clearing the static plugin field makes the plug-in look as if it is not running. The
		// finally block restores it so that later tests still find the plug-in.
		setField(ETSQLLogPlugin.class, "plugin", null); //$NON-NLS-1$
		try
		{
			manager.log(1, "select 1", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			manager.log(ETSQLLogPlugin.PLUGIN_ID, 1, "0.25"); //$NON-NLS-1$
		}
		finally
		{
			setField(ETSQLLogPlugin.class, "plugin", plugin); //$NON-NLS-1$
		}
		// Neither the statement nor its execution time reached the file.
		assertFalse(logFile().exists());
	}

	@Test
	public void movedAndDeletedSQLFilesAndChangedSourcesAreRewrittenInTheLog() throws Exception
	{
		// A real workspace file is needed so that moving and deleting it produces resource events
		// the log reacts to.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p"); //$NON-NLS-1$
		if (!project.exists())
			project.create(null);
		project.open(null);
		IFile file = project.getFile("a.sql"); //$NON-NLS-1$
		file.create(new java.io.ByteArrayInputStream("select 1".getBytes(StandardCharsets.UTF_8)), true, null); //$NON-NLS-1$
		ETSQLLogView view = openView();
		manager.log(1, "select 1", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// "editor-1" is not a workspace path, so the file changes below leave it alone and only
		// changeSourceId renames it.
		manager.log(2, "select 2", connection("h"), EnumLoggingType.USER, "editor-1", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Moving the file rewrites both source columns from /p/a.sql to /p/b.sql.
		file.move(new Path("/p/b.sql"), true, null); //$NON-NLS-1$
		waitUntil(() -> contains(logFile(), "\t/p/b.sql\t/p/b.sql\t")); //$NON-NLS-1$
		shows(view, 7, "/p/b.sql", "editor-1"); //$NON-NLS-1$ //$NON-NLS-2$

		project.getFile("b.sql").delete(true, null); //$NON-NLS-1$
		// Deleting the file turns both columns into N/A and appends the orphan flag 1 to the
		// header.
		waitUntil(() -> contains(logFile(), "\tN/A\tN/A\t1")); //$NON-NLS-1$
		shows(view, 7, "N/A", "editor-1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(readAll(logFile()).get(0).isOrphan());

		// The editor id is renamed in both columns of the log and in the view.
		manager.changeSourceId("editor-1", "editor-2"); //$NON-NLS-1$ //$NON-NLS-2$
		waitUntil(() -> contains(logFile(), "\teditor-2\teditor-2\t")); //$NON-NLS-1$
		shows(view, 7, "N/A", "editor-2"); //$NON-NLS-1$ //$NON-NLS-2$
		project.delete(true, null);
	}

	@Test
	public void statementLoggingFollowsThePreference() throws Exception
	{
		// True by default; resetLog restores the default before each test.
		assertTrue(manager.isSQLStatementLoggingEnabled());
		ETSQLLogPlugin.getDefault().getPreferenceStore().setValue("LOG_SQL_STATEMENTS", false); //$NON-NLS-1$
		assertFalse(manager.isSQLStatementLoggingEnabled());
	}

	@Test
	public void theCurrentEditorFilterShowsTheStatementsOfTheEditorThatChanged() throws Exception
	{
		// The statements are logged before the view opens, so the view gets them by reading the
		// file.
		manager.log(1, "select 1", connection("h"), EnumLoggingType.USER, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		manager.log(2, "select 2", connection("h"), EnumLoggingType.USER, "/p/b.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ETSQLLogView view = openView();
		rows(view, 2, 0);
		((IMemento) field(view, "fMemento")).putString(ETSQLLogView.FILTER_BY_CURRENT_EDITOR, "true"); //$NON-NLS-1$ //$NON-NLS-2$

		// editorChanged records the current editor id, and the view then refilters to show only
		// that editor's statements.
		manager.editorChanged("/p/b.sql"); //$NON-NLS-1$
		assertEquals("/p/b.sql", ETSQLLogView.getCurrentEditorId()); //$NON-NLS-1$
		shows(view, 0, "select 2"); //$NON-NLS-1$
		manager.editorChanged("/p/a.sql"); //$NON-NLS-1$
		shows(view, 0, "select 1"); //$NON-NLS-1$
	}

	/**
	 * Adds a listener to the shared log that appends each status it receives, in order;
	 * refreshView does nothing.
	 */
	private static List<IStatus> listen()
	{
		List<IStatus> logged = new ArrayList<IStatus>();
		log().addLogListener(new IETLogListener()
		{
			public void logging(IStatus status, String plugin)
			{
				logged.add(status);
			}

			public void refreshView()
			{
			}
		});
		return logged;
	}

	/**
	 * Lists the names of the form sqlLog-<digits>.log. Names with equal-length timestamps sort
	 * oldest first in natural order.
	 */
	private static List<String> backups(File folder)
	{
		List<String> names = new ArrayList<String>(Arrays.asList(folder.list((dir, name) -> name.matches("sqlLog-\\d+\\.log")))); //$NON-NLS-1$
		names.sort(null);
		return names;
	}
}
