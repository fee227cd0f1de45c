/*
 * Stand-in for the host application's configuration manager, which cannot be had here: reads a
 * configuration file with commons-digester and its xmlrules.
 */
package com.lanronia.talon.commons.support;

import java.io.InputStream;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the configuration files that ship inside a bundle.
 */
public class ETConfigManager
{
	private static Log log = LogFactory.getLog(ETConfigManager.class);

	/**
	 * Digests a configuration file with the given digester rules, both read through the given class
	 * loader, which also creates the objects that the rules name.
	 * @param classLoader
	 *            class loader of the bundle that holds both files
	 * @param rulesPath
	 *            path of the commons-digester xmlrules file
	 * @param configPath
	 *            path of the configuration file
	 * @return the digested root object, or null when the files cannot be read
	 */
	public static Object digestInternalXMLFile(ClassLoader classLoader, String rulesPath, String configPath)
	{
		try
		{
			Digester digester = DigesterLoader.createDigester(classLoader.getResource(rulesPath));
			digester.setClassLoader(classLoader);
			InputStream in = classLoader.getResourceAsStream(configPath);
			try
			{
				return digester.parse(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			log.error("Cannot read the configuration file " + configPath, e); //$NON-NLS-1$
			return null;
		}
	}
}
