package com.lanronia.talon.sqllog.ui.preferences;

/**
 * Interface IETSQLLogPreferences is a read-only interface that holds the constants for the 
 * SQL log preferences. 
 * 
 *
 */
public interface IETSQLLogPreferences {

	/**
	 * log the SQL statements through this plugin
	 */
	public static final String LOG_SQL_STATEMENTS =	"LOG_SQL_STATEMENTS";
    /**
     * Statements are logged unless the user turns this off.
     */
    public static final boolean LOG_SQL_STATEMENTS_DEFAULT = true;
    /**
	 * use specific location where the log file will be saved.  
	 */
    public static final String USE_SQL_LOG_LOCATION = "USE_SQL_LOG_LOCATION";
    /**
     * While this stays false, SQL_LOG_LOCATION is not meant to pick the log folder.
     */
    public static final boolean USE_SQL_LOG_LOCATION_DEFAULT = false;
    
    /**
     * This setting is meant to be read only when USE_SQL_LOG_LOCATION is true.
     */
    public static final String SQL_LOG_LOCATION = "SQL_LOG_LOCATION";
    public static final String SQL_LOG_LOCATION_DEFAULT = "";
}
