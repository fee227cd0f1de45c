package com.lanronia.talon.sqllog.ui;

import com.lanronia.talon.sqllog.ETSQLLogEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * This class represents a sorter.
 *
 */
public class ETSQLLogViewSorter extends ViewerSorter {

    // The id of sorting by MESSAGE column 
    public static final int SORT_BY_MESSAGE 			= 0;
    // The id of sorting by DATE column
    public static final int SORT_BY_DATE 				= 1;
    // The id of sorting by HOST NAME column
    public static final int SORT_BY_HOST 				= 2;
    // The id of sorting by SERVICE NAME column
    public static final int SORT_BY_SERVICE 			= 3;
    // The id of sorting by USER NAME column
    public static final int SORT_BY_USER 				= 4;
    // The id of sorting by EXECUTION TIME column
    public static final int SORT_BY_TIME 				= 5;
    // The id of sorting by TRANSACTION ID column
    public static final int SORT_BY_TRANSACTION_ID		= 6;
    // The id of sorting by SOURCE column
    public static final int SORT_BY_SOURCE				= 7;
    // The id of sorting by DATASOURCE_TYPE column
    public static final int SORT_BY_DATASOURCE_TYPE 	= 8;

    // Sorting type
    private int sortType;
    // Sort order
    private boolean ascendingOrder;

    /**
     * Create a new sorter of given sorting type and order.
     * @param sortType sorting type
     * @param ascending boolean that is true if sorting order is ascending and false otherwise
     */
    public ETSQLLogViewSorter(int sortType, boolean ascending)
    {
        // The sort type must be one of the SORT_BY_ constants; any other value makes compare
        // return 0 for every pair.
        this.sortType = sortType; 
        this.ascendingOrder = ascending;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        ETSQLLogEntry entry1 = (ETSQLLogEntry)e1;
        ETSQLLogEntry entry2 = (ETSQLLogEntry)e2;

        // Column ids here differ from the label provider's column indexes; the caller must map
        // table columns to these constants.
        switch (sortType) {
        case SORT_BY_MESSAGE:
            return compareString(viewer, entry1.getMessage(), entry2.getMessage());
        case SORT_BY_DATE:
            return compareDate(entry1, entry2);
        case SORT_BY_HOST:
            return compareString(viewer, entry1.getHostName(), entry2.getHostName());
        case SORT_BY_SERVICE:
            return compareString(viewer, entry1.getServiceName(), entry2.getServiceName());
        case SORT_BY_USER:
            return compareString(viewer, entry1.getUserName(), entry2.getUserName());
        case SORT_BY_TIME:
            return compareTime(entry1, entry2);
        case SORT_BY_TRANSACTION_ID:
            return compareTransactionId(viewer, entry1, entry2);
        case SORT_BY_SOURCE:
            return compareString(viewer, entry1.getSource(), entry2.getSource());
        case SORT_BY_DATASOURCE_TYPE:
            return compareString(viewer, entry1.getDatasourceType(), entry2.getDatasourceType());
        }
        return 0;
    }

    /**
     * Compares two dates in SQL.LOG messages, taking the sorting order into account.
     * @param entry1 the first message
     * @param entry2 the second message
     * @return -1 if message1 has date before message2, 1 if after, and 0 if the dates are equal.
     *         A date that is missing or cannot be parsed comes before any parsed date.
     */
    private int compareDate(ETSQLLogEntry entry1, ETSQLLogEntry entry2) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe and
        // holds parse state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Date date1;
        try {
            date1 = formatter.parse(entry1.getDate());
        } catch(ParseException | NullPointerException ex) {
            date1 = new Date(Long.MIN_VALUE);
        }
        Date date2;
        try {
            date2 = formatter.parse(entry2.getDate());
        } catch(ParseException | NullPointerException ex) {
            date2 = new Date(Long.MIN_VALUE);
        }
        int result = date1.compareTo(date2);
        return ascendingOrder? result: -result;
    }

    /**
     * Compares two execution time values in SQL.LOG messages, taking the sorting order into account.
     * Values that cannot be parsed are treated as -1.
     * @param entry1 the first message
     * @param entry2 the second message
     * @return -1 if execution time of message1 is less than message2, 1 if greater, 0 if equal.
     */
    private int compareTime(ETSQLLogEntry entry1, ETSQLLogEntry entry2) {
        double time1;
        try {
            time1 = Double.parseDouble(entry1.getExecutionTime());
        } catch (NumberFormatException | NullPointerException ex) {
            // A missing or non-numeric time sorts as -1, below any non-negative parsed time.
            time1 = -1;
        }
        double time2;
        try {
            time2 = Double.parseDouble(entry2.getExecutionTime());
        } catch (NumberFormatException | NullPointerException ex) {
            time2 = -1;
        }
        int result = Double.compare(time1, time2);
        return ascendingOrder? result: -result;
    }

    /**
     * Compares two transaction ids in SQL.LOG messages. Messages with equal transaction ids
     * are compared by their dates.
     * @param viewer the viewer
     * @param entry1 the first message
     * @param entry2 the second message
     * @return the result of the transaction id comparison, or of the date comparison
     *         if the transaction ids are equal.
     */    
    private int compareTransactionId(Viewer viewer, ETSQLLogEntry entry1, ETSQLLogEntry entry2) {
        String id1 = entry1.getTransactionId();
        String id2 = entry2.getTransactionId();

        // compareString already applies the sort order, so the date tie-break below applies it
        // once more through compareDate.
        int result = compareString(viewer, id1, id2);
        if (result == 0) {
            // sortType is switched only for the length of this call and restored right after,
            // leaving compareDate's result unchanged by it.
            sortType = SORT_BY_DATE;
            result = compareDate(entry1, entry2);
            sortType = SORT_BY_TRANSACTION_ID;
        }
        return result;

    }

    /**
     * Compares two strings and takes in account sorting order setting
     * @param viewer the viewer
     * @param entry1 the first string
     * @param entry2 the second string
     * @return integer that is negative if message1 is less than message2 according to sorting order,
     *         positive if message1 is more than message2 and 0 if two strings are equal.
     */    
    private int compareString(Viewer viewer, String entry1, String entry2) {
        // Uses the viewer sorter's collator order on the raw strings, before inverting for
        // descending order.
        int result = super.compare(viewer, entry1, entry2);
        return ascendingOrder? result: -result;
    }
}
