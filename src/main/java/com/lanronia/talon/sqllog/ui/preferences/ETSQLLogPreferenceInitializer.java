/*
 * Registers default values for the three SQL log preference keys in the plugin's preference store,
 * taking both the keys and their defaults from IETSQLLogPreferences.
 */
package com.lanronia.talon.sqllog.ui.preferences;

import com.lanronia.talon.sqllog.ETSQLLogPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Class ETSQLLogPreferenceInitializer is used by the Eclipse preferences to initialize
 * the values for the SQL log preferences.  
 * 
 *
 */
public class ETSQLLogPreferenceInitializer extends AbstractPreferenceInitializer {

	/**
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// setDefault only changes the default, so a value already stored in this preference store
		// still takes precedence.
		IPreferenceStore store = ETSQLLogPlugin.getDefault().getPreferenceStore();
		
		store.setDefault(
			IETSQLLogPreferences.LOG_SQL_STATEMENTS,
			IETSQLLogPreferences.LOG_SQL_STATEMENTS_DEFAULT);
        store.setDefault(
			IETSQLLogPreferences.USE_SQL_LOG_LOCATION,
			IETSQLLogPreferences.USE_SQL_LOG_LOCATION_DEFAULT);
        // The location defaults to an empty string, paired with USE_SQL_LOG_LOCATION defaulting to
        // false.
        store.setDefault(
			IETSQLLogPreferences.SQL_LOG_LOCATION,
			IETSQLLogPreferences.SQL_LOG_LOCATION_DEFAULT);
	}
}
