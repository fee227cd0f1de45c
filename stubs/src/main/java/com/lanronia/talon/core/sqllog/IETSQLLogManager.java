/*
 * Stand-in for the host application's SQL log interface, which cannot be had here: the calls that
 * the application's core makes on the SQL log plug-in.
 */
package com.lanronia.talon.core.sqllog;

import com.lanronia.dbconnection.ConnectionDef;
import com.lanronia.dbconnection.utils.EnumLoggingType;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The SQL log as the application's core sees it.
 */
public interface IETSQLLogManager
{
	/**
	 * Return true whether SQL statement logging is enabled or false.
	 * @return whether statements are logged
	 */
	public boolean isSQLStatementLoggingEnabled();

	/**
	 * Update all log entries which have old source to new source ID.
	 * @param oldSourceId
	 *            old source ID to change
	 * @param newSourceId
	 *            new source ID to be set
	 */
	public void changeSourceId(String oldSourceId, String newSourceId);

	/**
	 * Log an exception information.
	 * @param status
	 *            exception status to be logged
	 */
	public void log(IStatus status);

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
	public void log(long id, String message, ConnectionDef connDef, EnumLoggingType loggingType, String editorId, String transactionId);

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
	public void log(int status, String pluginId, String message, Throwable exception, String datasourceId, long id, String source);

	/**
	 * Log execution time of an SQL Statement in SQL log and update the SQL log view.
	 * @param pluginId
	 *            plugin ID of the logging source
	 * @param messageId
	 *            message ID of SQL Statement
	 * @param executionTime
	 *            execution time of SQL Statement
	 */
	public void log(String pluginId, long messageId, String executionTime);

	/**
	 * Gets the preference store for this plug-in.
	 * @return preference store
	 */
	public IPreferenceStore getPreferenceStore();

	/**
	 * Update SQL Log view filter based on the editor ID.
	 * @param editorId
	 *            new active editor id
	 */
	public void editorChanged(String editorId);
}
