/*
 * Example standing in for the host application's SQL execution, which cannot be had here: runs the
 * statements of a .sql file on an in-memory H2 database and logs each one through the SQL log.
 */
package com.lanronia.talon.core.sqllog;

import com.lanronia.dbconnection.ConnectionDef;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.ServerType;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.talon.core.contentproviders.ETDBContentProvider;
import com.lanronia.talon.core.support.ETConfigurationManager;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * The "Execute SQL" command: runs the selected .sql file, statement by statement.
 */
public class ExecuteSQLHandler extends AbstractHandler
{
	private static final String PLUGIN_ID = "com.lanronia.talon.sqllog.stubs"; //$NON-NLS-1$

	private static final String DATASOURCE_ID = "sqllog"; //$NON-NLS-1$

	/** The database lives as long as the IDE. */
	private static final String URL = "jdbc:h2:mem:" + DATASOURCE_ID + ";DB_CLOSE_DELAY=-1"; //$NON-NLS-1$ //$NON-NLS-2$

	private static Connection connection;

	private static ConnectionDef connectionDef;

	private static IETSQLLogManager manager;

	private static long counter;

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IFile file = Adapters.adapt(HandlerUtil.getCurrentStructuredSelection(event).getFirstElement(), IFile.class);
		if (file == null)
			return null;
		String editorId = file.getFullPath().toString();
		try
		{
			String text;
			try (InputStream in = file.getContents())
			{
				text = new String(in.readAllBytes(), Charset.forName(file.getCharset()));
			}
			open();
			for (String sql : text.split(";")) //$NON-NLS-1$
			{
				sql = sql.trim();
				if (sql.isEmpty())
					continue;
				boolean logging = manager.isSQLStatementLoggingEnabled();
				long id = ++counter;
				if (logging)
				{
					manager.editorChanged(editorId);
					manager.log(id, sql, connectionDef, EnumLoggingType.USER, editorId, null);
				}
				long start = System.nanoTime();
				try (Statement statement = connection.createStatement())
				{
					statement.execute(sql);
					if (logging)
						manager.log(PLUGIN_ID, id, String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e9)); //$NON-NLS-1$
				}
				catch (SQLException e)
				{
					if (logging)
						manager.log(IStatus.ERROR, PLUGIN_ID, e.getMessage(), e, DATASOURCE_ID, id, editorId);
				}
			}
		}
		catch (Exception e)
		{
			throw new ExecutionException("Cannot execute " + editorId, e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Opens the database, registers it as a datasource and creates the SQL log manager, once.
	 */
	private static synchronized void open() throws Exception
	{
		if (connection != null)
			return;
		connection = new org.h2.Driver().connect(URL, new Properties());
		DatabaseMetaData meta = connection.getMetaData();
		ServerType type = new ServerType(meta.getDatabaseProductName());
		connectionDef = new ConnectionDef("localhost", DATASOURCE_ID, type, meta.getURL(), meta.getUserName()); //$NON-NLS-1$
		ETConfigurationManager.registerContentProvider(DATASOURCE_ID,
				new ETDBContentProvider(new ServerIdentifier("localhost", type, meta.getURL(), meta.getUserName()))); //$NON-NLS-1$
		// The SQL log plug-in depends on this bundle, so its manager is created through its bundle.
		manager = (IETSQLLogManager) Platform.getBundle("com.lanronia.talon.sqllog") //$NON-NLS-1$
				.loadClass("com.lanronia.talon.sqllog.ETSQLLogManager").getDeclaredConstructor().newInstance(); //$NON-NLS-1$
	}
}
