/*
 * Stand-in for the host application's server identifier, which cannot be had here: holds what it
 * was given.
 */
package com.lanronia.dbconnection;

/**
 * Identifies the server behind a datasource.
 */
public class ServerIdentifier
{
	private String hostName;
	private ServerType serverType;
	private String service;
	private String userName;

	/**
	 * Creates a server identifier.
	 * @param hostName
	 *            host of the server
	 * @param serverType
	 *            type of the server
	 * @param service
	 *            service of the server
	 * @param userName
	 *            user of the connection
	 */
	public ServerIdentifier(String hostName, ServerType serverType, String service, String userName)
	{
		this.hostName = hostName;
		this.serverType = serverType;
		this.service = service;
		this.userName = userName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public ServerType getServerType()
	{
		return serverType;
	}

	public String getService()
	{
		return service;
	}

	public String getUserName()
	{
		return userName;
	}
}
