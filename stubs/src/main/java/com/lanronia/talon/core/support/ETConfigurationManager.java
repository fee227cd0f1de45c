/*
 * Stand-in for the host application's configuration manager, which cannot be had here: keeps the
 * content providers of the datasources registered with it.
 */
package com.lanronia.talon.core.support;

import com.lanronia.talon.core.contentproviders.ETDBContentProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Knows the content provider of each datasource.
 */
public class ETConfigurationManager
{
	private static Map<String, ETDBContentProvider> contentProviders = Collections.synchronizedMap(new HashMap<String, ETDBContentProvider>());

	/**
	 * Registers the content provider of a datasource.
	 * @param datasourceId
	 *            the datasource
	 * @param contentProvider
	 *            its content provider
	 */
	public static void registerContentProvider(String datasourceId, ETDBContentProvider contentProvider)
	{
		contentProviders.put(datasourceId, contentProvider);
	}

	/**
	 * Returns the content provider of a datasource.
	 * @param datasourceId
	 *            the datasource
	 * @return its content provider, or null when none was registered
	 */
	public static ETDBContentProvider getContentProviderforDatasource(String datasourceId)
	{
		return contentProviders.get(datasourceId);
	}
}
