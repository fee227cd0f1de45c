/*
 * Stand-in for the host application's connection definition, which cannot be had here: holds what
 * it was given.
 */
package com.lanronia.dbconnection;

/**
 * Describes a database connection.
 */
public class ConnectionDef
{
	private String hostName;
	private String serverAlias;
	private ServerType serverType;
	private String service;
	private String userName;

	/**
	 * Creates a connection definition.
	 * @param hostName
	 *            host of the server, may be blank
	 * @param serverAlias
	 *            alias of the server
	 * @param serverType
	 *            type of the server
	 * @param service
	 *            service of the server
	 * @param userName
	 *            user of the connection
	 */
	public ConnectionDef(String hostName, String serverAlias, ServerType serverType, String service, String userName)
	{
		this.hostName = hostName;
		this.serverAlias = serverAlias;
		this.serverType = serverType;
		this.service = service;
		this.userName = userName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getServerAlias()
	{
		return serverAlias;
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
