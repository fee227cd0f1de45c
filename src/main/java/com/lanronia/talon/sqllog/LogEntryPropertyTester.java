package com.lanronia.talon.sqllog;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.IStatus;

/**
 * Property tester for SQL log entries; a plan can be shown for any entry that is not an error.
 */
public class LogEntryPropertyTester extends PropertyTester
{
	private static final String CAN_SHOW_PLAN = "canShowPlan"; //$NON-NLS-1$

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[],
	 * java.lang.Object)
	 */
	public boolean test(Object receiver, String property, Object[] args, Object expectedValue)
	{
		// The receiver is cast without a check, so the tester must only be registered for
		// ETSQLLogEntry objects.
		ETSQLLogEntry entry = (ETSQLLogEntry) receiver;
		if (property.equals(CAN_SHOW_PLAN))
			return (entry.getSeverity() == IStatus.ERROR) ? false : true;
		return false;
	}
}
