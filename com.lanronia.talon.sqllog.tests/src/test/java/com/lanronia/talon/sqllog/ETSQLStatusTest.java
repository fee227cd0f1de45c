package com.lanronia.talon.sqllog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * The columns of a logged status and the entries that the view builds from statuses.
 */
public class ETSQLStatusTest
{
	@Test
	public void toStringGivesTheLogColumnsWithBlanksAsDashesAndTheOrphanFlag()
	{
		// In order the arguments give a blank type, a null service, id 7, the editor "editor", a
		// blank transaction and the source "source".
		ETSQLStatus status = new ETSQLStatus(IStatus.INFO, "plugin", 1, "select 1", null, "host", "", null, "user", 7, "editor", " ", "source"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		String[] columns = status.toString().split("\t"); //$NON-NLS-1$
		assertEquals(Arrays.asList("plugin", "1", "1", "host", "--", "--", "user", "7"), Arrays.asList(columns).subList(0, 8)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertTrue(columns[8].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+"), columns[8]); //$NON-NLS-1$
		// The file order is transaction, source, editor, which differs from the constructor's
		// editor, transaction, source.
		assertEquals(Arrays.asList("--", "source", "editor"), Arrays.asList(columns).subList(9, 12)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Twelve columns when no orphan flag is written. An orphan adds a 13th, "1".
		assertEquals(12, columns.length);
		assertFalse(status.isOrphan());

		// N/A as both editor and source marks the status as an orphan.
		ETSQLStatus orphan = new ETSQLStatus(IStatus.INFO, "plugin", 1, "select 1", null, "h", "t", "s", "u", 7, "N/A", null, "N/A"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertTrue(orphan.isOrphan());
		assertTrue(orphan.toString().endsWith("\tN/A\tN/A\t1")); //$NON-NLS-1$
	}

	@Test
	public void anEntryTakesTheStatusFieldsAndAnExceptionMakesItAnError()
	{
		// The leading CRLF and the trailing newline are trimmed from the message. An empty editor
		// id shows as "--", and so does a time not yet reported.
		ETSQLLogEntry entry = new ETSQLLogEntry(new ETSQLStatus(IStatus.INFO, "plugin", 1, "\r\nselect 1\n", null, "host", null, "svc", "user", 3, "", "tx", "/p/a.sql")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
		assertEquals(Arrays.asList("select 1", "host", "--", "svc", "user", "--", "tx", "/p/a.sql", "--"), Arrays.asList(entry.getMessage(), entry.getHostName(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				entry.getDatasourceType(), entry.getServiceName(), entry.getUserName(), entry.getEditorId(), entry.getTransactionId(), entry.getSource(), entry.getExecutionTime()));
		assertEquals(3, entry.getId());
		assertEquals("Successful", entry.getSeverityText()); //$NON-NLS-1$
		assertFalse(entry.isException());
		assertTrue(entry.hasUserSource());

		// An exception raises WARNING to ERROR. This constructor gives no date, so the date is
		// "--".
		ETSQLLogEntry failure = new ETSQLLogEntry(new ETSQLStatus(IStatus.WARNING, "plugin", 4, "failed", new SQLException("boom"), 3, "/p/a.sql")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertTrue(failure.isException());
		assertEquals(IStatus.ERROR, failure.getSeverity());
		assertEquals("Error", failure.getSeverityText()); //$NON-NLS-1$
		assertEquals("--", failure.getDate()); //$NON-NLS-1$
		assertTrue(failure.getStackTrace().startsWith("java.sql.SQLException: boom")); //$NON-NLS-1$

		// A plain Status with an empty message reads "No message", and its SQL fields are "--".
		ETSQLLogEntry plain = new ETSQLLogEntry(new Status(IStatus.INFO, "plugin", "")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("No message", plain.getMessage()); //$NON-NLS-1$
		assertEquals(Arrays.asList("--", "--", "--"), Arrays.asList(plain.getHostName(), plain.getSource(), plain.getUserName())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(plain.hasSystemSource());
	}
}
