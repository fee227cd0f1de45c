package com.lanronia.talon.sqllog.ui;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.talon.sqllog.ETSQLLog;
import com.lanronia.talon.sqllog.ETSQLLogEntry;
import com.lanronia.talon.sqllog.ETSQLLogPlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.IMemento;

/**
 * SQL log file reader class. Read only those SQL entries pertaining to current
 * preference setup.
 */
public final class ETSQLLogReader
	{
	
	/** singleton pattern */
	private static ETSQLLogReader sqlLogReader = new ETSQLLogReader();
	
	/** Logging */
	private static Log log = ETLogFactory
			.getLog(ETSQLLogPlugin.getDefault(), ETSQLLogReader.class);
	
	/**
	 * Constructor not allowed for singleton pattern
	 */
	private ETSQLLogReader()
		{
		}
	
	/**
	 * Get the singleton instance
	 * @return ETSQLLogReader - the singleton
	 */
	public static ETSQLLogReader getInstance()
		{
		return sqlLogReader;
		}
	
	/**
	 * Reads the log entries from the log file
	 * 
	 * @param logFile
	 *            log file to read entries from
	 * @param memento
	 *            filter control values
	 * @return List of ETSQLLogEntry
	 */
	public List<ETSQLLogEntry> readLog(File logFile, IMemento memento)
		{
		// Reads the whole file with no limit, then applies the memento filters and the entry
		// limit.
		return filterEntries(readLog(logFile, memento, false, Integer.MAX_VALUE), memento);
		}
	
	/**
	 * Reads user entries from the log file
	 * 
	 * @param logFile
	 *            log file to read entries from
	 * @param maxSize
	 *            maximum number of entries to read
	 * @return List of ETSQLLogEntry
	 */
	public List<ETSQLLogEntry> readUserLog(File logFile, int maxSize) 
	{
		// With no memento, the list starts with default capacity and no filters apply apart from
		// dropping system entries.
		return readLog(logFile, null, true, maxSize);
	}
	
	
	
	/**
	 * Reads the log entries from the log file. Reading will stop after maxSize 
	 * entries are read.
	 * 
	 * @param logFile - log file to read entries from
	 * @param memento - filter control values
	 * @param onlyUserEntries - flag to indicate whether to filter out the user or 
	 * 			system entries
	 * @param maxSize - maximum number of entries to read
	 * @return List of ETSQLLogEntry
	 */
	private List<ETSQLLogEntry> readLog(File logFile, IMemento memento, boolean onlyUserEntries,
			int maxSize)
		{
		// if the file is not readable, we can send back an empty list
		if ((!logFile.exists()) && (!logFile.canRead()))
		{
			return Collections.emptyList();
		}
		
		// create the list that will be returned to the caller
		List<ETSQLLogEntry> entries;
		
		if (memento != null)
		{
			// Capacity comes from "numEntries", so the memento must hold it.
			entries = new ArrayList<ETSQLLogEntry>(memento
				.getInteger("numEntries").intValue()); //$NON-NLS-1$
		}
		else
		{
			entries = new ArrayList<ETSQLLogEntry>();
		}
		ETSQLLogEntry entry = null;
		
		BufferedReader reader = null;
		
		// Open the file
		try
			{
			// Other threads touching the same File instance are held off while the file is read; a
			// different File object for the same path does not share the lock.
			synchronized(logFile)
			{
			
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8")); //$NON-NLS-1$
			int counter = 0;
			String line = null;
			while ((line = reader.readLine()) != null)
				{
				// strip surrounding whitespace
				line = line.trim();
				
				// ignore empty lines
				if (line.length() == 0)
					{
					continue;
					}
				
				// A statement line starts an entry; its message runs until the end-statement
				// marker.
				if (line.startsWith("--!STATEMENT!")) //$NON-NLS-1$
					{
					entry = processEntry(line);
					// When only user entries are wanted, system entries are skipped, along with
					// their message lines, which are then read as ordinary lines and ignored.
					if ((entry != null) && (!(onlyUserEntries && entry.hasSystemSource())))
						{
						entries.add(entry);
						entry.setMessage(readMessage(reader, "--!END-STATEMENT!")); //$NON-NLS-1$
						
						// Reading stops once maxSize entries are added. For example, maxSize 2
						// stops once the second entry is added.
						if(++counter == maxSize)
						{
							break;
						}
						}
					}
				
				else if (line.startsWith("/* !EXCEPTION!")) //$NON-NLS-1$
					{
					// An exception block shares its id with an earlier statement and is attached
					// to it as a child; with no match it is read and then dropped.
					entry = processException(line);
					if (entry != null)
						{
						entry.setMessage(readMessage(reader,
								"!END-EXCEPTION! */")); //$NON-NLS-1$
						
						// find parent
						ETSQLLogEntry exEntry = findEntry(entries, entry.getId());
						if (exEntry != null)
						{
						exEntry.addChild(entry);
						}
						}
					}

				else if (line.startsWith("/* !STACK!")) //$NON-NLS-1$
					{
					// A stack trace goes to the most recently parsed entry, which may be a
					// statement or an exception.
					if (entry != null)
						{
						entry.setStackTrace(readMessage(reader,
								"!END-STACK!*/")); //$NON-NLS-1$
						}
					}
				else if (line.startsWith("/* !EXEC-TIME!")) //$NON-NLS-1$
					{
					processTime(line, entries);
					}
				}
			// The reader is only closed on the normal path; an exception thrown while reading
			// skips this line.
			reader.close();
			}
				
			}
		catch (FileNotFoundException e)
			{
			// just log an error message instead of creating a dialog
			log.error(MessageFormat.format(
					"File {0} could not be found", logFile.getAbsoluteFile()), e); //$NON-NLS-1$
			}
		catch (IOException e)
			{
			log
					.error("Exception occurred when closing the SQL log reader", e); //$NON-NLS-1$
			}
		
		// After an I/O error, whatever entries were read so far are still returned.
		return entries;
		}
	
	/**
	 * 
	 * updates user entries in log file
	 * @param logFile - the name and location of the file
	 * @param changedEntries - the map of old names to new names (absolute paths to files)
	 */
	public void updateLog(File logFile, Map<String, String> changedEntries)
	{
		{
			
			try
				{
				synchronized(logFile)
				{
				// Rewrites the log through a temporary file and then replaces the original with
				// it. The temporary file sits beside the log, so the rename never crosses file
				// systems.
				File auxFile = File.createTempFile("log", ".tmp", logFile.getAbsoluteFile().getParentFile()); //$NON-NLS-1$ //$NON-NLS-2$
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8")); //$NON-NLS-1$
				BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(auxFile), "UTF-8")); //$NON-NLS-1$
				String line = null;
				while ((line = reader.readLine()) != null)
					{
						
					if (line.startsWith("--!STATEMENT!")) //$NON-NLS-1$
					{
						// check the map to see if editors have changed their name
						synchronized(changedEntries)
						{
						Iterator<String> it = changedEntries.keySet().iterator();
						while(it.hasNext())
						{
							String oldPath = it.next();
							if(StringUtils.contains(line, oldPath))
								{
								String newPath = changedEntries.get(oldPath);
								// A null result for a malformed line is then written out as the
								// text "null".
								line = processEntryForChange(line, oldPath, newPath);
								
								}
						
						}
							
						}
					}
				
					writer.write(line);
					writer.write(ETSQLLog.NEW_LINE);
					writer.flush();
					}
				reader.close();
				reader = null;
				writer.close();
				writer = null;
				
				// The live SQL log is closed before the delete, because an open handle can make
				// the delete fail.
				ETSQLLogPlugin.getDefault().getSQLLog().close();
				
				if(logFile.delete())
					{
					// The map is cleared only after a successful delete, so the renames are
					// applied again on the next update if the delete failed.
					auxFile.renameTo(logFile);
					changedEntries.clear();
					}
				else
					{
					log.error(MessageFormat.format("File {0} could not be updated", logFile.getAbsoluteFile())); //$NON-NLS-1$	
					}
				}
				 
				}
			catch (FileNotFoundException e)
				{
				// just log an error message instead of creating a dialog 
				log.error(MessageFormat.format("File {0} could not be found", logFile.getAbsoluteFile()), e); //$NON-NLS-1$
				}
			catch (IOException e)
				{
				log.error("Exception occurred when closing the SQL log reader", e); //$NON-NLS-1$
				}
				
			}
	
	}
	
	/**
	 * Apply the filters to the reader list.
	 * 
	 * @param entries
	 *            readed entries
	 * @param memento
	 *            filters
	 * @return List of filtered ETSQLLogEntry.
	 */
	private List<ETSQLLogEntry> filterEntries(List<ETSQLLogEntry> entries, IMemento memento)
		{
		List<ETSQLLogEntry> filtered = new ArrayList<ETSQLLogEntry>(entries
				.size());
		for (ETSQLLogEntry entry : entries) 
			{
			if (isValid(entry, memento))
				{
				// Filtering runs before the limit, so the limit counts only entries that pass the
				// filters.
				addWithLimit(filtered, entry, memento);
				}
			}
		
		return filtered;
		}
	
	/**
	 * Appends the given entry to the list of entries and takes care of the 
	 * limit option. The list will have the size equals to the limit
	 * 
	 * @param entries - list of ETSQLLogEntry elements
	 * @param entry - the entry to be added
	 * @param memento - IMemento
	 */
	private void addWithLimit(List<ETSQLLogEntry> entries, ETSQLLogEntry entry, IMemento memento)
	{
		entries.add(entry);
		
		if (Boolean.valueOf(memento.getString("limit")) //$NON-NLS-1$
				.booleanValue()) 
			{
			Integer limit = memento.getInteger("numEntries"); //$NON-NLS-1$
			
			if ((limit != null) && (entries.size() > limit.intValue()))
				{
				// remove the first line entry
				entries.remove(0);
				}
			}
	}

	/**
	 * Indicates whether the given entry matches the filter criteria
	 * represented by <code>memento</code>
	 * @param entry - entry to check
	 * @param memento - IMemento
	 * @return boolean
	 */
	private boolean isValid(ETSQLLogEntry entry, IMemento memento)
		{
		boolean addSuccessful = Boolean.valueOf(
				memento.getString("successful")) //$NON-NLS-1$
				.booleanValue();
			
		// filter failed entries
		boolean addFailed = Boolean.valueOf(
				memento.getString("failed")) //$NON-NLS-1$
				.booleanValue();
		
		// filter entries by host
		boolean addHost = Boolean
				.valueOf(
						memento
								.getString("host")) //$NON-NLS-1$
				.booleanValue();
			
		boolean addUserSource = Boolean
				.valueOf(
						memento
								.getString("user")) //$NON-NLS-1$
				.booleanValue();
		// filter by editor ID
		boolean addCurrentEditor = addUserSource 
			&& Boolean.valueOf(
				memento
				.getString("editorId")) //$NON-NLS-1$
				.booleanValue();

		boolean addSystemSource = Boolean
				.valueOf(
						memento
								.getString("system")) //$NON-NLS-1$
				.booleanValue();

		boolean addOrphanEntries = Boolean
				.valueOf(
						memento
								.getString("orphan")) //$NON-NLS-1$
				.booleanValue();
			
		
		// filter by severity
		switch (entry.getSeverity())
			{
			case IStatus.INFO:
				{
			if (!addSuccessful)
				{
				return false;
				}
			
				break;
				}
			case IStatus.ERROR:
				{
			// filter by fields
			if (!addFailed)
				{
				return false;
				}
			break;
				}
			}
		
		// apply the host filter only if this option is set
		if (addHost)
			{
			// filter by host
			if (!entry.getHostName().equalsIgnoreCase(
					memento
							.getString("hostName"))) //$NON-NLS-1$
				{
				return false;
				}
			}

		if(entry.getSource().equals("SYSTEM") //$NON-NLS-1$
			&& !addSystemSource)
			{
			return false;
			}
		
		if (entry.hasUserSource()) 
		 {	
		// filter by source
		if (!addUserSource)
			{
			return false;
			}
			
		// apply the editorId filter only if this option is set
		if (addCurrentEditor)
			{
			// filter by editor ID
			if (!entry.getEditorId().equalsIgnoreCase(ETSQLLogView.getCurrentEditorId()))
				{
				return false;
				}
			}
		 }
		
		// Check to see if the user has deselected this source
		if(entry.isOrphan())
			{
			if(!addOrphanEntries)
				{
				return false;
				}
			}	
		
		return true;
		}
	
	/**
	 * Processes a single line in the log
	 * 
	 * @param line
	 *            line to process
	 * @return ETSQLLogEntry - single logged line of SQL
	 */
	private ETSQLLogEntry processEntry(String line)
		{
		// used in constructing object
		String pluginId = ""; //$NON-NLS-1$
		String hostName = ""; //$NON-NLS-1$
		String datasourceType = ""; //$NON-NLS-1$
		String serviceName = ""; //$NON-NLS-1$
		String userName = ""; //$NON-NLS-1$
		String date = ""; //$NON-NLS-1$
		String transactionId = ""; //$NON-NLS-1$
		String editorId = ""; //$NON-NLS-1$
		String source = ""; //$NON-NLS-1$
		// Severity and code default to 1 when a line has too few fields.
		int severity = IStatus.INFO;
		int code = 1;
			// default severity marks a successful statement
		
		int isOrphan = 0;
		long id = 0;
		
		// Fields are split on tabs, and token 0 is the marker itself. StringTokenizer merges
		// consecutive tabs, so an empty field shifts every later field.
		StringTokenizer stok = new StringTokenizer(line, "\t"); //$NON-NLS-1$
		int tokenCount = stok.countTokens();
		String token = null;
		try
			{
			for (int i = 0; i < tokenCount; i++)
				{
				token = stok.nextToken();
				// Field order: 1 plugin, 2 severity, 3 code, 4 host, 5 datasource type, 6 service,
				// 7 user, 8 id, 9 date, 10 transaction, 11 source, 12 editor, 13 orphan flag.
				switch (i)
					{
					// ignore the first token
					case 1:
						{
						pluginId = token;
						break;
						}
					case 2:
						{
						severity = Integer.parseInt(token);
						break;
						}
					case 3:
						{
						code = Integer.parseInt(token);
						break;
						}
					case 4:
						{
						hostName = token;
						break;
						}
					case 5:
						{
						datasourceType = token;
						break;
						}
					case 6:
						{
						serviceName = token;
						break;
						}
					case 7:
						{
						userName = token;
						break;
						}
					case 8:
						{
						id = Long.parseLong(token);
						break;
						}
					case 9:
						{
						date = token;
						break;
						}
					case 10:
						{
						transactionId = token;
						break;
						}
					case 11:
						{
						source = token;
						break;
						}
					case 12:
						{
						editorId = token;
						break;
						}
					case 13:
						{
						isOrphan = Integer.parseInt(token);
						break;
						}
					default:
					}
				}
			
			// prepare the entry
			ETSQLLogEntry entry = new ETSQLLogEntry();
			
			// doesn't make any sense to showing exec time
			// when a statement is initiated
			entry.setExecutionTime("--"); //$NON-NLS-1$
			entry.setDate(date);
			entry.setHostName(hostName);
			entry.setDatasourceType(datasourceType);
			entry.setId(id);
			
			entry.setPluginId(pluginId);
			entry.setServiceName(serviceName);
			entry.setSeverity(severity);
			entry.setUserName(userName);
			entry.setCode(code);
			entry.setEditorId(editorId);
			entry.setTransactionId(transactionId);
			entry.setSource(source);
			entry.setOrphan(isOrphan);
			
			return entry;
			}
		catch (Exception ex)
		{
			log.error(
					MessageFormat.format("Ignoring malformed entry : {0}", line), ex); //$NON-NLS-1$
		
		return null;
		}
		}
	
	
	/**
	 * Replaces the old path in the source and editor ID fields of an
	 * entry with the new path, marking the entry as orphan if the new
	 * path is unavailable.
	 * 
	 * @param line
	 *            line to process
	 */
	private String processEntryForChange(String line, String oldPath, String newPath)
		{
		// A new path of "N/A" means the resource is gone and the entry becomes an orphan.
		boolean isOrphan = "N/A".equals(newPath); //$NON-NLS-1$
		boolean makeOrphan = false;
				
		StringTokenizer stok = new StringTokenizer(line, "\t"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		int tokenCount = stok.countTokens();
		String token = null;
		try
			{
			for (int i = 0; i < tokenCount; i++)
				{
				token = stok.nextToken();
				switch (i)
					{
					// Only the source and editor fields are compared, ignoring case, against the
					// old path.
					case 11: 
					case 12: 
						{
						if(token.equalsIgnoreCase(oldPath))
							{
								
							if(isOrphan)
								{
								makeOrphan = true;
								}
							
							token = newPath;
							}
						break;
						}
					// An orphan field that the line already holds takes the flag.
					case 13:
						{
						if(makeOrphan)
							{
							token = String.valueOf(ETSQLLogEntry.ORPHAN);
							makeOrphan = false;
							}
						break;
						}
					default:
					}
				// Every token is followed by a tab, so the rebuilt line ends with a tab unless the
				// orphan flag is appended.
				sb.append(token);
				sb.append("\t"); //$NON-NLS-1$
				}
			if(makeOrphan)
				{
				// The flag lands in the next field position, as the line had no orphan field.
				sb.append(ETSQLLogEntry.ORPHAN);
				}
			return sb.toString();
			}
		catch (Exception ex)
		{
			log.error(
					MessageFormat.format("Ignoring malformed entry : {0}", line), ex); //$NON-NLS-1$
		
		return null;
		}
		}
	
	
	/**
	 * Processes an exception
	 * 
	 * @param line
	 *            line to process
	 * @return ETSQLLogEntry - single logged line of SQL
	 */
	private ETSQLLogEntry processException(String line)
		{
		long id = 0;
		
		// Split on spaces, the third token, index 2, is the id of the statement this block belongs
		// to.
		StringTokenizer stok = new StringTokenizer(line, " "); //$NON-NLS-1$
		int tokenCount = stok.countTokens();
		String token = null;
		try
			{
			for (int i = 0; i < tokenCount; i++)
				{
				token = stok.nextToken();
				switch (i)
					{
					case 2:
						{
						id = Long.parseLong(token);
						break;
						}
					default:
					}
				}
			
			
			// prepare the entry
			ETSQLLogEntry entry = new ETSQLLogEntry();
			entry.setId(id);
			entry.setSeverity(IStatus.ERROR);
			// set other fields to placeholder values
			entry.setPluginId("--"); //$NON-NLS-1$
			entry.setDate("--"); //$NON-NLS-1$
			entry.setHostName("--"); //$NON-NLS-1$
			entry.setDatasourceType("--"); //$NON-NLS-1$
			entry.setServiceName("--"); //$NON-NLS-1$
			entry.setUserName("--"); //$NON-NLS-1$
			entry.setExecutionTime("--"); //$NON-NLS-1$
			entry.setTransactionId("--"); //$NON-NLS-1$
			entry.setSource("--"); //$NON-NLS-1$
			entry.setException(true);
			
			return entry;
			}
		catch (Exception e)
		{
			log.error(
					MessageFormat.format("Ignoring malformed entry : {0}", line), e); //$NON-NLS-1$
		
		return null;
		}
		}
	
	/**
	 * Processes the time taken to execute a statement 
	 * 
	 * @param line
	 *            line to process
	 * @param entries the list of already read entries. 
	 * Used to attach the execution time to the corresponding 
	 * SQL entry
	 */
	private void processTime(String line, List entries)
		{
		long id = 0;
		String time = ""; //$NON-NLS-1$
		
		// Index 2 is the statement id and index 3 the execution time; the time goes to the
		// matching entry already read.
		StringTokenizer stok = new StringTokenizer(line, " "); //$NON-NLS-1$
		int tokenCount = stok.countTokens();
		String token = null;
		try
			{
			for (int i = 0; i < tokenCount; i++)
				{
				token = stok.nextToken();
				switch (i)
					{
					case 2:
						{
						id = Long.parseLong(token);
						break;
						}
					case 3:
						{
						time = token;
						break;
						}
					default:
					}
				}
			
			// find the entry and set the time
			ETSQLLogEntry entry = findEntry(entries, id);
			if (entry != null)
			{
			entry.setExecutionTime(time);
			}
			}
		catch (Exception e)
		{
			log.error(
					MessageFormat.format("Ignoring malformed entry : {0}", line), e); //$NON-NLS-1$
		
		}
		}
	
	/**
	 * During the read operation, the file will be searched for the given
	 * end tag in order to determine the end of the message.
	 * 
	 * @return String - the actual statement which was run
	 */
	private String readMessage(BufferedReader reader, String endTag)
		{
		Writer writer = new StringWriter();
		String msg = ""; //$NON-NLS-1$
		String line = ""; //$NON-NLS-1$
		
		while (true)
			{
			try
				{
				line = reader.readLine();				
				// A missing end tag consumes the rest of the file into this message.
				if (line == null || line.startsWith(endTag))
					{
					break;
					}
				
				writer.write(line);
				writer.write(ETSQLLog.NEW_LINE);
				writer.flush();
				
				}
			catch (IOException e)
				{
				log.error("Exception occurred when closing the string writer", //$NON-NLS-1$
						e);				
				// the message ends at an I/O error rather than retrying the failed read forever
				break;
				}
			
			}
		try
			{
			msg = writer.toString();
			writer.close();
			}
		catch (IOException e)
			{
			log.error("Exception occurred when closing the string writer", //$NON-NLS-1$
					e);
			}
		// remove the leading and trailing new line
		String str = StringUtils.stripStart(msg, "\r\n"); //$NON-NLS-1$
		return StringUtils.stripEnd(str, "\r\n"); //$NON-NLS-1$
		
		}
	
	/**
	 * Adds the entry to the list of read entries if the entry is valid. Will 
	 * update the allEntries list based on the filter set and the type of entry
	 * @param logFile the log file to re-read if the parent entry is missing
	 * @param allEntries allEntries list
	 * @param entry the entry to be added
	 * @param memento IMemento
	 * @return boolean - true if the list has been changed or false otherwise.
	 */
	public boolean addEntry(File logFile, List<ETSQLLogEntry> allEntries, ETSQLLogEntry entry, IMemento memento)
	{
		
		boolean changed = false;
		if (isValid(entry, memento))
			{
			
			if (entry.isException())
				{
			
				// find parent
				ETSQLLogEntry parentEntry = findEntry(allEntries, entry
					.getId());
				if (parentEntry != null)
				{
				parentEntry.addChild(entry);
				}
				else
				{
				// repopulate the list
				List<ETSQLLogEntry> tmpEntries = readLog(logFile, memento);
				allEntries.clear();
				allEntries.addAll(tmpEntries);
				}
				}
			else
				{
				addWithLimit(allEntries, entry, memento);
				}
			
			changed = true;
			}
		else
			{
			if (entry.isException())
				{
				// A filtered-out exception removes its parent statement from the list; true is
				// returned even when no parent was found.
				ETSQLLogEntry parentEntry = findEntry(allEntries, entry.getId());
				allEntries.remove(parentEntry);
				// the allEntries list has been changed
				changed = true;
				}
			
			}
		return changed;
	}
	
	
	/**
	 * Find the entry with the given ID in the given list of entries
	 * @param entries
	 * @param id
	 * @return ETSQLLogEntry
	 */
	public ETSQLLogEntry findEntry(List entries, long id)
		{
		// will only contain entries
		// or will be empty
		ETSQLLogEntry entry = null;
		
		// Synchronizes on the list itself, so writers must lock the same list for this to exclude
		// them.
		synchronized(entries)
		{
		for (Iterator iter = entries.iterator(); iter.hasNext();)
			{
			entry = (ETSQLLogEntry) iter.next();
			if (entry.getId() == id)
			{
			return entry;
			}			
			}
			return null;
		
		}
		}
	}
