/*
 * Feeds a JFace tree viewer with SQL log entries, taking the top-level rows from the ETSQLLogView
 * set as input and reading each entry's children, parent and child flag from the entry itself.
 */
package com.lanronia.talon.sqllog.ui;

import com.lanronia.talon.sqllog.ETSQLLogEntry;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class ETSQLLogViewContentProvider implements  ITreeContentProvider
	{
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement)
		{
		// Every element the viewer passes in must be an ETSQLLogEntry, or this cast throws
		// ClassCastException.
		List<ETSQLLogEntry> children = ((ETSQLLogEntry) parentElement).getChildren();
		// An entry with no child list yields null rather than an empty array.
		return children != null ? children.toArray() : null;
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element)
		{
		return ((ETSQLLogEntry) element).getParent();
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element)
		{
		return ((ETSQLLogEntry) element).hasChildren();
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement)
		{
		// The viewer input must be an ETSQLLogView; each call copies its current entry list into a
		// new array.
		return ((ETSQLLogView) inputElement).getLogEntries().toArray();
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose()
		{
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}
