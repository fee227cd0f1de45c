/*
 * Stand-in for the host application's datasource content provider, which cannot be had here:
 * holds the server identifier it was given.
 */
package com.lanronia.talon.core.contentproviders;

import com.lanronia.dbconnection.ServerIdentifier;

/**
 * The content provider of a datasource.
 */
public class ETDBContentProvider
{
	private ServerIdentifier nativeDatasource;

	/**
	 * Creates the content provider of a datasource.
	 * @param nativeDatasource
	 *            the server behind the datasource
	 */
	public ETDBContentProvider(ServerIdentifier nativeDatasource)
	{
		this.nativeDatasource = nativeDatasource;
	}

	/**
	 * Returns the server behind the datasource.
	 * @return the server identifier
	 */
	public ServerIdentifier getNativeDatasource()
	{
		return nativeDatasource;
	}
}
