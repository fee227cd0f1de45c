/*
 * Stand-in for the host application's valued enumeration base class, which cannot be had here:
 * commons-lang's ValuedEnum does all of its work.
 */
package com.lanronia.common.datasource.commons.support;

/**
 * Base class of the host application's enumerations with a name and an int value.
 */
public abstract class ValuedEnum extends org.apache.commons.lang.enums.ValuedEnum
{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an enumeration constant.
	 * @param name
	 *            the name of the constant
	 * @param value
	 *            the value of the constant
	 */
	protected ValuedEnum(String name, int value)
	{
		super(name, value);
	}
}
