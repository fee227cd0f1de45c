/*
 * Stand-in for the host application's server type, which cannot be had here.
 */
package com.lanronia.dbconnection;

/**
 * The type of a database server.
 */
public class ServerType
{
	private String name;

	/**
	 * Creates a server type.
	 * @param name
	 *            the name of the type
	 */
	public ServerType(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the name of the type.
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the name of the type.
	 * @return the name
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
