/*
 * Drives the SQL Log view end to end through its own actions, menus and dialogs: each test logs
 * statements and failures through the shared manager, opens the view and checks the tree rows,
 * sorting, the filter and log location dialogs, export, import, copy, clear, restore, open,
 * delete, the details dialog and the logging toggle. A dialog is answered by registering a
 * callback with whenOpen before the call that opens it, because a blocking JFace dialog keeps that
 * call from returning until it closes. Private fields and methods of the view are reached by their
 * names through field, setField and invoke.
 */
package com.lanronia.talon.sqllog.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.talon.sqllog.ETSQLLogEntry;
import com.lanronia.talon.sqllog.ETSQLLogPlugin;
import com.lanronia.talon.sqllog.SQLLogTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the SQL Log view, through its own actions and dialogs.
 */
public class ETSQLLogViewTest extends SQLLogTestSupport
{
	/**
	 * Logs a user statement whose connection host is "h" plus the id, so the Host column shows h1,
	 * h2 and so on; the header test relies on this to sort by host in id order.
	 */
	private void statement(long id, String sql, String editor)
	{
		manager.log(id, sql, connection("h" + id), EnumLoggingType.USER, editor, null); //$NON-NLS-1$
	}

	/**
	 * Logs an error for an id that was already logged as a statement; the tests show it as a child
	 * row under that statement, with the same text in the message and in the attached
	 * SQLException.
	 */
	private void failure(long id, String message)
	{
		manager.log(IStatus.ERROR, "x", message, new SQLException(message), "unknown", id, "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Runs an action held in a private field of the view, then processes pending UI events so that
	 * the tree is updated before the test asserts on it.
	 */
	private static void run(ETSQLLogView view, String action) throws Exception
	{
		((IAction) field(view, action)).run();
		// Without this the refresh that the action queues may not have reached the tree yet.
		processEvents();
	}

	@Test
	public void theViewReadsTheLogFileAndAddsLoggedStatements() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(2, "select x", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		failure(2, "Column x not found"); //$NON-NLS-1$
		// Opened after logging, so the rows come from reading the log file rather than from live
		// notification.
		ETSQLLogView view = openView();
		Tree tree = tree(view);
		// Expected column titles in tree order; each index is checked against tree.getColumn(i).
		List<String> headers = Arrays.asList("Message", "Date", "Host", "Datasource Type", "Service", "User", "Time", "Source"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		for (int i = 0; i < headers.size(); i++)
			assertEquals(headers.get(i), tree.getColumn(i).getText());

		// Compared sorted, so the test does not depend on the order the tree shows before any
		// header is clicked.
		assertEquals(Arrays.asList("select 1", "select x"), sorted(rows(view, 2, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		// The failed row is picked by its text for the same reason, and the other root item is
		// then the succeeded one.
		TreeItem failed = tree.getItem(0).getText(0).equals("select x") ? tree.getItem(0) : tree.getItem(1); //$NON-NLS-1$
		TreeItem succeeded = failed == tree.getItem(0) ? tree.getItem(1) : tree.getItem(0);
		((TreeViewer) field(view, "fTreeViewer")).expandAll(); //$NON-NLS-1$
		assertEquals("Column x not found", failed.getItem(0).getText(0)); //$NON-NLS-1$
		assertNotNull(succeeded.getImage(0));
		assertNotNull(failed.getImage(0));
		// A successful statement and a failed one get different icons.
		assertTrue(succeeded.getImage(0) != failed.getImage(0));

		// Logged while the view is open, so it must arrive live as a third row.
		statement(3, "select 3", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		rows(view, 3, 0);
	}

	@Test
	public void aHeaderClickSortsByItsColumnAndTheNextClickReverses() throws Exception
	{
		// Opened before logging, so all three rows arrive live.
		ETSQLLogView view = openView();
		statement(1, "b", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(2, "c", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(3, "a", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		rows(view, 3, 0);
		TreeColumn message = tree(view).getColumn(0);
		// A selection event on a column header stands in for a click; the first click sorts
		// ascending and sets SWT.UP.
		message.notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("a", "b", "c"), texts(view, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(SWT.UP, tree(view).getSortDirection());
		// A second click on the same column reverses the order.
		message.notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("c", "b", "a"), texts(view, 0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Column 2 is Host; hosts h1, h2, h3 follow the ids, not the messages b, c, a, which shows
		// that the sort really moved to the new column.
		tree(view).getColumn(2).notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("h1", "h2", "h3"), texts(view, 2)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void theFiltersDialogReReadsTheLogWithItsFiltersAndKeepsThem() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(2, "select x", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		failure(2, "Column x not found"); //$NON-NLS-1$
		manager.log(3, "select 3", connection("h3"), EnumLoggingType.DEFAULT, "/p/a.sql", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ETSQLLogView view = openView();
		rows(view, 2, 0);

		// With Successful off, only the failed "select x" remains, since "select 1" and the system
		// "select 3" both succeeded.
		whenOpen("SQL Log Filters", shell -> { //$NON-NLS-1$
			check(find(shell, Button.class, "Successful"), false); //$NON-NLS-1$
			check(find(shell, Button.class, "System statements"), true); //$NON-NLS-1$
			press(shell, IDialogConstants.OK_LABEL);
		});
		menuAction(view, "Filters...").run(); //$NON-NLS-1$
		shows(view, 0, "select x"); //$NON-NLS-1$

		// An array, so that the dialog callback can hand back the OK button's states.
		boolean[] okEnabled = new boolean[2];
		whenOpen("SQL Log Filters", shell -> { //$NON-NLS-1$
			check(find(shell, Button.class, "Successful"), true); //$NON-NLS-1$
			find(shell, Spinner.class, null).setSelection(2);
			check(find(shell, Button.class, "Show only the host:"), true); //$NON-NLS-1$
			Button ok = find(shell, Button.class, IDialogConstants.OK_LABEL);
			// OK is disabled while the host filter is checked but its text is still empty.
			okEnabled[0] = ok.isEnabled();
			find(shell, Text.class, null).setText("h1"); //$NON-NLS-1$
			okEnabled[1] = ok.isEnabled();
			press(shell, IDialogConstants.OK_LABEL);
		});
		menuAction(view, "Filters...").run(); //$NON-NLS-1$
		// With the host filter set to h1, only statement 1 is left.
		shows(view, 0, "select 1"); //$NON-NLS-1$
		assertFalse(okEnabled[0]);
		assertTrue(okEnabled[1]);

		// Hiding the view stores the filters in the plug-in's dialog settings section named after
		// the view class.
		page().hideView(view);
		IDialogSettings settings = ETSQLLogPlugin.getDefault().getDialogSettings().getSection(ETSQLLogView.class.getName());
		assertEquals("h1", settings.get(ETSQLLogView.FILTER_HOST_NAME)); //$NON-NLS-1$
		assertEquals(2, settings.getInt(ETSQLLogView.LIMIT_NUMBER));
		assertTrue(settings.getBoolean(ETSQLLogView.FILTER_BY_SYSTEM));
		// A newly opened view reads those settings back and shows the same filtered rows.
		shows(openView(), 0, "select 1"); //$NON-NLS-1$
	}

	@Test
	public void theLogFileLocationDialogMovesTheLogToAFileInAnExistingFolder() throws Exception
	{
		File folder = Files.createTempDirectory("sqllog").toFile(); //$NON-NLS-1$
		File custom = new File(folder, "custom.log"); //$NON-NLS-1$
		ETSQLLogView view = openView();
		boolean[] okEnabled = new boolean[3];
		whenOpen("SQL Log File Location", shell -> { //$NON-NLS-1$
			Button ok = find(shell, Button.class, IDialogConstants.OK_LABEL);
			check(find(shell, Button.class, "Use a custom log file location"), true); //$NON-NLS-1$
			Text path = find(shell, Text.class, null);
			// A blank path must keep OK disabled.
			type(path, " "); //$NON-NLS-1$
			okEnabled[0] = ok.isEnabled();
			type(path, new File(folder, "missing/x.log").getPath()); //$NON-NLS-1$
			okEnabled[1] = ok.isEnabled();
			type(path, custom.getPath());
			okEnabled[2] = ok.isEnabled();
			press(shell, IDialogConstants.OK_LABEL);
		});
		menuAction(view, "Log File Location...").run(); //$NON-NLS-1$
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(okEnabled[0], okEnabled[1], okEnabled[2]));
		// Pressing OK stores the choice in the plug-in's preference store.
		assertTrue(ETSQLLogPlugin.getDefault().getPreferenceStore().getBoolean("USE_SQL_LOG_LOCATION")); //$NON-NLS-1$
		assertEquals(custom.getPath(), ETSQLLogPlugin.getDefault().getPreferenceStore().getString("SQL_LOG_LOCATION")); //$NON-NLS-1$

		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		// A statement logged afterwards is written to the custom file and shown in the open view.
		assertTrue(read(custom).contains("select 1")); //$NON-NLS-1$
		assertEquals(Arrays.asList("select 1"), rows(view, 1, 0)); //$NON-NLS-1$
		page().hideView(view);
		// A reopened view reads from the custom location too.
		assertEquals(Arrays.asList("select 1"), rows(openView(), 1, 0)); //$NON-NLS-1$
	}

	@Test
	public void exportCopiesTheShownLogAndAsksBeforeOverwriting() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		ETSQLLogView view = openView();
		rows(view, 1, 0);
		File target = File.createTempFile("export", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
		// Gives the target some content so that exporting to it asks before overwriting.
		Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$

		// Answering No leaves the old content untouched.
		whenOpen("Confirm Overwrite", shell -> press(shell, IDialogConstants.NO_LABEL)); //$NON-NLS-1$
		invoke(view, "saveLogToFile", target.getPath()); //$NON-NLS-1$
		assertEquals("old", read(target)); //$NON-NLS-1$
		whenOpen("Confirm Overwrite", shell -> press(shell, IDialogConstants.YES_LABEL)); //$NON-NLS-1$
		invoke(view, "saveLogToFile", target.getPath()); //$NON-NLS-1$
		// After Yes the target is a copy of the current log file.
		assertEquals(read(logFile()), read(target));
		target.delete();
		// The target no longer exists and no answer is registered, so this export must go through
		// without any confirmation.
		invoke(view, "saveLogToFile", target.getPath()); //$NON-NLS-1$
		assertEquals(read(logFile()), read(target));

		// the shown log itself as the target only brings a notice and stays as it is
		whenOpen("Confirm Overwrite", shell -> press(shell, IDialogConstants.YES_LABEL)); //$NON-NLS-1$
		whenOpen("Export Log", shell -> press(shell, IDialogConstants.OK_LABEL)); //$NON-NLS-1$
		invoke(view, "saveLogToFile", logFile().getPath()); //$NON-NLS-1$
		assertEquals(read(target), read(logFile()));
	}

	@Test
	public void importShowsAnotherLogWithoutLiveStatements() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(2, "select 2", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		File imported = File.createTempFile("import", ".log"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.copy(logFile().toPath(), imported.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The log is emptied after copying it, so the view opens with no rows and every later row
		// comes from the import.
		resetLog();
		ETSQLLogView view = openView();
		assertEquals(0, tree(view).getItemCount());

		// Pointing the view at another file and re-reading is what importing does.
		setField(view, "logFile", imported); //$NON-NLS-1$
		invoke(view, "handleRead"); //$NON-NLS-1$
		assertEquals(Arrays.asList("select 1", "select 2"), sorted(rows(view, 2, 0))); //$NON-NLS-1$ //$NON-NLS-2$
		// While an imported log is shown, a newly logged statement is added neither to the entries
		// nor to the tree.
		statement(3, "select 3", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		processEvents();
		assertEquals(2, view.getLogEntries().size());
		assertEquals(2, tree(view).getItemCount());
	}

	@Test
	public void copyPutsTheSelectedRowsOnTheClipboard() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		statement(2, "select 2", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		ETSQLLogView view = openView();
		rows(view, 2, 0);
		tree(view).selectAll();
		run(view, "fCopyAction"); //$NON-NLS-1$
		// The copied text holds one row per line; it is split on any line break and sorted, since
		// the selection order is not fixed.
		String text = (String) new Clipboard(Display.getCurrent()).getContents(TextTransfer.getInstance());
		assertEquals(Arrays.asList("select 1", "select 2"), sorted(Arrays.asList(text.trim().split("\\R")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void clearRestoreOpenAndDeleteWorkOnTheLog() throws Exception
	{
		statement(1, "select 1", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		ETSQLLogView view = openView();
		rows(view, 1, 0);
		// Clearing empties the view but keeps the log file, so the read action can restore the
		// row.
		run(view, "fClearAction"); //$NON-NLS-1$
		rows(view, 0, 0);
		assertTrue(logFile().exists());
		run(view, "fReadLogAction"); //$NON-NLS-1$
		assertEquals(Arrays.asList("select 1"), rows(view, 1, 0)); //$NON-NLS-1$

		run(view, "fOpenLogAction"); //$NON-NLS-1$
		// The editor opens asynchronously, so the test waits until one is active.
		waitUntil(() -> page().getActiveEditor() != null);
		assertEquals("sqlLog.log", page().getActiveEditor().getEditorInput().getName()); //$NON-NLS-1$
		page().closeAllEditors(false);

		// Cancelling the delete confirmation keeps the file; OK deletes it and empties the view.
		whenOpen("Confirm Delete", shell -> press(shell, IDialogConstants.CANCEL_LABEL)); //$NON-NLS-1$
		run(view, "fDeleteLogAction"); //$NON-NLS-1$
		assertTrue(logFile().exists());
		whenOpen("Confirm Delete", shell -> press(shell, IDialogConstants.OK_LABEL)); //$NON-NLS-1$
		run(view, "fDeleteLogAction"); //$NON-NLS-1$
		assertFalse(logFile().exists());
		rows(view, 0, 0);
	}

	@Test
	public void aDoubleClickShowsTheDetailsOfAnEntry() throws Exception
	{
		statement(2, "select x", "/p/a.sql"); //$NON-NLS-1$ //$NON-NLS-2$
		failure(2, "Column x not found"); //$NON-NLS-1$
		ETSQLLogView view = openView();
		rows(view, 1, 0);
		Tree tree = tree(view);
		((TreeViewer) field(view, "fTreeViewer")).expandAll(); //$NON-NLS-1$
		// The failure is the child row of its statement once the tree is expanded.
		TreeItem failure = tree.getItem(0).getItem(0);
		tree.setSelection(failure);
		List<String> shown = new java.util.ArrayList<String>();
		whenOpen("SQL Statement Details", shell -> { //$NON-NLS-1$
			collect(shell, shown);
			press(shell, IDialogConstants.OK_LABEL);
		});
		// A DefaultSelection event carrying the item stands in for a double-click.
		Event event = new Event();
		event.item = failure;
		tree.notifyListeners(SWT.DefaultSelection, event);
		processEvents();

		// The details list the failure with "--" as its date and "Error" as its severity.
		assertTrue(shown.containsAll(Arrays.asList("Date:", "--", "Severity:", "Error", "Message:", "Column x not found")), shown.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// A text field holds the stack trace, which begins with the exception's toString.
		assertTrue(shown.stream().anyMatch(text -> text.startsWith("java.sql.SQLException: Column x not found")), shown.toString()); //$NON-NLS-1$

		// the dialog opens without a call of create() first too
		ETSQLDetailsDialog dialog = new ETSQLDetailsDialog(tree.getShell(), (ETSQLLogEntry) failure.getData());
		// Not blocking, open returns at once, here with Window.OK.
		dialog.setBlockOnOpen(false);
		assertEquals(Window.OK, dialog.open());
		dialog.close();
	}

	@Test
	public void theLogSQLStatementsMenuActionFlipsThePreference() throws Exception
	{
		ETSQLLogView view = openView();
		// The view menu's toggle is a checkbox that starts checked while logging is enabled.
		IAction action = menuAction(view, "Log SQL Statements"); //$NON-NLS-1$
		assertEquals(IAction.AS_CHECK_BOX, action.getStyle());
		assertTrue(action.isChecked());
		action.run();
		// Each run flips the manager's logging flag.
		assertFalse(manager.isSQLStatementLoggingEnabled());
		action.run();
		assertTrue(manager.isSQLStatementLoggingEnabled());
	}

	/**
	 * Sets the text and sends KeyUp, since setText alone sends no key event and the dialog's
	 * checks run on typing.
	 */
	private static void type(Text text, String value)
	{
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/**
	 * Gathers depth-first, in widget order, the texts of every Label and Text under the parent;
	 * buttons and other controls are skipped.
	 */
	private static void collect(org.eclipse.swt.widgets.Composite parent, List<String> texts)
	{
		for (org.eclipse.swt.widgets.Control child : parent.getChildren())
		{
			if (child instanceof Label)
				texts.add(((Label) child).getText());
			else if (child instanceof Text)
				texts.add(((Text) child).getText());
			else if (child instanceof org.eclipse.swt.widgets.Composite)
				collect((org.eclipse.swt.widgets.Composite) child, texts);
		}
	}

	/**
	 * Finds a view menu action by its label.
	 */
	private static IAction menuAction(ETSQLLogView view, String text)
	{
		for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems())
		{
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
				return ((ActionContributionItem) item).getAction();
		}
		// Returns null when no action has that label, so a caller's run would then fail with a
		// NullPointerException.
		return null;
	}
}
