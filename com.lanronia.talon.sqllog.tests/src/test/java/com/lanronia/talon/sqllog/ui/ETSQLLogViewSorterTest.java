package com.lanronia.talon.sqllog.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.talon.sqllog.ETSQLLogEntry;

import org.junit.jupiter.api.Test;

/**
 * Each column's comparison of ETSQLLogViewSorter in both directions.
 */
public class ETSQLLogViewSorterTest
{
	/**
	 * Every text column gets the same text, so one pair of entries orders all text columns alike;
	 * date, execution time and transaction ID are set apart.
	 */
	private static ETSQLLogEntry entry(String text, String date, String time, String transaction)
	{
		ETSQLLogEntry entry = new ETSQLLogEntry();
		entry.setMessage(text);
		entry.setHostName(text);
		entry.setServiceName(text);
		entry.setUserName(text);
		entry.setSource(text);
		entry.setDatasourceType(text);
		entry.setDate(date);
		entry.setExecutionTime(time);
		entry.setTransactionId(transaction);
		return entry;
	}

	private static int compare(int column, boolean ascending, ETSQLLogEntry first, ETSQLLogEntry second)
	{
		// signum brings any comparator result down to -1, 0 or 1, so the assertions do not depend
		// on its magnitude.
		return Integer.signum(new ETSQLLogViewSorter(column, ascending).compare(null, first, second));
	}

	@Test
	public void eachColumnComparesItsValueInBothDirections()
	{
		// Entry a is below b in every column.
		ETSQLLogEntry a = entry("a", "2024-01-01 10:00:00.500", "0.5", "t1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ETSQLLogEntry b = entry("b", "2024-01-02 09:00:00.10", "12", "t2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int column : new int[] {ETSQLLogViewSorter.SORT_BY_MESSAGE, ETSQLLogViewSorter.SORT_BY_DATE, ETSQLLogViewSorter.SORT_BY_HOST,
				ETSQLLogViewSorter.SORT_BY_SERVICE, ETSQLLogViewSorter.SORT_BY_USER, ETSQLLogViewSorter.SORT_BY_TIME,
				ETSQLLogViewSorter.SORT_BY_TRANSACTION_ID, ETSQLLogViewSorter.SORT_BY_SOURCE, ETSQLLogViewSorter.SORT_BY_DATASOURCE_TYPE})
		{
			assertEquals(-1, compare(column, true, a, b), "column " + column); //$NON-NLS-1$
			assertEquals(1, compare(column, true, b, a), "column " + column); //$NON-NLS-1$
			// Descending is checked one way only; it must give the reverse of ascending.
			assertEquals(1, compare(column, false, a, b), "column " + column); //$NON-NLS-1$
		}
	}

	@Test
	public void unreadableDatesAndTimesAndEqualTransactionsFallBack()
	{
		ETSQLLogEntry a = entry("a", "--", "--", "t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		ETSQLLogEntry b = entry("b", "2024-01-02 09:00:00.10", "0", "t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// a date that cannot be read sorts before any read date, and equal values compare equal
		assertEquals(-1, compare(ETSQLLogViewSorter.SORT_BY_DATE, true, a, b));
		assertEquals(1, compare(ETSQLLogViewSorter.SORT_BY_DATE, true, b, a));
		assertEquals(0, compare(ETSQLLogViewSorter.SORT_BY_DATE, true, b, b));
		assertEquals(0, compare(ETSQLLogViewSorter.SORT_BY_TIME, true, b, b));
		// a time that is no number sorts as -1, below any measured time
		assertEquals(-1, compare(ETSQLLogViewSorter.SORT_BY_TIME, true, a, b));
		// The transaction IDs are equal here, so that column falls back to the date: b is a day
		// later than this entry and sorts after it ascending, before it descending.
		ETSQLLogEntry earlier = entry("c", "2024-01-01 09:00:00.10", "0", "t"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(1, compare(ETSQLLogViewSorter.SORT_BY_TRANSACTION_ID, true, b, earlier));
		assertEquals(-1, compare(ETSQLLogViewSorter.SORT_BY_TRANSACTION_ID, false, b, earlier));
		// A column number the sorter does not know compares any two entries as equal.
		assertTrue(compare(99, true, a, b) == 0);
	}
}
