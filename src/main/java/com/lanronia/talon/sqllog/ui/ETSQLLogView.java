/*
 * Eclipse workbench view that lists SQL log entries in a sortable, multi-column tree and offers
 * toolbar and context-menu actions to clear, reload, delete, open, import and export the log. The
 * constructor registers the view with the plugin's SQL log and preference store, init fills the
 * filter memento from dialog settings, and createPartControl builds the viewer, actions, context
 * menu and a UI refresh job. fLogEntries is the shared model: a background read job replaces it,
 * while clear, delete and logging callbacks change it in place. Every change ends in refresh,
 * which schedules the UI job only while the part listener reports the view as visible. Filter
 * choices live as strings in fMemento and are mirrored to and from fSettings by writeSettings and
 * readSettings.
 */
package com.lanronia.talon.sqllog.ui;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.talon.sqllog.ETSQLLogEntry;
import com.lanronia.talon.sqllog.ETSQLLogPlugin;
import com.lanronia.talon.sqllog.ETSQLStatus;
import com.lanronia.talon.sqllog.IETLogListener;
import com.lanronia.talon.sqllog.ui.icons.ETIconManager;
import com.lanronia.talon.sqllog.ui.icons.ETSharedImageEnum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;

/**
 * Listens to the plugin's SQL log through IETLogListener (logging, refreshView, onEditorChange)
 * and to the plugin preference store, so that a change of log location re-reads the log.
 */
public class ETSQLLogView extends ViewPart implements IETLogListener, IPropertyChangeListener {

	/**
	 * Matched against part references in the part listener to track this view's visibility, and
	 * used as the root type of a memento created from scratch.
	 */
	public static final String VIEW_ID = "com.lanronia.talon.sqllog.ui.ETSQLLogView"; //$NON-NLS-1$

	private static Log log = ETLogFactory.getLog(ETSQLLogPlugin.getDefault(), ETSQLLogView.class);

	private TreeViewer fTreeViewer;
	/**
	 * Model shown by the tree. readLogFile's background job assigns a new list, while clear,
	 * delete, preferences and logging change the current list in place.
	 */
	private List <ETSQLLogEntry> fLogEntries;
	private Clipboard fClipBoard;
	/**
	 * One direction flag per column, all false at start, so each column keeps its own direction
	 * when the user switches between columns.
	 */
	private boolean[] columnSortOrder;

	/**
	 * Static, so it is shared by every instance of the view; holds "--" until onEditorChange first
	 * records an editor id.
	 */
	private static String currentEditorId = "--"; //$NON-NLS-1$
	private Action fDeleteLogAction;
	private Action fClearAction;
	private Action fReadLogAction;
	private Action fCopyAction;
	private Action fDetailsAction;
	private Action fLogAction;
	/**
	 * Holds the filter and limit choices as strings under the key constants below; it is handed to
	 * the log reader, the filter dialog and saveState.
	 */
	private IMemento fMemento;
	/**
	 * Section of the plugin's dialog settings that mirrors fMemento between sessions; may still be
	 * null after the constructor and is created by readSettings when missing.
	 */
	private IDialogSettings fSettings;
	private Action fExportLogAction;
	private Action fOpenLogAction;
	private Action fImportLogAction;
	/**
	 * Request flag for readLogFile: set it to true to ask for a new read; readLogFile clears it
	 * whether or not a read was started.
	 */
	private boolean readLogFile;
	/**
	 * File currently shown, either the plugin's own log or a file picked through Import. Comparing
	 * it to the plugin's log file decides whether delete is enabled and whether logging callbacks
	 * are applied.
	 */
	private File logFile = ETSQLLogPlugin.getDefault().getSQLLog().getLogFile();
	private UIJob refreshJob;
	private IPartListener2 fPartListener;
	/**
	 * Gates refresh; only the part listener changes it, so updates made while the view is hidden
	 * wait until partVisible calls refresh.
	 */
	private boolean isVisible = false;

	/**
	 * Keys shared by fMemento and fSettings. Values are "true"/"false" strings, except
	 * LIMIT_NUMBER, which is an integer, and FILTER_HOST_NAME, which is free text.
	 */
	public static final String LOG_SUCCESSFUL = "successful"; //$NON-NLS-1$
	public static final String LOG_FAILED = "failed"; //$NON-NLS-1$
	public static final String LIMIT_LOG = "limit"; //$NON-NLS-1$
	public static final String LIMIT_NUMBER = "numEntries"; //$NON-NLS-1$

	public static final String FILTER_HOST = "host"; //$NON-NLS-1$
	public static final String FILTER_HOST_NAME = "hostName"; //$NON-NLS-1$
	public static final String FILTER_BY_USER = "user"; //$NON-NLS-1$
	public static final String FILTER_BY_SYSTEM = "system"; //$NON-NLS-1$
	public static final String FILTER_BY_CURRENT_EDITOR = "editorId"; //$NON-NLS-1$
	public static final String FILTER_BY_ORPHAN = "orphan"; //$NON-NLS-1$

	public static final int DEFAULT_NUM_STATEMENTS = 100;

	/**
	 * Key used both in the view's dialog settings and in the plugin preference store;
	 * createLogAction keeps the two values in step.
	 */
	public static final String LOG_SQL_STATEMENTS = "LOG_SQL_STATEMENTS"; //$NON-NLS-1$

	/**
	 * Registers as a listener before any widgets exist, so callbacks can arrive before
	 * createPartControl; dispose removes both registrations.
	 */
	public ETSQLLogView() {
		super();
		readLogFile = true;
		fLogEntries = new LinkedList<ETSQLLogEntry> ();
		ETSQLLogPlugin.getDefault().getSQLLog().addLogListener(this);
		ETSQLLogPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		IDialogSettings viewSettings = ETSQLLogPlugin.getDefault().getDialogSettings();
		fSettings = viewSettings.getSection(ETSQLLogView.class.getName());
	}

	/**
	 * Resets every filter key to its default, for example a limit of 100 entries and user
	 * statements only, and then persists the result. It needs both fMemento and fSettings to be
	 * non-null.
	 */
	private void initializeMemento() {
		fMemento.putString(LIMIT_LOG, Boolean.TRUE.toString());
		fMemento.putInteger(LIMIT_NUMBER, DEFAULT_NUM_STATEMENTS);
		fMemento.putString(LOG_FAILED, Boolean.TRUE.toString());
		fMemento.putString(LOG_SUCCESSFUL, Boolean.TRUE.toString());

		fMemento.putString(FILTER_HOST, Boolean.FALSE.toString());
		fMemento.putString(FILTER_HOST_NAME, ""); //$NON-NLS-1$
		fMemento.putString(FILTER_BY_SYSTEM, Boolean.FALSE.toString());
		fMemento.putString(FILTER_BY_USER, Boolean.TRUE.toString());
		fMemento.putString(FILTER_BY_CURRENT_EDITOR, Boolean.FALSE.toString());
		fMemento.putString(FILTER_BY_ORPHAN, Boolean.TRUE.toString());

		// Copies the defaults into fSettings at once, so that readSettings treats the section as
		// initialized next time.
		writeSettings();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.ViewPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		// Order matters: the actions must exist before the context menu and refresh job use them,
		// and the refresh job must exist before the first refresh call. The log read runs as a
		// background job and reaches the tree only through refresh.
		registerPartListener();
		readLogFile();
		createViewer(parent);
		createButtons();
		createContextMenu();
		// Publishes the tree selection to the workbench; the same viewer is passed when the
		// context menu is registered.
		getSite().setSelectionProvider(fTreeViewer);
		// The clipboard is tied to the tree's display and is released in dispose.
		fClipBoard = new Clipboard(fTreeViewer.getTree().getDisplay());

		createRefreshJob();

		// This has no effect unless the part listener has already marked the view visible;
		// otherwise partVisible triggers the first redraw.
		refresh();

		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.lanronia.talon.help.sql_log_view"); //$NON-NLS-1$
	}

	private void createRefreshJob() {
		// The UI job redraws the tree and recomputes which actions are enabled. For example, after
		// importing an existing file other than the plugin log, fileActions is true and
		// defaultLogFile is false, so Delete is disabled and Read shows the workspace tooltip.
		refreshJob = new UIJob(ETMessages.ETSQLLogView_Update_View)  {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The job may run after the view is disposed, so it touches nothing when the tree
				// is gone.
				if (!fTreeViewer.getTree().isDisposed()) {

					boolean fileActions = ((logFile != null) && logFile.exists());
					boolean defaultLogFile = logFile.equals(
					            ETSQLLogPlugin.getDefault().getSQLLog().getLogFile());

					// A failing viewer refresh is only logged, so the action states below are
					// still updated.
					try {
						fTreeViewer.refresh();
					} catch (Exception e) {
						log.error(e);
					}
					fClearAction.setEnabled(!fLogEntries.isEmpty());
					fCopyAction.setEnabled(!fLogEntries.isEmpty());
					// Deleting is offered only for the plugin's own log file and only while it
					// exists; an imported file can be read or opened but not deleted.
					fDeleteLogAction.setEnabled(fileActions && defaultLogFile);
					fReadLogAction.setEnabled(fileActions);
					fOpenLogAction.setEnabled(fileActions);
					fExportLogAction.setEnabled(!fLogEntries.isEmpty());
					fReadLogAction.setToolTipText(defaultLogFile ? ETMessages.ETSQLLogView_Read_Title : ETMessages.ETSQLLogView_Read_Workspace_Title);
				}

				return Status.OK_STATUS;
			}
		};
		// Marks the job as a system job, so these frequent redraws stay out of the progress UI.
		refreshJob.setSystem(true);
	}

	private void createContextMenu() {
		MenuManager menuManager = new MenuManager();
		// Because setRemoveAllWhenShown is true, the menu is emptied before each display and this
		// listener rebuilds it in full every time.
		IMenuListener menuListener = new IMenuListener() {

			public void menuAboutToShow(IMenuManager manager) {
				manager.add(fCopyAction);
				manager.add(new Separator());
				manager.add(fClearAction);
				manager.add(fDeleteLogAction);
				manager.add(fOpenLogAction);
				manager.add(fReadLogAction);
				manager.add(new Separator());
				manager.add(fExportLogAction);
				manager.add(fImportLogAction);
				// The MB_ADDITIONS group gives other contributions a place to attach, since the
				// menu is registered with the site.
				manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
			}
		};
		menuManager.addMenuListener(menuListener);
		menuManager.setRemoveAllWhenShown(true);
		getSite().registerContextMenu(menuManager, fTreeViewer);
		Menu menu = menuManager.createContextMenu(fTreeViewer.getControl());
		fTreeViewer.getControl().setMenu(menu);
	}

	/**
	 * Creates each action once and places it on the view toolbar or pull-down menu. The details
	 * action is not added to either bar; only the viewer's double-click listener runs it.
	 */
	private void createButtons() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarManager = bars.getToolBarManager();

		fExportLogAction = createExportButton();
		toolBarManager.add(fExportLogAction);
		fImportLogAction = createImportSQLLogButton();
		toolBarManager.add(fImportLogAction);
		toolBarManager.add(new Separator());
		fCopyAction = createCopyButton();
		toolBarManager.add(fCopyAction);
		fClearAction = createClearButton();
		toolBarManager.add(fClearAction);
		fReadLogAction = createReadLogButton();
		toolBarManager.add(fReadLogAction);
		fDeleteLogAction = createDeleteLogButton();
		toolBarManager.add(fDeleteLogAction);
		fOpenLogAction = createOpenLogButton();
		toolBarManager.add(fOpenLogAction);
		toolBarManager.add(new Separator());

		IMenuManager manager = bars.getMenuManager();

		manager.add(createFilterButton());
		manager.add(createPreferencesButton());
		manager.add(new Separator());
		fLogAction = createLogAction();
		manager.add(fLogAction);
		fDetailsAction = createDetailsAction();
	}

	private void createViewer(Composite parent) {
		// MULTI lets Copy take several rows; FULL_SELECTION highlights whole rows across all
		// columns.
		fTreeViewer = new TreeViewer(parent, SWT.MULTI | SWT.FULL_SELECTION);
		fTreeViewer.getTree().setLinesVisible(true);
		createColumns(fTreeViewer.getTree());

		fTreeViewer.setContentProvider(new ETSQLLogViewContentProvider());
		fTreeViewer.setLabelProvider(new ETSQLLogViewLabelProvider());
		// The view itself is the viewer input, so the content provider receives this object rather
		// than a list.
		fTreeViewer.setInput(this);
		fTreeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				// A double-click opens the details dialog for the first selected row.
				fDetailsAction.run();
			}
		});
	}

	/**
	 * Builds eight columns from three parallel arrays indexed together: label, sorter type and
	 * pixel width. All three must keep the same length and order.
	 */
	private void createColumns(Tree tree) {

		String[] colNames = {
		                        ETMessages.ETSQLLogView_0,
		                        ETMessages.ETSQLLogView_1,
		                        ETMessages.ETSQLLogView_2,
		                        ETMessages.ETSQLLogView_3,
		                        ETMessages.ETSQLLogView_4,
		                        ETMessages.ETSQLLogView_5,
		                        ETMessages.ETSQLLogView_6,
		                        ETMessages.ETSQLLogView_8};

		// Sort type of each column, as passed to ETSQLLogViewSorter
		int[] sortType = new int[]{ETSQLLogViewSorter.SORT_BY_MESSAGE, ETSQLLogViewSorter.SORT_BY_DATE,
		                           ETSQLLogViewSorter.SORT_BY_HOST, ETSQLLogViewSorter.SORT_BY_DATASOURCE_TYPE,
		                           ETSQLLogViewSorter.SORT_BY_SERVICE, ETSQLLogViewSorter.SORT_BY_USER,
		                           ETSQLLogViewSorter.SORT_BY_TIME, ETSQLLogViewSorter.SORT_BY_SOURCE};

		// Initial widths in pixels, matched by index to colNames, so the message column at index 0
		// is the widest at 475.
		int[] colWidth = { 475, 150, 100, 100, 80, 70, 80, 100 };
		columnSortOrder = new boolean[colNames.length];

		for (int i = 0; i < colNames.length; i++) {
			// Copy of the loop index that each header listener captures, so every listener toggles
			// and sorts its own column.
			final int sort = i;
			columnSortOrder[sort] = false;
			final TreeColumn treeColumn = new TreeColumn(tree, SWT.LEFT);
			treeColumn.setText(colNames[i]);
			treeColumn.setWidth(colWidth[i]);

			treeColumn.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					// The first click on a column flips its flag from false to true, which sorts
					// it with direction SWT.UP; a second click goes back to SWT.DOWN.
					columnSortOrder[sort] = !columnSortOrder[sort];
					fTreeViewer.setSorter(new ETSQLLogViewSorter(sortType[sort], columnSortOrder[sort]));
					setSortedColumn(treeColumn, columnSortOrder[sort]);
				}
			});

			// preset the initially sorted column
			if (treeColumn.getText().equals(ETMessages.ETSQLLogView_1)) {
				fTreeViewer.setSorter(new ETSQLLogViewSorter(sortType[sort], columnSortOrder[sort]));
				setSortedColumn(treeColumn, columnSortOrder[sort]);
			}
		}

		tree.setHeaderVisible(true);
	}


	/**
	 * Method to indicate what column is currently being sorted.
	 */
	private void setSortedColumn(final TreeColumn treeColumn, final boolean sortOrder) {
		// Only draws the sort indicator in the header; the row order itself comes from the sorter
		// set on the viewer.
		fTreeViewer.getTree().setSortColumn(treeColumn);
		fTreeViewer.getTree().setSortDirection(sortOrder ? SWT.UP : SWT.DOWN);
	}

	/**
	 * If a read was requested and the shown file exists, a short-priority background job replaces
	 * fLogEntries with the reader's result and then calls refresh. The flag is cleared even when
	 * no job starts, so later calls do nothing until a caller sets it again.
	 */
	private void readLogFile() {
		// read in the log file if the logFile has been set and
		// we have not already read it
		if (readLogFile) {
			if ((logFile != null) && logFile.exists()) {
				Job logReadJob = new Job(ETMessages.ETSQLLogView_9) {
					protected IStatus run(IProgressMonitor monitor) {
						// The reader receives fMemento, so the list it returns reflects the
						// current filter and limit settings.
						fLogEntries = ETSQLLogReader.getInstance().readLog(logFile, fMemento);
						refresh();
						return Status.OK_STATUS;
					}
				};
				logReadJob.setPriority(Job.SHORT);
				logReadJob.schedule();
			}
			readLogFile = false;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus() {
		// Moves focus to the tree only while it exists and is not disposed.
		Tree tree = fTreeViewer.getTree();
		if (tree != null) {
			if (!tree.isDisposed()) {
				tree.setFocus();
			}
		}
	}

	/**
	 * Refreshes the contents of the Log Viewer. May be called from any thread
	 */
	private void refresh() {
		// Only schedules the UI job, which is why it can be called from any thread. Hidden or
		// disposed views skip the update; partVisible calls refresh again when the view is shown.
		if ((!isVisible) || (fTreeViewer.getTree().isDisposed())) {
			return;
		}
		refreshJob.schedule();
	}

	/**
	 * Persists the memento to dialog settings and removes the part, log and preference listeners
	 * before releasing the label provider, tree and clipboard.
	 */
	public void dispose() {
		super.dispose();
		writeSettings();
		deregisterPartListener();
		fTreeViewer.getLabelProvider().dispose();
		fTreeViewer.getTree().dispose();
		ETSQLLogPlugin.getDefault().getSQLLog().removeLogListener(this);
		ETSQLLogPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		fClipBoard.dispose();
	}

	/**
	 * Returns the live list, not a copy, so callers see later in-place changes; a background read
	 * may replace it with a new list.
	 */
	public List <ETSQLLogEntry> getLogEntries() {
		return fLogEntries;
	}

	/**
	 * Action to import log
	 */
	private Action createImportSQLLogButton() {
		// After a *.log file is chosen, logFile points to it and handleRead reloads. From then on
		// logging ignores live events, because logFile no longer equals the plugin's log file.
		Action action = new Action(ETMessages.ETSQLLogView_Import_Title) {
			public void run() {
				FileDialog dialog = new FileDialog(getViewSite().getShell(), SWT.OPEN);
				String[] filters = {"*.log"}; //$NON-NLS-1$
				dialog.setFilterExtensions(filters);
				String fileName = dialog.open();
				if (fileName != null) {
					logFile = new File(fileName);
					handleRead();
				}
			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_Import_Tooltip);
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.IMPORT_SQL_LOG));
		return action;
	}

	/**
	 * Action to export log
	 */
	private Action createExportButton() {
		// Runs only when there are entries and the shown file exists. It copies the whole file
		// rather than the displayed rows, so entries hidden by filters are exported as well.
		Action action = new Action(ETMessages.ETSQLLogView_Export_Title) {
			public void run() {
				BusyIndicator.showWhile(fTreeViewer.getTree().getDisplay(), new Runnable() {

					public void run() {
						if (!fLogEntries.isEmpty()) {
							if (logFile.exists()) {
								saveLogToFile();
							}
						}
					}
				});

			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_Export_Tooltip);
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.EXPORT_SQL_LOG));
		action.setDisabledImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.EXPORT_SQL_LOG_DISABLED));
		return action;
	}

	/**
	 * Prompt for a filename and save the log to a file.
	 */
	private void saveLogToFile() {
		// Allow the user to pick an output file.
		FileDialog dialog = new FileDialog(fTreeViewer.getTree().getShell(), SWT.SAVE);
		// A cancelled dialog returns null, which the overload below treats as doing nothing.
		dialog.setFilterExtensions(new String[] {ETMessages.ETSQLLogView_Export_Filter_Extension});
		dialog.setFilterNames(new String[] {ETMessages.ETSQLLogView_Export_Filter_Name});
		saveLogToFile(dialog.open());
	}

	/**
	 * Copies the shown log file to the chosen file, asking before an existing file is overwritten.
	 */
	private void saveLogToFile(String file) {
		// A null name means the save dialog was cancelled.
		if (file != null) {
			File output = new File(file);
			if (output.exists()) {
				// Overwriting an existing file needs explicit confirmation; answering no ends the
				// export.
				boolean overwrite = MessageDialog.openQuestion(fTreeViewer.getTree().getShell(), ETMessages.ETSQLLogView_Confirm_Overwrite,
				                    NLS.bind(ETMessages.ETSQLLogView_Confirm_Overwrite_Dialog_Text, new Object[] {file}));
				if (!overwrite) {
					return;
				}
			}
			// Picking the source file itself as the target only shows a notice. Nothing is copied,
			// since opening the target for writing would empty the source.
			if (output.equals(logFile)) {
				MessageDialog.openInformation(fTreeViewer.getTree().getShell(), ETMessages.ETSQLLogView_Inform_Title,
				                              ETMessages.ETSQLLogView_Inform_Text);
				return;
			}
			FileChannel sourceChannel = null;
			FileChannel destinationChannel = null;

			try {
				// Copies the file's byte range from offset 0 to its current size in a single
				// channel transfer; an IOException is only logged.
				sourceChannel = new FileInputStream(logFile).getChannel();
				destinationChannel = new FileOutputStream(output).getChannel();
				sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
				sourceChannel.close();

				if (destinationChannel != null) {
					destinationChannel.close();
				}

			} catch (IOException e) {
				log.error(ETMessages.ETSQLLogView_Error_Close_Log_File, e);
			}
		}
	}


	/**
	 * Action to clear log.
	 */
	private Action createClearButton() {
		// Empties only the in-memory list; the log file stays as it is, so Read brings the entries
		// back.
		Action action = new Action(ETMessages.ETSQLLogView_10) {
			public void run() {
				BusyIndicator.showWhile(fTreeViewer.getTree().getDisplay(), new Runnable() {

					public void run() {
						fLogEntries.clear();
						refresh();
					}
				});

			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_10);
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.CLEAR));
		action.setDisabledImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.CLEAR_DISABLED));
		return action;
	}

	/**
	 * Action to delete log file.
	 */
	private Action createDeleteLogButton() {
		// Always works on the plugin's own log file; the local variable hides the field, so an
		// imported file is never deleted. The plugin log is closed before the deletion is
		// attempted.
		Action action = new Action(ETMessages.ETSQLLogView_11) {
			public void run() {
				File logFile = ETSQLLogPlugin.getDefault().getSQLLog().getLogFile();
				String title = ETMessages.ETSQLLogView_12;
				String msg = ETMessages.ETSQLLogView_13;
				if (MessageDialog.openConfirm(fTreeViewer.getTree().getShell(), title, msg)) {
					ETSQLLogPlugin.getDefault().getSQLLog().close();
					if (logFile != null) {
						// Whether or not the file is deleted, the list ends up empty: a successful
						// delete clears it, and a failed delete clears a non-empty list.
						if (logFile.delete()) {
							fLogEntries.clear();
						} else if (!fLogEntries.isEmpty()) {
							fLogEntries.clear();
						}
					}
					refresh();
				}
			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_14);
		action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
		                          .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		action.setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
		                                  .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		return action;
	}

	/**
	 * Action to open log file as an editor.
	 */
	private Action createOpenLogButton() {
		// Opens the shown file in an editor through the local file-system store, and only when
		// that store reports an existing entry that is not a directory; a PartInitException is
		// logged.
		Action action = new Action(ETMessages.ETSQLLogView_Open_Title) {
			public void run() {
				if (logFile.exists()) {
					Runnable runnable = new Runnable() {
						public void run() {
							IPath path = new Path(logFile.getAbsolutePath());
							IFileStore fileStore = EFS.getLocalFileSystem().getStore(path);
							if (!fileStore.fetchInfo().isDirectory() && fileStore.fetchInfo().exists()) {

								IWorkbenchWindow ww = ETSQLLogPlugin.getActiveWorkbenchWindow();
								IWorkbenchPage page = ww.getActivePage();
								try {
									IDE.openEditorOnFileStore(page, fileStore);
								} catch (PartInitException e) {
									log.error(e.getMessage(), e);
								}
							}
						}
					};
					BusyIndicator.showWhile(getViewSite().getShell().getDisplay(), runnable);
				}
			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_Open_Tooltip);
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.OPEN_LOG));
		action.setDisabledImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.OPEN_LOG_DISABLED));
		return action;
	}

	/**
	 * Action to read log from file.
	 */
	private Action createReadLogButton() {
		// Points logFile back at the plugin's own log, which undoes an earlier Import, and then
		// reloads.
		Action action = new Action(ETMessages.ETSQLLogView_15) {
			public void run() {
				logFile = ETSQLLogPlugin.getDefault().getSQLLog().getLogFile();
				handleRead();
			}
		};
		action.setToolTipText(ETMessages.ETSQLLogView_16);
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.RESTORE));
		action.setDisabledImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.RESTORE_DISABLED));
		return action;
	}

	/**
	 * Action to copy selected log to the clipboard.
	 */
	private Action createCopyButton() {
		// Builds text from the first-column label of each selected row whose entry has INFO or
		// ERROR severity; other severities are skipped. If nothing qualifies, the clipboard is
		// cleared instead of keeping old content.
		Action action = new Action(ETMessages.ETSQLLogView_17) {
			public void run() {
				TreeItem[] selectedItems = fTreeViewer.getTree().getSelection();
				if (selectedItems.length == 0) {
					return;
				}
				StringWriter writer = new StringWriter();
				PrintWriter printer = new PrintWriter(writer, true);
				for (int i = 0; i < selectedItems.length; i++) {
					ETSQLLogEntry entry = (ETSQLLogEntry) selectedItems[i].getData();

					if ((entry.getSeverity() == IStatus.INFO) || (entry.getSeverity() == IStatus.ERROR)) {
						TreeItem treeItem = selectedItems[i];
						printer.println(treeItem.getText());
					}
				}
				try {
					printer.close();
					writer.close();
				} catch (IOException e) {
					log.error("Exception occurred when closing the log writer", e); //$NON-NLS-1$
				}
				if (writer.toString().length() > 0) {
					fClipBoard.setContents(new Object[] {writer.toString()}, new Transfer[] {TextTransfer.getInstance()});
				} else {
					// If there is nothing to copy to the clip board then clear it out.
					fClipBoard.clearContents();
				}
			}
		};
		action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
		                          .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		action.setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
		                                  .getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
		action.setToolTipText(ETMessages.ETSQLLogView_19);
		return action;
	}


	/**
	 * Shows a modal details dialog for the first selected entry only; with no selection it does
	 * nothing.
	 */
	private Action createDetailsAction() {
		Action action = new Action(ETMessages.ETSQLLogView_20) {
			public void run() {
				if (fTreeViewer.getTree().getSelectionCount() > 0) {
					ETSQLLogEntry logEntry = (ETSQLLogEntry) fTreeViewer.getTree().getSelection()[0].getData();
					ETSQLDetailsDialog dialog = new ETSQLDetailsDialog(fTreeViewer.getTree().getShell(), logEntry);
					dialog.create();
					dialog.getShell().setText(ETMessages.ETSQLLogView_21);
					dialog.setBlockOnOpen(true);
					dialog.open();
				}
			}
		};
		return action;
	}

	/**
	 * Runs the read request in a forked, cancelable progress dialog. The runnable only sets the
	 * flag and schedules readLogFile's background job, so the dialog closes while the read may
	 * still be running. The finally block refreshes in every case, and that job's own refresh
	 * shows the result.
	 */
	private void handleRead() {
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(ETMessages.ETSQLLogView_22, IProgressMonitor.UNKNOWN);
				readLogFile = true;
				readLogFile();
			}
		};
		ProgressMonitorDialog pmd = new ProgressMonitorDialog(getViewSite().getShell());
		try {
			pmd.run(true, true, op);
		} catch (InvocationTargetException e) {
			log.error("Exception occurred when reading the log file", e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			log.error("Exception occurred when reading the log file", e); //$NON-NLS-1$
		} finally {
			refresh();
		}
	}


	/**
	 * The filter dialog edits fMemento. Only OK triggers a re-read, so the reader rebuilds the
	 * list under the new settings.
	 */
	private Action createFilterButton() {
		Action action = new Action(ETMessages.ETSQLLogView_27) {
			public void run() {
				ETSQLFilterDialog dialog = new ETSQLFilterDialog(fTreeViewer.getTree().getShell(), fMemento);
				dialog.create();
				dialog.getShell().setText(ETMessages.ETSQLLogView_28);
				dialog.setBlockOnOpen(true);

				if (dialog.open() == Window.OK) {
					applyFilter();
				}
			}
		};
		action.setImageDescriptor(ETIconManager.getSharedCachedImageDescriptor(ETSharedImageEnum.FILTER));
		action.setToolTipText(ETMessages.ETSQLLogView_27);
		return action;
	}

	/**
	 * On OK the list is emptied and re-read from the current logFile. A change of log location
	 * reaches logFile through propertyChange, not through this action.
	 */
	private Action createPreferencesButton() {
		Action action = new Action(ETMessages.ETSQLLogView_23) {
			public void run() {
				ETSetLogFileDialog dialog = new ETSetLogFileDialog(fTreeViewer.getTree().getShell());
				dialog.create();
				dialog.setBlockOnOpen(true);

				if (dialog.open() == Window.OK) {
					fLogEntries.clear();
					applyFilter();
				}
			}
		};
		return action;
	}

	private Action createLogAction() {
		Action action = new Action(ETMessages.ETSQLLogView_30) {
			public void run() {
				// Flips the stored flag and copies the new value into the plugin preference store.
				// The checked state is set only once, when the action is created.
				fSettings.put(LOG_SQL_STATEMENTS, !(fSettings.getBoolean(LOG_SQL_STATEMENTS)));
				ETSQLLogPlugin.getDefault().getPreferenceStore()
				.setValue(LOG_SQL_STATEMENTS, fSettings.getBoolean(LOG_SQL_STATEMENTS));
			}
		};
		action.setChecked(fSettings.getBoolean(LOG_SQL_STATEMENTS));
		return action;
	}

	/**
	 * Forces a new read of the shown file and refreshes, so every change to filters, editor or log
	 * location takes effect through the reader.
	 */
	private void applyFilter() {
		readLogFile = true;
		readLogFile();
		refresh();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.ViewPart#init(org.eclipse.ui.IViewSite,
	 *      org.eclipse.ui.IMemento)
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// With no saved state the memento is null, so an empty root is created. readSettings then
		// overwrites its keys from dialog settings, or fills in defaults.
		super.init(site, memento);
		if (memento == null) {
			fMemento = XMLMemento.createWriteRoot(ETSQLLogView.VIEW_ID);
		} else {
			fMemento = memento;
		}
		readSettings();
	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.ui.part.ViewPart#saveState(org.eclipse.ui.IMemento)
	 */
	public void saveState(IMemento memento) {
		// Stores fMemento as a child of the workbench memento and also writes the same values to
		// dialog settings.
		super.saveState(memento);
		if (fMemento != null) {
			memento.putMemento(fMemento);
		}
		writeSettings();
	}

	/**
	 * Applied only while the view shows the plugin's own log. A successful ETSQLStatus updates the
	 * execution time of the entry with the same id; any other status becomes a new entry, which
	 * the reader may refuse. The view refreshes only when an entry changed or was added.
	 */
	public void logging(IStatus status, String plugin) {

		if (!logFile.equals(ETSQLLogPlugin.getDefault().getSQLLog().getLogFile())) {
			return;
		}
		// Starts the pending first read if createPartControl has not done so yet; otherwise the
		// flag is false and this does nothing.
		readLogFile();
		if (status == null) {
			return;
		}

		if (status.isOK() && status instanceof ETSQLStatus) {
			ETSQLStatus etStatus = (ETSQLStatus) status;
			ETSQLLogEntry entry = ETSQLLogReader.getInstance().findEntry(fLogEntries, etStatus.getId());
			if (entry != null) {
				entry.setExecutionTime(etStatus.getExecutionTime());
				refresh();
			}
		} else {
			if (ETSQLLogReader.getInstance().addEntry(ETSQLLogPlugin.getDefault().getSQLLog().getLogFile(),
			        fLogEntries, new ETSQLLogEntry(status), fMemento)) {
				refresh();
			}
		}
	}

	/**
	 * Static accessor for the editor id recorded by onEditorChange, or "--" before any change.
	 */
	public static String getCurrentEditorId() {
		return currentEditorId;
	}

	/**
	 * Ignores ids that match the current one without regard to case. For a new id it re-reads only
	 * when both FILTER_BY_USER and FILTER_BY_CURRENT_EDITOR hold "true"; with byUser "true" and
	 * byCurrentEditor "false" it only records the id. If either key is missing, the defaults are
	 * restored instead.
	 */
	public void onEditorChange(String id) {
		if (!id.equalsIgnoreCase(currentEditorId)) {
			currentEditorId  = id;
			String byUser = fMemento.getString(FILTER_BY_USER);
			String byCurrentEditor = fMemento.getString(FILTER_BY_CURRENT_EDITOR);
			if ((byUser != null) && (byCurrentEditor != null)) {
				if (byUser.equalsIgnoreCase(String.valueOf(true)) &&
				        byCurrentEditor.equalsIgnoreCase(String.valueOf(true))) {
					applyFilter();
				}
			} else {
				initializeMemento();
			}
		}
	}

	/**
	 * Only the two log-location properties matter: logFile follows the plugin's current log file
	 * and the list is re-read. Every other property, including LOG_SQL_STATEMENTS, is ignored.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		if (property.equals("SQL_LOG_LOCATION") || //$NON-NLS-1$
		        property.equals("USE_SQL_LOG_LOCATION")) { //$NON-NLS-1$

			logFile = ETSQLLogPlugin.getDefault().getSQLLog().getLogFile();
			applyFilter();

		}

	}

	/* (non-Javadoc)
	 * This method implements the IETLogListener
	 */
	public void refreshView() {
		// Called back by the SQL log; performs the same forced re-read as a filter change.
		applyFilter();
	}

	/**
	 * Returns the entries behind the selected rows, in the order the tree reports them, as a new
	 * array.
	 */
	public ETSQLLogEntry[] getSelectedEntries() {
		TreeItem[] selectedItems = fTreeViewer.getTree().getSelection();
		List <ETSQLLogEntry> entries = new ArrayList <ETSQLLogEntry> ();
		for (TreeItem treeItem : selectedItems) {
			ETSQLLogEntry entry = (ETSQLLogEntry) treeItem.getData();
			entries.add(entry);
		}
		return entries.toArray(new ETSQLLogEntry[entries.size()]);
	}

	/**
	 * A section counts as initialized only once it contains LOG_SUCCESSFUL. Otherwise a new
	 * section is created, seeded with the plugin's statement-logging state, and given the
	 * defaults. A populated section is copied into the memento, with LIMIT_LOG normalized to
	 * "true" or "false".
	 */
	private void readSettings() {
		if (fSettings == null || fSettings.get(LOG_SUCCESSFUL) == null) {
			fSettings = ETSQLLogPlugin.getDefault().getDialogSettings().addNewSection(this.getClass().getName());
			fSettings.put(LOG_SQL_STATEMENTS, ETSQLLogPlugin.isSQLStatementLoggingEnabled());
			initializeMemento();
		} else {
			fMemento.putString(LIMIT_LOG, (fSettings.getBoolean(LIMIT_LOG) ? "true" : "false")); //$NON-NLS-1$ //$NON-NLS-2$
			fMemento.putInteger(LIMIT_NUMBER, fSettings.getInt(LIMIT_NUMBER));
			fMemento.putString(LOG_FAILED, fSettings.get(LOG_FAILED));
			fMemento.putString(LOG_SUCCESSFUL, fSettings.get(LOG_SUCCESSFUL));

			fMemento.putString(FILTER_HOST, fSettings.get(FILTER_HOST));
			fMemento.putString(FILTER_HOST_NAME, fSettings.get(FILTER_HOST_NAME));
			fMemento.putString(FILTER_BY_SYSTEM, fSettings.get(FILTER_BY_SYSTEM));
			fMemento.putString(FILTER_BY_USER, fSettings.get(FILTER_BY_USER));
			fMemento.putString(FILTER_BY_CURRENT_EDITOR, fSettings.get(FILTER_BY_CURRENT_EDITOR));
			fMemento.putString(FILTER_BY_ORPHAN, fSettings.get(FILTER_BY_ORPHAN));
		}
	}

	/**
	 * Reverse of readSettings: copies every memento key into fSettings, which must already exist,
	 * so init has to run before this is called.
	 */
	private void writeSettings() {
		fSettings.put(LIMIT_LOG, fMemento.getString(LIMIT_LOG));
		fSettings.put(LIMIT_NUMBER, fMemento.getInteger(LIMIT_NUMBER));
		fSettings.put(LOG_FAILED, fMemento.getString(LOG_FAILED));
		fSettings.put(LOG_SUCCESSFUL, fMemento.getString(LOG_SUCCESSFUL));

		fSettings.put(FILTER_HOST, fMemento.getString(FILTER_HOST));
		fSettings.put(FILTER_HOST_NAME, fMemento.getString(FILTER_HOST_NAME));
		fSettings.put(FILTER_BY_SYSTEM, fMemento.getString(FILTER_BY_SYSTEM));
		fSettings.put(FILTER_BY_USER, fMemento.getString(FILTER_BY_USER));
		fSettings.put(FILTER_BY_CURRENT_EDITOR, fMemento.getString(FILTER_BY_CURRENT_EDITOR));
		fSettings.put(FILTER_BY_ORPHAN, fMemento.getString(FILTER_BY_ORPHAN));
	}

	/**
	 * Registers the Part Listener for the page that this view
	 * will be added to.
	 *
	 */
	protected void registerPartListener() {
		// The null check prevents registering a second listener if the method is called again.
		if (fPartListener == null) {
			fPartListener = new LogViewPartListener();
			getSite().getPage().addPartListener(fPartListener);
		}
	}

	/**
	 * Deregisters the Part Listener for the page
	 */
	protected void deregisterPartListener() {
		// Clearing the field lets a later registerPartListener add the listener again.
		if (fPartListener != null) {
			getSite().getPage().removePartListener(fPartListener);
			fPartListener = null;
		}
	}

	/**
	 * Listener used to trigger actions when the log view
	 * is hidden/made visible.
	 *
	 */
	private class LogViewPartListener implements IPartListener2 {

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partActivated(IWorkbenchPartReference partRef) {
			// do nothing
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partBroughtToTop(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			// do nothing
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partClosed(IWorkbenchPartReference partRef) {
			// do nothing
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partDeactivated(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partDeactivated(IWorkbenchPartReference partRef) {
			// do nothing
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partOpened(IWorkbenchPartReference partRef) {
			// do nothing
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partHidden(IWorkbenchPartReference partRef) {
			// The page reports events for every part, so only this view's id changes the
			// visibility flag.
			if (partRef.getId().equals(VIEW_ID)) {
				isVisible = false;
			}

		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partVisible(IWorkbenchPartReference partRef) {
			// Showing the view marks it visible and refreshes at once, which picks up any changes
			// skipped while it was hidden.
			if (partRef.getId().equals(VIEW_ID)) {
				isVisible = true;
				// update the viewer
				refresh();
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
		 */
		public void partInputChanged(IWorkbenchPartReference partRef) {
			// do nothing
		}
	}
}
