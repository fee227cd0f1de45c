/*
 * Stand-in for the host application's logging library, which cannot be had here: hands each
 * class a commons-logging Log.
 */
package com.lanronia.common.datasource.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Plugin;

/**
 * Gives out the loggers of the host application's classes.
 */
public class ETLogFactory
{
	/**
	 * Returns the log of the given class.
	 * @param plugin
	 *            the plug-in of the class, may be null
	 * @param clazz
	 *            the class that logs
	 * @return the commons-logging log of the class
	 */
	public static Log getLog(Plugin plugin, Class<?> clazz)
	{
		return LogFactory.getLog(clazz);
	}
}
