package com.lanronia.talon.sqllog;

/**
 * Help context ids used by the SQLLog plugin.
 */
public interface IHelpContextIds
{

	/**
	 * The prefix for each help context id in this UI plug-in.
	 */
	public static final String PREFIX = "com.lanronia.talon.help" + "."; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * The help context id of the SQL log view.
	 */
	public static final String SQL_LOG_VIEW = PREFIX + "sql_log_view"; //$NON-NLS-1$

}
