package com.lanronia.talon.sqllog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Status;

/**
 * This class implements IStatus interface to provide basic information about the SQL Statement to be logged.
 */
public class ETSQLStatus extends Status
{

	private long id;
	private String hostName;
	private String datasourceType;
	private String serviceName;

	private String userName;

	private String executionTime;

	private String date;
	private String editorId;
	private String transactionId;
	private String source;

	/**
	 * Flag to identify if the SQL statement has orphaned from its parent.
	 */
	private int orphan;

	/**
	 * Date formatter to be used for display.
	 */
	private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS"); //$NON-NLS-1$

	/**
	 * String used in SQL Log to represent a blank value.
	 */
	private static final String NO_VALUE = "--"; //$NON-NLS-1$

	/**
	 * Separator for different columns in the exported SQL log file.
	 */
	public static final String SEPARATOR = "\t"; //$NON-NLS-1$

	/**
	 * Flag to identify the log entry as an orphan.
	 */
	public static final int ORPHAN = 1;

	/**
	 * Instantiates a new SQL status.
	 * @param severity
	 *            the severity. This is one of the following values: {@link org.eclipse.core.runtime.IStatus#OK IStatus.OK},
	 *            {@link org.eclipse.core.runtime.IStatus#ERROR IStatus.ERROR}, {@link org.eclipse.core.runtime.IStatus#INFO IStatus.INFO}, {@link org.eclipse.core.runtime.IStatus#WARNING IStatus.WARNING}, {@link org.eclipse.core.runtime.IStatus#CANCEL IStatus.CANCEL}
	 * @param pluginId
	 *            the unique identifier of the relevant plug-in
	 * @param code
	 *            the plug-in-specific status code, or {@link org.eclipse.core.runtime.IStatus#OK IStatus.OK}
	 * @param message
	 *            a human-readable message, localized to the current locale
	 * @param exception
	 *            a low-level exception, or <code>null</code> if not applicable
	 * @param hostName
	 *            the host name associated with this log entry
	 * @param datasourceType
	 *            the data source type associated with this log entry
	 * @param serviceName
	 *            the service name associated with this log entry
	 * @param userName
	 *            the user name associated with this log entry
	 * @param id
	 *            log entry id
	 * @param editorId
	 *            the editor ID associated with this log entry
	 * @param transactionId
	 *            the transaction ID associated with this log entry
	 * @param source
	 *            the source ID associated with this log entry
	 */
	public ETSQLStatus(final int severity, final String pluginId, final int code, final String message, final Throwable exception, final String hostName, final String datasourceType, final String serviceName, final String userName, final long id, final String editorId, final String transactionId, final String source)
	{
		super(severity, pluginId, code, message, exception);
		this.hostName = StringUtils.isBlank(hostName) ? NO_VALUE : hostName;
		this.datasourceType = StringUtils.isBlank(datasourceType) ? NO_VALUE : datasourceType;
		this.serviceName = StringUtils.isBlank(serviceName) ? NO_VALUE : serviceName;
		this.userName = StringUtils.isBlank(userName) ? NO_VALUE : userName;
		this.id = id;
		// The timestamp is taken when the status is built, not when the statement ran. The shared
		// SimpleDateFormat is not thread-safe, so statuses built on several threads take turns
		// with it.
		synchronized (DATE_FORMATTER)
		{
			date = DATE_FORMATTER.format(new Date());
		}
		this.editorId = StringUtils.isBlank(editorId) ? NO_VALUE : editorId;
		this.transactionId = StringUtils.isBlank(transactionId) ? NO_VALUE : transactionId;
		// Blank values become "--" so the view and the exported columns never show empty cells.
		this.source = StringUtils.isBlank(source) ? NO_VALUE : source;
		// entries logged with this source have no parent
		if ("N/A".equals(source)) //$NON-NLS-1$
			orphan = ORPHAN;
	}

	/**
	 * Instantiates a new SQL status.
	 * @param severity
	 *            the severity. This is one of the following values: {@link org.eclipse.core.runtime.IStatus#OK IStatus.OK},
	 *            {@link org.eclipse.core.runtime.IStatus#ERROR IStatus.ERROR}, {@link org.eclipse.core.runtime.IStatus#INFO IStatus.INFO}, {@link org.eclipse.core.runtime.IStatus#WARNING IStatus.WARNING}, {@link org.eclipse.core.runtime.IStatus#CANCEL IStatus.CANCEL}
	 * @param pluginId
	 *            the unique identifier of the relevant plug-in
	 * @param code
	 *            the plug-in-specific status code, or {@link org.eclipse.core.runtime.IStatus#OK IStatus.OK}
	 * @param message
	 *            a human-readable message, localized to the current locale
	 * @param exception
	 *            a low-level exception, or <code>null</code> if not applicable
	 * @param id
	 *            log entry id
	 * @param editorId
	 *            the editor ID associated with this log entry
	 */
	public ETSQLStatus(final int severity, final String pluginId, final int code, final String message, final Throwable exception, final long id, final String editorId)
	{
		super(severity, pluginId, code, message, exception);
		setEmptyValues();
		this.id = id;
		// Unlike the full constructor, this one does not replace a blank editor ID with "--", so
		// it is stored exactly as given, including null.
		this.editorId = editorId;
	}

	/**
	 * Instantiates a new SQL status which contains a message ID and its execution time to be set to an entry.
	 * @param pluginId
	 *            the unique identifier of the relevant plug-in
	 * @param id
	 *            message ID
	 * @param time
	 *            execution time of the message
	 */
	public ETSQLStatus(final String pluginId, final long id, final String time)
	{
		// OK is used both as the severity and as the code, so execution-time updates never look
		// like errors.
		super(OK, pluginId, OK, StringUtils.EMPTY, null);
		setEmptyValues();
		this.id = id;
		// Only this constructor sets the execution time; every other status leaves it null.
		executionTime = time;
	}

	/**
	 * Sets the empty values to all the properties that are shown in the Log view columns.
	 */
	private void setEmptyValues()
	{
		hostName = NO_VALUE;
		datasourceType = NO_VALUE;
		serviceName = NO_VALUE;
		userName = NO_VALUE;
		// The date is also "--" here, so statuses built by these shorter constructors carry no
		// timestamp.
		date = NO_VALUE;
		editorId = NO_VALUE;
		transactionId = NO_VALUE;
		source = NO_VALUE;
	}

	/**
	 * Returns the host name associated with log entry.
	 * @return the host name
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Returns the data source type associated with log entry.
	 * @return the data source type
	 */
	public String getDatasourceType()
	{
		return datasourceType;
	}

	/**
	 * Returns the service name associated with log entry.
	 * @return the service name
	 */

	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * Returns the user name associated with log entry.
	 * @return the user name
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Returns the id associated with log entry.
	 * @return the id
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Returns the execution time needed for SQL statement execution.
	 * @return the execution time as string
	 */
	public String getExecutionTime()
	{
		return executionTime;
	}

	/**
	 * Returns the editor ID.
	 * @return the editorId
	 */
	public String getEditorId()
	{
		return editorId;
	}

	/**
	 * Returns the transaction ID.
	 * @return the transactionId
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Returns the source ID.
	 * @return the sourceId
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * Returns true if the log entry has no parent, otherwise false.
	 * @return the orphan flag
	 */
	public boolean isOrphan()
	{
		// Only the full constructor sets the flag, and only when the source is exactly "N/A".
		return orphan == ORPHAN;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// The column order here is the layout of the exported log file, so any code that reads the
		// export must use the same order. For example, a line begins with plugin, severity and
		// code, then host, type, service, user, id, date, transaction, source and editor.
		String status = getPlugin() + SEPARATOR + getSeverity() + SEPARATOR + getCode() + SEPARATOR + hostName + SEPARATOR
				+ datasourceType + SEPARATOR + serviceName + SEPARATOR + userName + SEPARATOR + id + SEPARATOR + date + SEPARATOR
				+ transactionId + SEPARATOR + source + SEPARATOR + editorId;

		// Orphan entries get one extra trailing column holding 1, so exported lines have either 12
		// or 13 columns.
		if (isOrphan())
			status += SEPARATOR + orphan;

		return status;
	}
}
