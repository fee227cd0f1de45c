package com.lanronia.talon.sqllog;

import com.lanronia.dbconnection.ConnectionDef;
import com.lanronia.dbconnection.ServerIdentifier;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.talon.core.contentproviders.ETDBContentProvider;
import com.lanronia.talon.core.sqllog.IETSQLLogManager;
import com.lanronia.talon.core.support.ETConfigurationManager;
import com.lanronia.talon.sqllog.ui.ETSQLLogView;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbenchPage;

/**
 * This class acts as front end interface to preference page and SQL manager.
 */
public class ETSQLLogManager implements IETSQLLogManager
{
	/**
	 * Return true whether SQL statement logging is enabled or false.
	 */
	public boolean isSQLStatementLoggingEnabled()
	{
		// When the plug-in has not been created, this returns true, so statements are logged by
		// default until the preference store can be read.
		return ETSQLLogPlugin.isSQLStatementLoggingEnabled();
	}

	/**
	 * Update all log entries which have old source to new source ID.
	 * @param oldSourceId
	 *            old source ID to change
	 * @param newSourceId
	 *            new source ID to be set
	 */
	public void changeSourceId(String oldSourceId, String newSourceId)
	{
		// This dereferences the shared plug-in instance with no null check, so it must only be
		// called while the plug-in is started.
		ETSQLLogPlugin.getDefault().getSQLLog().changeSourceId(oldSourceId, newSourceId);
	}

	/**
	 * Log an exception information.
	 * @param status
	 *            exception status to be logged
	 */
	public void log(IStatus status)
	{
		ETSQLLogPlugin.getDefault().getSQLLog().log(status);
	}

	/**
	 * Log SQL Statement in the SQL log and update the SQL log view.
	 * @param id
	 *            Sequence number
	 * @param message
	 *            SQL Statement
	 * @param connDef
	 *            server identifier for the connection
	 * @param loggingType
	 *            SQL Statement type
	 * @param editorId
	 *            editor ID to set
	 * @param transactionId
	 *            transaction ID to set
	 */
	public void log(long id, String message, ConnectionDef connDef, EnumLoggingType loggingType, String editorId, String transactionId)
	{
		// check for plugin initialization
		if (ETSQLLogPlugin.getDefault() != null)
		{
			ETSQLLogPlugin.getDefault().getSQLLog().log(id, message, connDef, loggingType, editorId, transactionId);
		}
	}

	/**
	 * Log a message to log with given parameters.
	 * @param status
	 *            status code
	 * @param pluginId
	 *            plugin ID of the logging source
	 * @param message
	 *            log message
	 * @param exception
	 *            associated exception, can be null
	 * @param datasourceId
	 *            datasource associated
	 * @param id
	 *            current message ID
	 * @param source
	 *            message source
	 */
	public void log(int status, String pluginId, String message, Throwable exception, String datasourceId, long id, String source)
	{
		String hostName = null;
		String serverType = null;
		String service = null;
		String userName = null;

		// A datasource with no content provider, or one without a native datasource, leaves every
		// connection field null, and ETSQLStatus then shows those fields as "--".
		ETDBContentProvider cp = (ETDBContentProvider) ETConfigurationManager.getContentProviderforDatasource(datasourceId);
		ServerIdentifier serverId = null;
		if (cp != null)
		{
			serverId = cp.getNativeDatasource();
		}

		if (serverId != null)
		{
			hostName = serverId.getHostName();
			// getServerType() is dereferenced without a check, so a server identifier with no
			// server type throws here.
			serverType = serverId.getServerType().toString();
			service = serverId.getService();
			userName = serverId.getUserName();
		}

		// create appropriate ETSQLStatus
		ETSQLStatus sqlStatus = new ETSQLStatus(status, pluginId, status, message, exception, hostName, serverType, service, userName, id,
				source, "", source); //$NON-NLS-1$

		// check for plugin initialization
		if (ETSQLLogPlugin.getDefault() != null)
		{
			// Entries logged before the plug-in starts or after it stops are dropped silently
			// rather than failing.
			ETSQLLogPlugin.getDefault().getSQLLog().log(sqlStatus);
		}
	}

	/**
	 * Log execution time of an SQL Statement in SQL log and update the SQL log view.
	 * @param pluginId
	 *            plugin ID of the logging source
	 * @param messageId
	 *            message ID of SQL Statement
	 * @param executionTime
	 *            execution time of SQL Statement
	 */
	public void log(String pluginId, long messageId, String executionTime)
	{
		// This status carries only the message ID and the execution time; the SQL log is expected
		// to match it by ID to an existing entry.
		IStatus sqlStatus = new ETSQLStatus(pluginId, messageId, executionTime);

		// check for plugin initialization
		if (ETSQLLogPlugin.getDefault() != null)
		{
			ETSQLLogPlugin.getDefault().getSQLLog().log(sqlStatus);
		}
	}

	/**
	 * Gets the preference store for this plug-in.
	 * @return preference store
	 */
	public IPreferenceStore getPreferenceStore()
	{
		return ETSQLLogPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * Update SQL Log view filter based on the editor ID.
	 * @param editorId
	 *            new active editor id
	 */
	public void editorChanged(String editorId)
	{
		// This assumes an active workbench window exists; a null window would throw before the
		// page check is reached.
		IWorkbenchPage page = ETSQLLogPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (page != null)
		{
			// The ID must match the view ID under which the SQL log view is registered, or no view
			// is found and the call does nothing.
			ETSQLLogView view = (ETSQLLogView) page.findView("com.lanronia.talon.sqllog.ui.ETSQLLogView"); //$NON-NLS-1$
			if (view != null)
				view.onEditorChange(editorId);
		}

	}
}
