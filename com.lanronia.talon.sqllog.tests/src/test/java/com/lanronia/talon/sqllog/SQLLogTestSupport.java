package com.lanronia.talon.sqllog;

import static org.junit.jupiter.api.Assertions.fail;

import com.lanronia.dbconnection.ConnectionDef;
import com.lanronia.dbconnection.ServerType;
import com.lanronia.talon.sqllog.ui.ETSQLLogReader;
import com.lanronia.talon.sqllog.ui.ETSQLLogView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests that run in the started workbench: each test starts with no SQL log file, the
 * default preferences and filters, and the SQL Log view closed.
 */
public abstract class SQLLogTestSupport
{
	/**
	 * Each test instance gets its own manager.
	 */
	protected final ETSQLLogManager manager = new ETSQLLogManager();

	@BeforeEach
	public void resetLog() throws Exception
	{
		// The view is closed first, so each test opens a fresh one with the new dialog section and
		// filters.
		IWorkbenchPage page = page();
		IViewPart view = page.findView(ETSQLLogView.VIEW_ID);
		if (view != null)
			page.hideView(view);
		page.closeAllEditors(false);
		IPreferenceStore store = ETSQLLogPlugin.getDefault().getPreferenceStore();
		// The preferences are reset before logFile() is called, because the file location follows
		// them.
		store.setToDefault("USE_SQL_LOG_LOCATION"); //$NON-NLS-1$
		store.setToDefault("SQL_LOG_LOCATION"); //$NON-NLS-1$
		store.setToDefault("LOG_SQL_STATEMENTS"); //$NON-NLS-1$
		// A new section under the view's name replaces the stored filter settings.
		ETSQLLogPlugin.getDefault().getDialogSettings().addNewSection(ETSQLLogView.class.getName());
		setField(ETSQLLogView.class, "currentEditorId", "--"); //$NON-NLS-1$ //$NON-NLS-2$
		// The log is closed before its file is deleted, so the next write starts a new file.
		log().close();
		logFile().delete();
	}

	protected static ETSQLLog log()
	{
		return ETSQLLogPlugin.getDefault().getSQLLog();
	}

	protected static File logFile()
	{
		return log().getLogFile();
	}

	protected static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static ConnectionDef connection(String host)
	{
		// Every connection uses the alias "alias", which a blank host falls back to.
		return new ConnectionDef(host, "alias", new ServerType("H2"), "service", "user"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	protected static IWorkbenchPage page()
	{
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	protected static ETSQLLogView openView() throws Exception
	{
		ETSQLLogView view = (ETSQLLogView) page().showView(ETSQLLogView.VIEW_ID);
		// Runs pending UI events so that the view is created before the caller uses it.
		processEvents();
		return view;
	}

	protected static Tree tree(ETSQLLogView view) throws Exception
	{
		return ((org.eclipse.jface.viewers.TreeViewer) field(view, "fTreeViewer")).getTree(); //$NON-NLS-1$
	}

	/**
	 * Returns the texts of the given column of the top rows of the view, once it shows count rows.
	 */
	protected static List<String> rows(ETSQLLogView view, int count, int column) throws Exception
	{
		Tree tree = tree(view);
		// The view fills in asynchronously. Only top-level rows are counted.
		waitUntil(() -> tree.getItemCount() == count);
		return texts(view, column);
	}

	/**
	 * Waits until the top rows of the view show the given texts, in any order, in the column.
	 */
	protected static void shows(ETSQLLogView view, int column, String... expected) throws Exception
	{
		List<String> wanted = sorted(Arrays.asList(expected));
		waitUntil(() -> sorted(texts(view, column)).equals(wanted));
	}

	/**
	 * Returns the texts of the given column of the top rows that the view shows now.
	 */
	protected static List<String> texts(ETSQLLogView view, int column)
	{
		List<String> texts = new ArrayList<String>();
		try
		{
			for (TreeItem item : tree(view).getItems())
				texts.add(item.getText(column));
		}
		catch (Exception e)
		{
			// Wrapped unchecked so that this method can be used inside a BooleanSupplier.
			throw new IllegalStateException(e);
		}
		return texts;
	}

	protected static List<String> sorted(List<String> list)
	{
		List<String> copy = new ArrayList<String>(list);
		copy.sort(null);
		return copy;
	}

	protected static boolean contains(File file, String text)
	{
		try
		{
			return read(file).contains(text);
		}
		catch (Exception e)
		{
			// A file that is missing or unreadable counts as not containing the text, so waitUntil
			// keeps polling.
			return false;
		}
	}

	/**
	 * Reads every entry of a log file, with no filter and no limit.
	 */
	protected static List<ETSQLLogEntry> readAll(File file)
	{
		XMLMemento memento = XMLMemento.createWriteRoot("filters"); //$NON-NLS-1$
		// All five filters are set, including system and orphan, and up to 100 entries are kept.
		for (String key : new String[] {"successful", "failed", "user", "system", "orphan"}) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			memento.putString(key, "true"); //$NON-NLS-1$
		memento.putInteger("numEntries", 100); //$NON-NLS-1$
		return ETSQLLogReader.getInstance().readLog(file, memento);
	}

	protected static void processEvents()
	{
		// Display.getCurrent() is null off the UI thread, so this must run on it.
		Display display = Display.getCurrent();
		while (display.readAndDispatch())
		{
		}
	}

	protected static void waitUntil(BooleanSupplier condition) throws Exception
	{
		// Polls every 20 ms and fails after 20 seconds, running UI events between tries.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("Condition not met in time"); //$NON-NLS-1$
			processEvents();
			Thread.sleep(20);
		}
	}

	protected static Object field(Object target, String name) throws Exception
	{
		// Looks only at fields declared on the runtime class itself, not on its superclasses.
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * Sets a field of the target, or a static field when the target is a class.
	 */
	protected static void setField(Object target, String name, Object value) throws Exception
	{
		boolean isStatic = target instanceof Class;
		Field field = (isStatic ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		field.set(isStatic ? null : target, value);
	}

	protected static Object invoke(Object target, String name, Object... args) throws Exception
	{
		// Matches on name and parameter count only. Among overloads with the same count, the first
		// one declared is called.
		for (Method method : target.getClass().getDeclaredMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Lets the driver work on the dialog with the given title as soon as it is open.
	 */
	protected static void whenOpen(String title, Consumer<Shell> driver)
	{
		Display display = Display.getCurrent();
		// Checks every 50 ms and reschedules itself until a visible shell with the title appears.
		// The driver then runs once.
		display.timerExec(50, new Runnable()
		{
			public void run()
			{
				for (Shell shell : display.getShells())
				{
					if (shell.isVisible() && title.equals(shell.getText()))
					{
						driver.accept(shell);
						return;
					}
				}
				display.timerExec(50, this);
			}
		});
	}

	/**
	 * Returns the first control of the given type below the parent whose text, without mnemonics,
	 * is the given text, or the first control of the type when the text is null.
	 */
	protected static <T extends Control> T find(Composite parent, Class<T> type, String text)
	{
		for (Control child : parent.getChildren())
		{
			// Depth-first search. "&" is removed from both texts so mnemonics do not block a
			// match.
			if (type.isInstance(child) && (text == null || text.replace("&", "").equals(textOf(child).replace("&", "")))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				return type.cast(child);
			if (child instanceof Composite)
			{
				T found = find((Composite) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String textOf(Control control)
	{
		try
		{
			// Control has no common getText, so it is found by reflection. A control without one
			// counts as "".
			return (String) control.getClass().getMethod("getText").invoke(control); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			return ""; //$NON-NLS-1$
		}
	}

	/**
	 * Selects or clears a check box as a click would.
	 */
	protected static void check(Button button, boolean selected)
	{
		button.setSelection(selected);
		// setSelection alone fires no Selection event, so the listeners are notified by hand.
		button.notifyListeners(SWT.Selection, new Event());
	}

	protected static void press(Shell shell, String label)
	{
		find(shell, Button.class, label).notifyListeners(SWT.Selection, new Event());
	}
}
