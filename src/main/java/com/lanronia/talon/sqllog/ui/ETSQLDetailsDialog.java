package com.lanronia.talon.sqllog.ui;

import com.lanronia.talon.sqllog.ETSQLLogEntry;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This class displays detailed information about an SQL statement by accessing the corresponding log entry in a dialog.
 */
public class ETSQLDetailsDialog extends Dialog
{

	// preferred height for info section
	private static final int INFO_SIZE = 100;

	// sashform to provide a sash to grow or shrink according to user choice
	private SashForm sashForm;

	// entry to fill the details
	private ETSQLLogEntry entry;

	/**
	 * Instantiates a dialog object associated with an SQLLog entry.
	 * @param parentShell
	 *            parent shell for the dialog
	 * @param entry
	 *            SQLLog entry associated
	 */
	public ETSQLDetailsDialog(Shell parentShell, ETSQLLogEntry entry)
	{
		super(parentShell);
		this.entry = entry;
		// RESIZE is included so that the user can drag the sash and the trace area can grow.
		setShellStyle(SWT.DIALOG_TRIM | SWT.BORDER | SWT.RESIZE | SWT.MIN | SWT.MAX);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#create()
	 */
	@Override
	public void create()
	{
		super.create();
		// The fixed size is set after super.create(), because before that the shell does not exist
		// yet.
		getShell().setSize(500, 500);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// create a good looked composite
		Composite composite = (Composite) super.createDialogArea(parent);
		composite.setLayout(new GridLayout());

		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		// The sash holds two children, the info section and then the trace section, in that order,
		// which matches the two weights set in open().
		sashForm = new SashForm(composite, SWT.VERTICAL);
		sashForm.setLayout(layout);
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		// create all sub parts
		createInfoSection(sashForm);
		createTraceSection(sashForm);

		applyDialogFont(composite);
		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.window.Window#open()
	 */
	@Override
	public int open()
	{
		// The sash form exists only once the shell is created, so a dialog opened without
		// create() is created here, as Window.open() would do.
		if (getShell() == null || getShell().isDisposed())
			create();
		// calculate client width
		int area = sashForm.getClientArea().width;
		// The weights are relative, not pixels. For example, with a client width of 480 they are
		// 100 and 380, so the info section gets roughly a fifth of the height. If the width is 100
		// or less, the second weight is zero or negative, which SashForm rejects.
		sashForm.setWeights(new int[] { INFO_SIZE, area - INFO_SIZE });

		return super.open();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * Creates the info section of the dialog.
	 * @param parent
	 *            parent composite
	 */
	private void createInfoSection(Composite parent)
	{
		Composite infoArea = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		infoArea.setLayout(layout);
		infoArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// date section
		Label date = new Label(infoArea, SWT.NONE);
		date.setText(ETMessages.ETSQLDetailsDialog_0);

		Label dateVal = new Label(infoArea, SWT.NONE);
		dateVal.setText(entry.getDate());
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// This span and the other two-column spans fill out the three-column grid, so each label
		// shares a row with its value.
		gd.horizontalSpan = 2;
		dateVal.setLayoutData(gd);

		// severity section
		Label sev = new Label(infoArea, SWT.NONE);
		sev.setText(ETMessages.ETSQLDetailsDialog_1);

		Label sevImage = new Label(infoArea, SWT.NONE);
		ETSQLLogViewLabelProvider provider = new ETSQLLogViewLabelProvider();
		// Column 0 supplies the severity image. The provider is disposed straight after use, so
		// that image must not be owned by the provider, or the label would show a disposed image.
		sevImage.setImage(provider.getColumnImage(entry, 0));
		provider.dispose();

		Label sevVal = new Label(infoArea, SWT.NONE);
		sevVal.setText(String.valueOf(entry.getSeverityText()));

		// message section
		Label msg = new Label(infoArea, SWT.NONE);
		msg.setText(ETMessages.ETSQLDetailsDialog_2);
		msg.setLayoutData(new GridData(SWT.NONE, SWT.BEGINNING, false, false));
		Text msgText = new Text(infoArea, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		msgText.setEditable(false);
		gd = new GridData(GridData.FILL_VERTICAL | GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		gd.horizontalSpan = 2;
		gd.heightHint = 50;
		gd.grabExcessVerticalSpace = true;

		msgText.setLayoutData(gd);
		// A null message would throw here, because Text.setText does not accept null.
		msgText.setText(entry.getMessage());
	}

	/**
	 * Creates stack trace section, either associated with the exception entry or an information mentioning that the associated log entry is not
	 * an exception.
	 * @param parent
	 *            parent composite
	 */
	private void createTraceSection(Composite parent)
	{
		Composite traceArea = new Composite(parent, SWT.NONE);
		traceArea.setLayout(new GridLayout());

		// set grid data
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = INFO_SIZE;
		traceArea.setLayoutData(gd);

		// trace section
		Label trace = new Label(traceArea, SWT.NONE);
		trace.setText(ETMessages.ETSQLDetailsDialog_3);

		gd = new GridData(GridData.FILL_HORIZONTAL);
		// The span of 3 is larger than this area's single column.
		gd.horizontalSpan = 3;
		trace.setLayoutData(gd);

		// add styles to text
		Text traceText = new Text(traceArea, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI | SWT.BORDER);
		traceText.setEditable(false);

		// grid data for trace text
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		traceText.setLayoutData(gd);

		traceText.setEditable(false);

		String txt = null;
		if (entry.isException())
		{
			txt = entry.getStackTrace();
			if (StringUtils.isBlank(txt))
				txt = ETMessages.ETSQLDetailsDialog_4;
		}
		else
			txt = ETMessages.ETSQLDetailsDialog_5;
		traceText.setText(txt);
	}
}
