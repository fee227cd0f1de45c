/*
 * Fills each public static String field below with the text stored under the same key in a
 * properties bundle, whose base name is this class's own fully qualified name, so it resolves to a
 * properties file beside the class in its package. Loading happens once, in the static
 * initializer, before any field can be read; after that the fields act as plain constants used by
 * the dialogs and the SQL log view.
 */
package com.lanronia.talon.sqllog.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Loads the message properties stored in ETMessages.properties
 */
public class ETMessages extends NLS
{
	/**
	 * Using the class name keeps the bundle path in step with the package: moving or renaming the
	 * class moves the expected properties file with it.
	 */
	private static final String BUNDLE_NAME = ETMessages.class.getName();

	/**
	 * NLS matches fields to properties keys by exact name, so renaming a field without renaming
	 * its key leaves that field without its text.
	 */
	public static String ETSetLogFileDialog_0;
	public static String ETSetLogFileDialog_1;
	public static String ETSetLogFileDialog_2;
	public static String ETSQLDetailsDialog_0;
	public static String ETSQLDetailsDialog_1;
	public static String ETSQLDetailsDialog_2;
	public static String ETSQLDetailsDialog_3;
	public static String ETSQLDetailsDialog_4;
	public static String ETSQLDetailsDialog_5;
	public static String ETSQLFilterDialog_0;
	public static String ETSQLFilterDialog_1;
	public static String ETSQLFilterDialog_2;
	public static String ETSQLFilterDialog_3;
	public static String ETSQLFilterDialog_4;
	public static String ETSQLFilterDialog_5;
	public static String ETSQLFilterDialog_6;
	public static String ETSQLFilterDialog_7;
	public static String ETSQLFilterDialog_8;
	public static String ETSQLFilterDialog_9;
	/**
	 * Names sort as strings here, so _10 comes before _2; order has no effect because lookup is by
	 * name.
	 */
	public static String ETSQLLogView_0;
	public static String ETSQLLogView_1;
	public static String ETSQLLogView_10;
	public static String ETSQLLogView_11;
	public static String ETSQLLogView_12;
	public static String ETSQLLogView_13;
	public static String ETSQLLogView_14;
	public static String ETSQLLogView_15;
	public static String ETSQLLogView_16;
	public static String ETSQLLogView_17;
	public static String ETSQLLogView_19;
	public static String ETSQLLogView_2;
	public static String ETSQLLogView_20;
	public static String ETSQLLogView_21;
	public static String ETSQLLogView_22;
	public static String ETSQLLogView_23;
	public static String ETSQLLogView_27;
	public static String ETSQLLogView_28;
	public static String ETSQLLogView_3;
	public static String ETSQLLogView_30;
	public static String ETSQLLogView_4;
	public static String ETSQLLogView_5;
	public static String ETSQLLogView_6;
	public static String ETSQLLogView_8;
	public static String ETSQLLogView_9;
	public static String ETSQLLogView_Export_Title;
	public static String ETSQLLogView_Open_Title;
	public static String ETSQLLogView_Import_Title;
	public static String ETSQLLogView_Export_Tooltip;
	public static String ETSQLLogView_Open_Tooltip;
	public static String ETSQLLogView_Read_Title;
	public static String ETSQLLogView_Read_Workspace_Title;
	public static String ETSQLLogView_Import_Tooltip;
	public static String ETSQLLogView_Export_Filter_Extension;
	public static String ETSQLLogView_Export_Filter_Name;
	public static String ETSQLLogView_Confirm_Overwrite;
	public static String ETSQLLogView_Confirm_Overwrite_Dialog_Text;
	public static String ETSQLLogView_Inform_Title;
	public static String ETSQLLogView_Inform_Text;
	public static String ETSQLLogView_Error_Close_Log_File;
	public static String ETSQLLogView_Update_View;

	/**
	 * Runs when the class is first initialized, so the first access to any field already sees
	 * loaded text.
	 */
	static
	{
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ETMessages.class);
	}

	/**
	 * Instantiates a new ET messages.
	 */
	private ETMessages()
	{
	}

}
