/*
 * Stand-in for the host application's logging types, which cannot be had here.
 */
package com.lanronia.dbconnection.utils;

/**
 * The kind of a logged statement.
 */
public enum EnumLoggingType
{
	/** A statement that the application runs by itself. */
	DEFAULT,
	/** A statement that a user runs. */
	USER
}
