package com.lanronia.talon.sqllog;

import org.eclipse.core.runtime.ILogListener;

/**
 * This interface extends from {@link org.eclipse.core.runtime.ILogListener} and will be notified when entries are added to the SQL log.
 */
public interface IETLogListener extends ILogListener
{

	/**
	 * Refresh the SQL log view either due to a log change or a preference change.
	 */
	public void refreshView();

}
