package com.lanronia.talon.sqllog.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.talon.sqllog.ETSQLLog;
import com.lanronia.talon.sqllog.ETSQLLogEntry;
import com.lanronia.talon.sqllog.SQLLogTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

/**
 * How ETSQLLogReader reads, filters and rewrites a log file.
 */
public class ETSQLLogReaderTest extends SQLLogTestSupport
{
	private static final String NL = ETSQLLog.NEW_LINE;

	private final ETSQLLogReader reader = ETSQLLogReader.getInstance();

	/**
	 * A statement record as ETSQLLog writes it.
	 */
	private static String statement(long id, String sql, int severity, String host, String source, String orphan)
	{
		// The header has the same columns that ETSQLLog writes. The timestamp ends in the id. The
		// orphan field is appended only when it is non-null.
		return "--!STATEMENT!\tplugin\t" + severity + "\t1\t" + host + "\tH2\tsvc\tuser\t" + id + "\t2024-01-01 10:00:0" + id + ".00\t--\t" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ source + "\t" + source + (orphan == null ? "" : "\t" + orphan) + NL + sql + NL + "--!END-STATEMENT!" + NL + NL; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static String exception(long id, String message)
	{
		// An exception record gives the statement id, the message and a stack block whose text is
		// "trace of " plus the message.
		return "/* !EXCEPTION! " + id + NL + message + NL + "!END-EXCEPTION! */" + NL + "/* !STACK!" + NL + "trace of " + message + NL + "!END-STACK!*/" + NL + NL; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	private static File file(String... records) throws Exception
	{
		File file = File.createTempFile("reader", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(file.toPath(), String.join("", records).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		file.deleteOnExit();
		return file;
	}

	private static XMLMemento filters(String... settings)
	{
		XMLMemento memento = XMLMemento.createWriteRoot("filters"); //$NON-NLS-1$
		// "system" is left unset, so SYSTEM entries are shown only when a test sets system=true.
		for (String key : new String[] {"successful", "failed", "user", "orphan"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			memento.putString(key, "true"); //$NON-NLS-1$
		memento.putInteger("numEntries", 100); //$NON-NLS-1$
		for (String setting : settings)
		{
			// Each setting is "key=value". numEntries is stored as an integer and every other key
			// as a string.
			String[] pair = setting.split("="); //$NON-NLS-1$
			if (pair[0].equals("numEntries")) //$NON-NLS-1$
				memento.putInteger(pair[0], Integer.parseInt(pair[1]));
			else
				memento.putString(pair[0], pair[1]);
		}
		return memento;
	}

	private static List<String> messages(List<ETSQLLogEntry> entries)
	{
		List<String> messages = new ArrayList<String>();
		for (ETSQLLogEntry entry : entries)
			messages.add(entry.getMessage());
		return messages;
	}

	@Test
	public void readUserLogReadsAtMostMaxSizeUserEntries() throws Exception
	{
		File log = file(statement(1, "u1", 1, "h", "/p/a.sql", null), statement(2, "s1", 1, "h", "SYSTEM", null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				statement(3, "u2", 1, "h", "/p/a.sql", null), statement(4, "u3", 1, "h", "/p/b.sql", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// SYSTEM entries are skipped and reading stops after maxSize user entries, oldest first.
		assertEquals(Arrays.asList("u1", "u2"), messages(reader.readUserLog(log, 2))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("u1"), messages(reader.readUserLog(log, 1))); //$NON-NLS-1$
	}

	@Test
	public void theFiltersSelectBySeverityHostSourceOrphanAndLimit() throws Exception
	{
		// Severity 4 is IStatus.ERROR, which makes "failed-h2" the only failed entry.
		File log = file(statement(1, "ok-h1", 1, "h1", "/p/a.sql", null), statement(2, "failed-h2", 4, "h2", "/p/b.sql", null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				statement(3, "system", 1, "h1", "SYSTEM", null), statement(4, "orphan", 1, "h1", "N/A", "1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		assertEquals(Arrays.asList("ok-h1", "failed-h2", "orphan"), messages(reader.readLog(log, filters()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList("failed-h2"), messages(reader.readLog(log, filters("successful=false")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("ok-h1", "orphan"), messages(reader.readLog(log, filters("failed=false")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// hostName "H2" selects host "h2", so hosts are matched ignoring case.
		assertEquals(Arrays.asList("failed-h2"), messages(reader.readLog(log, filters("host=true", "hostName=H2")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList("orphan"), messages(reader.readLog(log, filters("user=false")))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(Arrays.asList("ok-h1", "failed-h2", "system", "orphan"), messages(reader.readLog(log, filters("system=true")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals(Arrays.asList("ok-h1", "failed-h2"), messages(reader.readLog(log, filters("orphan=false")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A limit of 2 keeps the last two entries of the file.
		assertEquals(Arrays.asList("failed-h2", "orphan"), messages(reader.readLog(log, filters("limit=true", "numEntries=2")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		setField(ETSQLLogView.class, "currentEditorId", "/p/b.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		// With the current editor "/p/b.sql", the orphan entry is still kept alongside that
		// editor's entry.
		assertEquals(Arrays.asList("failed-h2", "orphan"), messages(reader.readLog(log, filters("editorId=true")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// the current editor counts only while user sources are shown
		assertEquals(Arrays.asList("orphan"), messages(reader.readLog(log, filters("editorId=true", "user=false")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void malformedAndUnmatchedRecordsAreSkipped() throws Exception
	{
		// "x" where the severity should be makes the header unparsable, so the record is dropped.
		String malformed = statement(1, "bad", 1, "h", "/p/a.sql", null).replace("\tplugin\t1\t", "\tplugin\tx\t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Exception 9 has no statement and is dropped. Exception 2 and the time record attach to
		// statement 2.
		File log = file(malformed, statement(2, "good", 1, "h", "/p/a.sql", null), exception(9, "no statement"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				exception(2, "failed"), "/* !EXEC-TIME! 2 0.5 !END-EXEC-TIME! */" + NL); //$NON-NLS-1$ //$NON-NLS-2$
		List<ETSQLLogEntry> entries = readAll(log);
		assertEquals(Arrays.asList("good"), messages(entries)); //$NON-NLS-1$
		ETSQLLogEntry good = entries.get(0);
		assertEquals("0.5", good.getExecutionTime()); //$NON-NLS-1$
		assertEquals(Arrays.asList("failed"), messages(good.getChildren())); //$NON-NLS-1$
		assertEquals("trace of failed", good.getChildren().get(0).getStackTrace()); //$NON-NLS-1$
		assertTrue(good.isException());
	}

	@Test
	public void aMessageWithoutItsEndTagRunsToTheEndOfTheFile() throws Exception
	{
		// The statement has no end tag, so its message absorbs everything after it, and the
		// exception does not become a child.
		File log = file("--!STATEMENT!\tplugin\t1\t1\th\tH2\tsvc\tuser\t1\tdate\t--\t/p/a.sql\t/p/a.sql" + NL + "select 1" + NL, //$NON-NLS-1$ //$NON-NLS-2$
				exception(1, "failed")); //$NON-NLS-1$
		List<ETSQLLogEntry> entries = readAll(log);
		assertEquals(1, entries.size());
		assertTrue(entries.get(0).getMessage().startsWith("select 1" + NL + "/* !EXCEPTION! 1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(entries.get(0).getMessage().endsWith("!END-STACK!*/")); //$NON-NLS-1$
		assertFalse(entries.get(0).hasChildren());
	}

	@Test
	public void updateLogRewritesMovedAndDeletedSources() throws Exception
	{
		// the log sits on another file system than the temporary folder
		File log = Files.move(file(statement(1, "a", 1, "h", "/p/a.sql", null), statement(2, "b", 1, "h", "/p/b.sql", null), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				statement(3, "c", 1, "h", "/p/c.sql", null), statement(4, "d", 1, "h", "/p/d.sql", "0")).toPath(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				Files.createTempFile(Paths.get("/dev/shm"), "reader", ".log"), StandardCopyOption.REPLACE_EXISTING).toFile(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Each key maps an old path to its new path, or to N/A for a deleted file.
		Map<String, String> changes = new HashMap<String, String>();
		changes.put("/p/a.sql", "/q/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		changes.put("/p/b.sql", "N/A"); //$NON-NLS-1$ //$NON-NLS-2$
		changes.put("/p/d.sql", "N/A"); //$NON-NLS-1$ //$NON-NLS-2$
		reader.updateLog(log, changes);

		// updateLog removes the changes it applied from the map.
		assertTrue(changes.isEmpty());
		List<ETSQLLogEntry> entries = readAll(log);
		log.delete();
		// A move rewrites both the source and the editor column. "/p/c.sql" is not in the map and
		// stays as it was.
		assertEquals(Arrays.asList("/q/a.sql", "/q/a.sql", "N/A", "N/A", "/p/c.sql"), Arrays.asList(entries.get(0).getSource(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				entries.get(0).getEditorId(), entries.get(1).getSource(), entries.get(1).getEditorId(), entries.get(2).getSource()));
		// a line that already holds an orphan field gets the flag in that field
		assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(entries.get(0).isOrphan(), entries.get(1).isOrphan(), entries.get(2).isOrphan(),
				entries.get(3).isOrphan()));
		// The statement texts pass through the rewrite unchanged and in order.
		assertEquals(Arrays.asList("a", "b", "c", "d"), messages(entries)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
