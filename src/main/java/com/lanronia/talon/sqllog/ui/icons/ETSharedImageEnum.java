/*
 * Defines a fixed set of image constants, each pairing a name with an int value through the
 * ValuedEnum base class. Lookups by name or by value pass this class to the base class helpers and
 * return NOTFOUND in place of a null result. getEnumMap, getEnumList and iterator hand the same
 * class key to the base without further work. The int values are compile-time constants, so field
 * initializers that appear above them still read the real numbers.
 */
package com.lanronia.talon.sqllog.ui.icons;

import com.lanronia.common.datasource.commons.support.ValuedEnum;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class ETSharedImageEnum is an enum list with valid values of the predefed
 * image names from an <code>ETSharedImages</code> object.
 * 
 */
public final class ETSharedImageEnum extends ValuedEnum {

	/**
	 * A fixed serialVersionUID keeps Java serialization from deriving a new one whenever the class
	 * body changes.
	 */
	private static final long serialVersionUID = -7129650521543709117L;

	/**
	 * Each image constant passes its own field name as the enum name, so the string given to
	 * getEnum(String) is the same text as the field.
	 */
	public final static ETSharedImageEnum IMPORT_SQL_LOG = new ETSharedImageEnum(
			"IMPORT_SQL_LOG", ETSharedImageEnum.IMPORT_SQL_LOG_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum EXPORT_SQL_LOG = new ETSharedImageEnum(
			"EXPORT_SQL_LOG", ETSharedImageEnum.EXPORT_SQL_LOG_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum EXPORT_SQL_LOG_DISABLED = new ETSharedImageEnum(
			"EXPORT_SQL_LOG_DISABLED", ETSharedImageEnum.EXPORT_SQL_LOG_DISABLED_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum CLEAR = new ETSharedImageEnum(
			"CLEAR", ETSharedImageEnum.CLEAR_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum CLEAR_DISABLED = new ETSharedImageEnum(
			"CLEAR_DISABLED", ETSharedImageEnum.CLEAR_DISABLED_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum OPEN_LOG = new ETSharedImageEnum(
			"OPEN_LOG", ETSharedImageEnum.OPEN_LOG_VALUE); //$NON-NLS-1$
	
	public final static ETSharedImageEnum OPEN_LOG_DISABLED = new ETSharedImageEnum(
			"OPEN_LOG_DISABLED", ETSharedImageEnum.OPEN_LOG_DISABLED_VALUE); //$NON-NLS-1$
	
	public final static ETSharedImageEnum RESTORE = new ETSharedImageEnum(
			"RESTORE", ETSharedImageEnum.RESTORE_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum RESTORE_DISABLED = new ETSharedImageEnum(
			"RESTORE_DISABLED", ETSharedImageEnum.RESTORE_DISABLED_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum FILTER = new ETSharedImageEnum(
			"FILTER", ETSharedImageEnum.FILTER_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum CHECKMARK = new ETSharedImageEnum(
			"CHECKMARK", ETSharedImageEnum.CHECKMARK_VALUE); //$NON-NLS-1$

	public final static ETSharedImageEnum ERROR = new ETSharedImageEnum(
			"ERROR", ETSharedImageEnum.ERROR_VALUE); //$NON-NLS-1$
	
	public final static ETSharedImageEnum ERROR_STACK = new ETSharedImageEnum(
			"ERROR_STACK", ETSharedImageEnum.ERROR_STACK_VALUE); //$NON-NLS-1$

	/**
	 * Fallback returned by both getEnum methods when the base lookup yields null; its value sits
	 * at the top of the int range, above every image value below.
	 */
	public final static ETSharedImageEnum NOTFOUND = new ETSharedImageEnum(
			"_NOT_FOUND", Integer.MAX_VALUE); //$NON-NLS-1$

	/**
	 * One below NOTFOUND so the two fallback constants keep distinct values; no method in this
	 * class returns it.
	 */
	public final static ETSharedImageEnum UNDEFINED = new ETSharedImageEnum(
			"_UNDEFINED", Integer.MAX_VALUE - 1); //$NON-NLS-1$

	/*
	 * enum values
	 */
	public static final int IMPORT_SQL_LOG_VALUE = 129;
	/**
	 * These are compile-time constants that Java inlines, so the constructors above receive
	 * numbers such as 129 rather than 0. Giving one a non-constant initializer would make the
	 * earlier constants read 0. All values differ, so each number names at most one constant here.
	 */
	public static final int EXPORT_SQL_LOG_VALUE = 130;
	public static final int EXPORT_SQL_LOG_DISABLED_VALUE = 131;
	public static final int CLEAR_VALUE = 109;
	public static final int CLEAR_DISABLED_VALUE = 110;
	public static final int OPEN_LOG_VALUE = 132;
	public static final int OPEN_LOG_DISABLED_VALUE = 133;
	public static final int RESTORE_VALUE = 87;
	public static final int RESTORE_DISABLED_VALUE = 88;
	public static final int FILTER_VALUE = 29;
	public static final int CHECKMARK_VALUE = 94;
	public static final int ERROR_VALUE = 22;
	public static final int ERROR_STACK_VALUE = 95;
	
	/**
	 * Passes name and value straight to ValuedEnum; every constant above is built through it while
	 * the class initializes.
	 */
	public ETSharedImageEnum(final String name, final int value) {
		super(name, value);
	}

	/**
	 * Method getEnum.
	 * 
	 * @return ETSharedImageEnum
	 * 
	 */
	public static ETSharedImageEnum getEnum(final String name) {
		// A null result from the base lookup by name is replaced by NOTFOUND; for example, an
		// unknown name such as "SAVE" yields NOTFOUND rather than null.
		return (ETSharedImageEnum) (getEnum(ETSharedImageEnum.class, name) != null 
				? getEnum(ETSharedImageEnum.class, name) : NOTFOUND);
	}

	/**
	 * Method getEnum.
	 * 
	 * @return ETSharedImageEnum
	 * 
	 */
	public static ETSharedImageEnum getEnum(final int value) {
		// Same fallback by value: 129 gives IMPORT_SQL_LOG, while 1 matches no constant here and
		// yields NOTFOUND.
		return (ETSharedImageEnum) (getEnum(ETSharedImageEnum.class, value) != null 
				? getEnum(ETSharedImageEnum.class, value) : NOTFOUND);
	}

	/**
	 * Method getEnumMap.
	 * 
	 * @return Map
	 * 
	 */
	public static Map getEnumMap() {
		return getEnumMap(ETSharedImageEnum.class);
	}

	/**
	 * Method getEnumList.
	 * 
	 * @return List
	 * 
	 */
	public static List getEnumList() {
		return getEnumList(ETSharedImageEnum.class);
	}

	/**
	 * Method iterator.
	 * 
	 * @return Iterator
	 * 
	 */
	public static Iterator iterator() {
		// Delegates with this class as key, as getEnumMap and getEnumList do; the raw return type
		// leaves element casts to the caller.
		return iterator(ETSharedImageEnum.class);
	}
}
