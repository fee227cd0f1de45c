package com.lanronia.talon.sqllog.ui;

import com.lanronia.talon.sqllog.ETSQLLogEntry;
import com.lanronia.talon.sqllog.ui.icons.ETIconManager;
import com.lanronia.talon.sqllog.ui.icons.ETSharedImageEnum;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * This class is a label provider for SQLLog viewer.
 *
 */
public class ETSQLLogViewLabelProvider extends LabelProvider implements ITableLabelProvider {
    // The cached icons
    private Image errorImage;
    private Image successImage;
    private Image errorStackImage;

    // The name of substitution for sql query 
    private static final String REPLACEMENT = " ";

    /**
     * Create a new provider.
     */
    public ETSQLLogViewLabelProvider()
    {
        // Each shared image taken here registers one consumer, which dispose() releases with one
        // unregisterImage call per image.
        successImage = ETIconManager.getSharedCachedImage(ETSharedImageEnum.CHECKMARK);
        errorImage = ETIconManager.getSharedCachedImage(ETSharedImageEnum.ERROR);
        errorStackImage = ETIconManager.getSharedCachedImage(ETSharedImageEnum.ERROR_STACK);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) {
        // Only the message column shows an icon; every other column returns null and shows no
        // image.
        if (columnIndex == 0) {
            ETSQLLogEntry entry = (ETSQLLogEntry)element;
            // check if SQLLog entry has error
            switch (entry.getSeverity()) {
                // Severities other than INFO and ERROR fall through the switch and get no icon.
                case IStatus.INFO: // success
                    return successImage;	
                case IStatus.ERROR: // error
                    // An error carrying a stack trace gets its own icon so it can be told apart
                    // from a plain error.
                    if (entry.hasStackTrace())
                        return errorStackImage;
                    return errorImage;	
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex) {
        ETSQLLogEntry entry = (ETSQLLogEntry)element;
        String message;
        switch(columnIndex) {
            case 0: // message
                message = entry.getMessage();
                if (message != null) {
                    // Every whitespace character, including line breaks and tabs in multi-line
                    // SQL, becomes a single space so the row stays on one line.
                    message = message.replaceAll("\\s", REPLACEMENT);
                    // Runs of two or more spaces left by the previous step collapse to one, e.g.
                    // "a\n\n  b" becomes "a b".
                    message = message.replaceAll(" {2,}", REPLACEMENT);
                } else
                    message = "";
                return message;
            case 1: // date
                // Null fields show as an empty cell rather than the text "null".
                return entry.getDate() == null? "": entry.getDate();
            case 2: // host name
                return entry.getHostName() == null? "": entry.getHostName();
            case 3: // datasource type
                return entry.getDatasourceType() == null? "": entry.getDatasourceType();
            case 4: // service name
                return entry.getServiceName() == null? "": entry.getServiceName();
            case 5: // user name
                return entry.getUserName() == null? "": entry.getUserName();
            case 6: // execution time
                return entry.getExecutionTime() == null? "": entry.getExecutionTime();
            case 7: // source
                return entry.getSource() == null? "": entry.getSource();
        }
        // Column indexes outside 0..7 render empty.
        return "";
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#dispose()
     */
    @Override
    public void dispose() {
        super.dispose();
        // Releases the consumer counts taken in the constructor; the image is disposed only when
        // its last consumer unregisters.
        ETIconManager.unregisterImage(successImage);
        ETIconManager.unregisterImage(errorImage);
        ETIconManager.unregisterImage(errorStackImage);
    }

}
