package com.lanronia.talon.sqllog;

import com.lanronia.talon.commons.support.ETConfigManager;
import com.lanronia.talon.sqllog.ui.icons.ETSharedImageEnum;
import com.lanronia.talon.sqllog.ui.icons.IETImageInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class ETSQLLogPlugin extends AbstractUIPlugin
{

	/**
	 * ETSqlLog plugin ID.
	 */
	public static final String PLUGIN_ID = "com.lanronia.talon.sqllog"; //$NON-NLS-1$

	// The shared instance
	private static ETSQLLogPlugin plugin;

	private ETSQLLog fSQLLog;

	/**
	 * The constructor.
	 */
	public ETSQLLogPlugin()
	{
		super();
		// Only one instance may exist, because getDefault() hands out this static reference to
		// every caller.
		if (plugin != null)
			throw new IllegalStateException("Plug-in class already exists"); //$NON-NLS-1$
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// The log is built only in start(), so getSQLLog() returns null on an instance that was
		// constructed but not yet started.
		fSQLLog = new ETSQLLog(getBundle());

		// The images are loaded after the log exists; getSharedImageInfo() throws a
		// NullPointerException if it is called before this step.
		loadSharedImages();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception
	{
		// The instance is cleared before the superclass stops, so callers that check getDefault()
		// for null stop logging during shutdown.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 * @return the shared instance
	 */
	public static ETSQLLogPlugin getDefault()
	{
		return plugin;
	}

	/**
	 * Gets active workbench window.
	 * @return active workbench
	 */
	public static IWorkbenchWindow getActiveWorkbenchWindow()
	{
		// This throws a NullPointerException when the plug-in is not running, because getDefault()
		// is not checked.
		return getDefault().getWorkbench().getActiveWorkbenchWindow();
	}

	/**
	 * Gets SQL log instance.
	 * @return SQL log instance.
	 */
	public ETSQLLog getSQLLog()
	{
		return fSQLLog;
	}

	/**
	 * Returns true whether SQL statement logging is enabled or false.
	 * @return boolean value
	 */
	public static boolean isSQLStatementLoggingEnabled()
	{
		ETSQLLogPlugin sqlLogPlugin = ETSQLLogPlugin.getDefault();
		// The preference key must match the key that the preference page writes.
		return (sqlLogPlugin == null) ? true : sqlLogPlugin.getPreferenceStore().getBoolean(
				"LOG_SQL_STATEMENTS"); //$NON-NLS-1$
	}

	/**
	 * The shared images configuration file and its digester rules file.
	 */
	private static final String CONFIG_FILE = "com/lanronia/talon/sqllog/ui/icons/config/SharedImagesConfig.xml"; //$NON-NLS-1$
	/**
	 * The digester rules file decides how the configuration XML is turned into IETImageInfo
	 * objects.
	 */
	private static final String DIGESTER_FILE = "com/lanronia/talon/sqllog/ui/icons/config/SharedImagesConfigDigester.xml"; //$NON-NLS-1$

	/**
	 * The map of <code>IETImageInfo</code> objects describing the shared images, keyed by image ID.
	 */
	private static Map<String, IETImageInfo> sharedImagesMap = null;

	/**
	 * Returns the given image in the common set of Talon Eclipse shared images.
	 * @param stImage
	 *            the image id
	 * @return image information
	 * @see ETSharedImageEnum
	 */
	public static IETImageInfo getSharedImageInfo(ETSharedImageEnum stImage)
	{
		IETImageInfo result = null;

		if (stImage == null)
		{
			return result;
		}

		// A name with no entry in the map returns null, the same result as a null argument.
		result = sharedImagesMap.get(stImage.getName());

		return result;
	}

	/**
	 * Loads the xml configuration file containing information about shared images in the Talon and generates a map of 'ImageInfo' objects
	 * representing the images.
	 */
	@SuppressWarnings("unchecked")
	private void loadSharedImages()
	{
		// The map is replaced on every start, so a restarted plug-in never keeps images from an
		// earlier run.
		sharedImagesMap = new HashMap<String, IETImageInfo>();

		// digests the configuration file into IETImageInfo objects
		Collection collection = null;

		collection = (Collection) ETConfigManager.digestInternalXMLFile(this.getClass().getClassLoader(), DIGESTER_FILE, CONFIG_FILE);

		if (collection != null)
		{
			IETImageInfo ii = null;
			Iterator iterator = collection.iterator();

			while (iterator.hasNext())
			{
				ii = (IETImageInfo) iterator.next();

				// When two image infos share an ID, the one read later replaces the earlier one.
				if (ii != null)
					sharedImagesMap.put(ii.getImageID(), ii);
			}
		}
	}

	/**
	 * Returns the image map that stores ImageInfo objects for Shared images.
	 * @return shared images map
	 */
	public static Map<String, IETImageInfo> getSharedImages()
	{
		return sharedImagesMap;
	}
}
