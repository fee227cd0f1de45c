package com.lanronia.talon.sqllog.ui;

import com.lanronia.talon.sqllog.ETSQLLogPlugin;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.preferences.ViewSettingsDialog;

/**
 * This class represents a dialog which allows user to specify a location of SQL.LOG file.
 *
 */
public class ETSetLogFileDialog  extends ViewSettingsDialog {
    // An editor to change if a custom SQL.LOG file should be used instead of current.
    private BooleanFieldEditor useLocationEditor;
    // An editor that prompts user for the SQL.LOG file location.
    private FileFieldEditor locationEditor;

    // The widget that contains the field to edit
    private Composite editArea;

    public ETSetLogFileDialog(Shell parentShell) {
        super(parentShell);
        int shellStyle = getShellStyle();
        // Adds resize and maximize to the default dialog style while keeping its existing flags.
        setShellStyle(shellStyle | SWT.RESIZE | SWT.MAX);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(ETMessages.ETSetLogFileDialog_0);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite top= (Composite)super.createDialogArea(parent);
        Composite topComp = new Composite(top, SWT.NONE);
        topComp.setLayout(new GridLayout());
        topComp.setLayoutData(new GridData(GridData.FILL_BOTH));

        // create checkbox to switch a feature
        useLocationEditor = new BooleanFieldEditor(
                "USE_SQL_LOG_LOCATION",
                ETMessages.ETSetLogFileDialog_1, topComp)
        {
            // Slightly modify the editor events to enable or disable the editor whenever 
            // user changes a checkbox.
            @Override
            protected void valueChanged(boolean oldValue, boolean newValue) {
                super.valueChanged(oldValue, newValue);
                // valueChanged can fire during load(), before locationEditor exists, so the null
                // check is needed.
                if (locationEditor != null)
                    locationEditor.setEnabled(newValue, editArea);
            }
        };
        // The preference name must match the key read in createDialogArea and stored on OK.
        useLocationEditor.setPreferenceName("USE_SQL_LOG_LOCATION");
        useLocationEditor.setPreferenceStore(ETSQLLogPlugin.getDefault().getPreferenceStore());
        // Loading before editArea and locationEditor exist means the enable state is applied
        // separately below.
        useLocationEditor.load();

        editArea = new Composite(topComp, SWT.NONE);
        editArea.setLayout(new GridLayout());
        GridData editData = new GridData(GridData.FILL_BOTH);
        // Indents the path field under the checkbox so it reads as dependent on it.
        editData.horizontalIndent = 15;
        editData.heightHint = 50;
        editData.widthHint = 420;
        editArea.setLayoutData(editData);

        // create file field editor and set extensions and validate strategy 
        locationEditor = new SQLLogFileFieldEditor("SQL_LOG_LOCATION",
                ETMessages.ETSetLogFileDialog_2,
                true, editArea);
        // Validation runs on every key stroke, so the OK button tracks the path as it is typed.
        locationEditor.setValidateStrategy(FileFieldEditor.VALIDATE_ON_KEY_STROKE);
        locationEditor.setPreferenceName("SQL_LOG_LOCATION");
        locationEditor.setPreferenceStore(ETSQLLogPlugin.getDefault().getPreferenceStore());
        // The initial enable state comes from the stored preference, since the checkbox listener
        // has not yet seen a change.
        locationEditor.setEnabled(ETSQLLogPlugin.getDefault().getPreferenceStore().
                getBoolean("USE_SQL_LOG_LOCATION"), editArea);
        // The first filter is the default in the file chooser; "*.*" lets any file be picked.
        locationEditor.setFileExtensions(new String[] {"*.log", "*.*"});
        locationEditor.load();

        Dialog.applyDialogFont(top);
        return top;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    @Override
    protected void okPressed() {
        // Values are written to the preference store only on OK; Cancel leaves the store
        // unchanged.
        useLocationEditor.store();
        locationEditor.store();
        super.okPressed();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.preferences.ViewSettingsDialog#performDefaults()
     */
    protected void performDefaults() {
        useLocationEditor.loadDefault();
        locationEditor.loadDefault();
        // The path field's enable state follows the stored default of the empty key, not the
        // checkbox value just reloaded.
        boolean checked = ETSQLLogPlugin.getDefault().getPreferenceStore().
        getDefaultBoolean("");
        locationEditor.setEnabled(checked, editArea);
    }

    /**
     * This class is used to validate parameters and to set correct state to the OK button.
     *
     */
    protected class SQLLogFileFieldEditor extends FileFieldEditor {

        public SQLLogFileFieldEditor(String name, String labelText, boolean enforceAbsolute,
                Composite parent) {
            super(name, labelText, enforceAbsolute, VALIDATE_ON_KEY_STROKE, parent);
        }

        /**
         * Checks that the entered path is not empty and that its parent directory exists,
         * provided the text control is enabled and a custom location is in use.
         * If the path is not valid this method disables the OK button. Otherwise it enables the button.
         * @return true is everything is fine and false otherwise
         * @see org.eclipse.jface.preference.StringFieldEditor#checkState()
         */
        protected boolean checkState() {
            // The OK button is null until the button bar has been created, so every use is
            // guarded.
            Button okButton = getButton(IDialogConstants.OK_ID);

            // enable button in default
            if (okButton != null)
                okButton.setEnabled(true);

            // A disabled field is never invalid, so OK stays enabled.
            if (getTextControl().isEnabled()) {
                // With the custom location turned off, any path text is accepted.
                if (!useLocationEditor.getBooleanValue())
                    return true;

                boolean notValid = false;
                String path = getStringValue();
                if (path != null)
                    path = path.trim();
                else
                    path = "";

                // A blank or whitespace-only path is rejected.
                if (path.length() == 0)
                    notValid = true;
                else {
                    File file = new File(path);
                    // A bare file name has no parent and is rejected; the file itself need not
                    // exist, only its parent directory.
                    if (file.getParentFile() == null || !file.getParentFile().isDirectory())
                        notValid = true;
                }
                if (notValid) {
                    if (okButton != null)
                        okButton.setEnabled(false);
                    return false;
                }
            }

            return true;
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.jface.preference.StringFieldEditor#isValid()
         */
        @Override
        public boolean isValid() {
            // Super-class errors block OK only while a custom location is in use.
            if (!super.isValid() && useLocationEditor.getBooleanValue())
                return false;
            return true;
        }

        /* 
         * (non-Javadoc)
         * @see org.eclipse.jface.preference.FieldEditor#setEnabled(boolean, org.eclipse.swt.widgets.Composite)
         */
        @Override
        public void setEnabled(boolean enabled, Composite parent) {
            super.setEnabled(enabled, parent);
            // Rechecks validity whenever the enable state changes so the OK button reflects the
            // new state.
            refreshValidState();
        }
    }
}
