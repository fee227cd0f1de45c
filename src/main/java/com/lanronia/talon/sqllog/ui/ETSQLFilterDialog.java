package com.lanronia.talon.sqllog.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IMemento;

/**
 * Dialog for the SQL log filter settings
 */
public class ETSQLFilterDialog extends Dialog
	{
		
	/** Successful control component */
	private Button successButton;

	/** Failed control component */
	private Button failButton;

	/** Limit entries to control component */
	private Button limitButton;

	/** OK button of the dialog */
	private Button okButton;

	/** Host name control component */
	private Button hostButton;

	/** SQL-Editor ID control component */
	private Button editorButton;

	/** User Source control component */
	private Button userSourceButton;

	/** System Source control component */
	private Button systemSourceButton;

	/** Orphan entries control component */
	private Button orphanSourceButton;

	/* limit entries to control component*/
	private Spinner limitSpinner;

	/**
	 * Host Name control component.
	 */
	private Text hostText;
	
	/**
	 * Save the filtering selections
	 */
	private IMemento fMemento;
	
	/** Min number of entries allowed */
	private static final int MIN_LIMIT = 0;
	
	/** Max number of entries allowed */
	private static final int MAX_LIMIT = 1000;
	
	/** Amount by which a single increment to the spinner will change its position */
	private static final int INCREMENT = 1;
	
	/** Amount by which a page increment sill change the spinner position */
	private static final int PAGE_INCREMENT = 10;

	/**
	 * Creates a new instance of the dialog.
	 * 
	 * @param parentShell -
	 *            parent shell
	 * @param memento - save the selections
	 */
	public ETSQLFilterDialog(Shell parentShell, IMemento memento)
		{
		super(parentShell);
		fMemento = memento;
		}

	/**
	 * Creates a new instance of the dialog.
	 * 
	 * @param parentShell -
	 *            parent shell provider
	 * @param memento - save the selections
	 */
	public ETSQLFilterDialog(IShellProvider parentShell, IMemento memento)
		{
		super(parentShell);
		fMemento = memento;
		}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent)
		{
		// create composite and layout
		Composite composite = (Composite) super.createDialogArea(parent);

		// create sections		
		createEventsSection(composite);
		
		// filter by host
		Composite subComposite = new Composite(composite, SWT.NONE);
		// Two columns put each check box beside the control it enables: the limit spinner and the
		// host text field.
		subComposite.setLayout(new GridLayout(2,false));
		subComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// limit spinner 
		createLimitSection(subComposite);

		// host section			
		createHostSection(subComposite);

		createSourceSection(composite);

		// set to standard height button and labels
		Dialog.applyDialogFont(composite);

		return composite;
		}

	private void createHostSection(Composite composite)
		{
		
		// host control setup
		hostButton = new Button(composite, SWT.CHECK);
		hostButton.setText(ETMessages.ETSQLFilterDialog_0);

		// Boolean.valueOf yields false for a missing key or any text other than "true" in any
		// case, so a fresh memento starts with every box cleared.
		hostButton.setSelection(Boolean.valueOf(fMemento.getString("host")).booleanValue()); //$NON-NLS-1$
		hostButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
					{
					hostText.setEnabled(((Button) e.getSource()).getSelection());
					// The OK button is created after the dialog area, so it is looked up lazily on
					// first use rather than cached during construction.
					if (okButton == null)
						{
						okButton = getButton(IDialogConstants.OK_ID);
						}
					// OK stays enabled while host filtering is off; once it is on, a host name
					// must be typed.
					okButton.setEnabled(!((Button) e.getSource()).getSelection()
							|| !hostText.getText().equals("")); //$NON-NLS-1$
					}
			});

		hostText = new Text(composite, SWT.BORDER);
		hostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The memento must hold "hostName", since this text is set straight from it.
		hostText.setText(fMemento.getString("hostName")); //$NON-NLS-1$
		hostText.setEnabled(hostButton.getSelection());
		hostText.addModifyListener(new ModifyListener()
			{
				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
				 */
				public void modifyText(ModifyEvent e)
					{
					if (okButton == null)
						{
						okButton = getButton(IDialogConstants.OK_ID);
						}
					// This check ignores the host check box, so clearing the text disables OK even
					// while host filtering is off.
					okButton.setEnabled(!hostText.getText().equals("")); //$NON-NLS-1$
					}
			});
		
		}	
	
	private void createLimitSection(Composite composite)
		{
		// limit control setup
		limitButton = new Button(composite, SWT.CHECK);
		limitButton.setText(ETMessages.ETSQLFilterDialog_1);
		limitButton.setSelection(Boolean.valueOf(fMemento.getString("limit")).booleanValue()); //$NON-NLS-1$
		limitButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
					{
					limitSpinner.setEnabled(((Button) e.getSource()).getSelection());
					}
			});
		
		limitSpinner = new Spinner(composite, SWT.BORDER);
		// The memento must hold "numEntries" or intValue fails; the stored value is placed in the
		// 0 to 1000 range with no decimal digits.
		limitSpinner.setValues(fMemento.getInteger("numEntries").intValue(), MIN_LIMIT, MAX_LIMIT, 0, INCREMENT, PAGE_INCREMENT); //$NON-NLS-1$
		limitSpinner.setEnabled(limitButton.getSelection());
		
		}
	
	/**
	 * Creates the Events section of the dialog page
	 */
	private void createEventsSection(Composite parent) 
		{
		// group section container
		Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Width hint fixes the minimum dialog width that the rest of the layout stretches to.
		gd.widthHint = 300;
		group.setLayoutData(gd);
		// Group name
		group.setText(ETMessages.ETSQLFilterDialog_2);
		
		successButton = new Button(group, SWT.CHECK);
		successButton.setText(ETMessages.ETSQLFilterDialog_3);
		successButton.setSelection(Boolean.valueOf(fMemento.getString("successful")).booleanValue()); //$NON-NLS-1$

		failButton = new Button(group, SWT.CHECK);
		failButton.setText(ETMessages.ETSQLFilterDialog_4);
		failButton.setSelection(Boolean.valueOf(fMemento.getString("failed")).booleanValue()); //$NON-NLS-1$
		
		}
	
	/**
	 * Creates the Source section of the dialog page. 
	 */
	private void createSourceSection(Composite parent) {
		
		// group section container
		Group group = new Group(parent, SWT.NONE);
		
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Group name
		group.setText(ETMessages.ETSQLFilterDialog_5);
		
		userSourceButton = new Button(group, SWT.CHECK);
		userSourceButton.setText(ETMessages.ETSQLFilterDialog_6);
		userSourceButton.setSelection(Boolean.valueOf(fMemento.getString("user")).booleanValue()); //$NON-NLS-1$

		editorButton = new Button(group, SWT.CHECK);
		editorButton.setText(ETMessages.ETSQLFilterDialog_7);
		editorButton.setSelection(Boolean.valueOf(fMemento.getString("editorId")).booleanValue()); //$NON-NLS-1$
		// The editor box is enabled only while the user source box is checked, matching the
		// reader, which ignores "editorId" unless "user" is set.
		createDependency(userSourceButton, new Control[] {editorButton});
		
		systemSourceButton = new Button(group, SWT.CHECK);
		systemSourceButton.setText(ETMessages.ETSQLFilterDialog_8);
		systemSourceButton.setSelection(Boolean.valueOf(fMemento.getString("system")).booleanValue()); //$NON-NLS-1$
		
		orphanSourceButton = new Button(group, SWT.CHECK);
		orphanSourceButton.setText(ETMessages.ETSQLFilterDialog_9);
		orphanSourceButton.setSelection(Boolean.valueOf(fMemento.getString("orphan")).booleanValue()); //$NON-NLS-1$

	}
	
	/**
	 * Creates a dependency between the given 
	 * master button and the slave controls.
	 * 
	 * @param master the button that control the enabling / disabling
	 * 			of the slave controls.
	 * @param slaves the slave controls.
	 */
	private void createDependency(final Button master, final Control[] slaves) 
		{
		// Only the first slave is indented, and its layout data is replaced; an empty array would
		// throw here.
		indent(slaves[0]);
		// The initial state comes from the stored "user" value rather than from the master
		// button's selection, so this call depends on the master having just been loaded from that
		// same key.
		boolean masterState = Boolean.valueOf(fMemento.getString("user")).booleanValue(); //$NON-NLS-1$

		for (int i = 0; i < slaves.length; i++)
			{
			slaves[i].setEnabled(masterState);
			}
		SelectionListener listener = new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
					{
					boolean state = master.getSelection();
					for (int i = 0; i < slaves.length; i++)
						{
						slaves[i].setEnabled(state);
						}
					}

				public void widgetDefaultSelected(SelectionEvent e)
					{
					}
			};
		master.addSelectionListener(listener);
	}
	
	private static void indent(Control control) 
	{
		GridData gridData = new GridData();
		gridData.horizontalIndent = 20;
		control.setLayoutData(gridData);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	protected void okPressed()
		{
		// Values are written back under the same keys read by this dialog and by
		// ETSQLLogReader.isValid, so renaming a key means changing both.
		fMemento.putString("successful", String.valueOf(successButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("failed", String.valueOf(failButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("limit", String.valueOf(limitButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("host", String.valueOf(hostButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("hostName", hostText.getText()); //$NON-NLS-1$
		// The spinner value is saved even when the limit box is cleared, so the previous number
		// returns next time.
		fMemento.putInteger("numEntries", limitSpinner.getSelection()); //$NON-NLS-1$
		fMemento.putString("user", String.valueOf(userSourceButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("system", String.valueOf(systemSourceButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("editorId", String.valueOf(editorButton.getSelection())); //$NON-NLS-1$
		fMemento.putString("orphan", String.valueOf(orphanSourceButton.getSelection())); //$NON-NLS-1$
		
		super.okPressed();
	}

	}
