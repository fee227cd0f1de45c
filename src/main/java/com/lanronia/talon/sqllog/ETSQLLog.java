/*
 * Appends ETSQLStatus records to a file as marker-delimited blocks: one execution-time line for
 * OK, a statement block for INFO, and an exception block with stack trace for ERROR. log lazily
 * opens a buffered UTF-8 writer under a shared mutex, rotates the file to a timestamped backup at
 * the size limit, writes and flushes, then notifies listeners. Preference changes and the shutdown
 * hook close the writer under that mutex, and the next log call opens the chosen path. Moves and
 * deletions of workspace .sql files, and changeSourceId calls, fill a static old-to-new map that a
 * background job hands to ETSQLLogReader before refreshing listeners.
 */
package com.lanronia.talon.sqllog;

import com.lanronia.common.datasource.logging.ETLogFactory;
import com.lanronia.dbconnection.ConnectionDef;
import com.lanronia.dbconnection.utils.EnumLoggingType;
import com.lanronia.talon.sqllog.ui.ETSQLLogReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.osgi.framework.Bundle;

/**
 * The Talon SQL Log. Can be used to write status statements or exception to the
 * log file. The Talon SQL Log will automatically close when Eclipse is closed. <br/>
 */
@SuppressWarnings("restriction")
public class ETSQLLog implements ILog, IResourceChangeListener
{
   /**
    * Receives this class's own failures (closing, writing, visiting deltas); those reports go
    * through this logger, not into the SQL log file.
    */
   private static Log log = ETLogFactory.getLog(ETSQLLogPlugin.getDefault(), ETSQLLog.class);

   /** Denotes the start of a new statement */
   public static final String SQL_STATEMENT = "--!STATEMENT!";

   /**
    * writeStatement puts the start marker, a tab and the status header on one line, then the
    * message, then this end marker on its own line.
    */
   public static final String SQL_STATEMENT_END = "--!END-STATEMENT!";

   public static final String SQL_MESSAGE = "";

   /**
    * Exception blocks are SQL block comments: start marker and id on one line, the message, this
    * block's end marker, then a separate stack-trace comment.
    */
   public static final String SQL_EXCEPTION = "/* !EXCEPTION!";

   public static final String SQL_EXCEPTION_END = "!END-EXCEPTION! */";

   public static final String SQL_STACK_TRACE = "/* !STACK!";

   public static final String SQL_STACK_TRACE_END = "!END-STACK!*/";

   /**
    * Execution-time records take one line: start marker, status id, execution time and end marker,
    * separated by single spaces.
    */
   public static final String SQL_EXEC_TIME = "/* !EXEC-TIME!";

   public static final String SQL_EXEC_TIME_END = "!END-EXEC-TIME! */";
   
   /**
    * writeln appends this separator, so line endings in the file follow the running platform.
    */
   public static final String NEW_LINE = System.getProperty("line.separator"); //$NON-NLS-1$
   
   /**
    * File name under the plugin state location, used when USE_SQL_LOG_LOCATION is false.
    */
   public static final String DEFAULT_SQL_LOG_FILE = "sqlLog.log";
   
   /**
    * MessageFormat pattern for rotated files. {0} gets a 14-digit yyyyMMddHHmmss stamp, so backup
    * names match the sqlLog-\d+.log pattern used when pruning.
    */
   public static final String BACKUP_SQL_LOG_FILE = "sqlLog-{0}.log";
   
   /**
    * Replacement path recorded in changedEntries for a deleted .sql file, or one moved to a
    * non-.sql name. changeSourceId also normalizes null targets to this value.
    */
   public static final String NOT_AVAILABLE = "N/A"; //$NON-NLS-1$
   
   /**
    * Source recorded for statuses logged with EnumLoggingType.DEFAULT; every other type records
    * the editor id instead.
    */
   public static final String SYSTEM_SOURCE = "SYSTEM"; //$NON-NLS-1$
   
   /**
    * Compared case-insensitively in resourceChanged, so a file named FOO.SQL also counts.
    */
   public static final String SQL_EXTENSION = "sql"; //$NON-NLS-1$

   /**
    * Guards writer and logFile. log, close and the preference listener all lock it, so rotation,
    * reinitialization and shutdown cannot interleave with a write.
    */
   private Object mutex = new Object();

   private Bundle bundle;

   /**
    * Iterating a synchronizedList still needs an explicit lock, which log and the update job take.
    * Each entry is cast to IETLogListener when notified, so every listener added must be one.
    */
   private List<EventListener> logListeners = Collections.synchronizedList(new ArrayList<EventListener>());

   /**
    * 5 MiB (1024 * 1024 * 5 = 5,242,880 bytes). A file at 5,242,880 bytes rotates before the next
    * entry; one at 5,242,879 takes one more entry and may end past the limit.
    */
   private long maxFileSize = 1024 * 1024 * 5;
   
   /**
    * Number of sqlLog-<digits>.log backups kept; checkBackupFilesNumber deletes the rest, smallest
    * names first.
    */
   private int maxBackupIndex = 3;
   
   /**
    * SimpleDateFormat is not thread-safe; here it is used only inside the mutex block of log.
    */
   private SimpleDateFormat sqlLogFileDate = new SimpleDateFormat("yyyyMMddHHmmss");

   /**
    * Current target file. initializeFile sets it from the preferences, while getLogFile and both
    * jobs read it without the mutex.
    */
   protected File logFile;

   /**
    * Null while closed. openFile creates it on demand; close and initializeFile set it back to
    * null.
    */
   protected Writer writer;
   
   /**
    * Created on the first change and rescheduled on later ones, so a burst of changes reuses one
    * job.
    */
   private Job updateJob;    

   /**
    * Default path, the plugin state location plus sqlLog.log. It is used when the location
    * preference is off, and by openFile when logFile is null.
    */
   private String logFileName = new StringBuilder(ETSQLLogPlugin.getDefault().getStateLocation().toOSString())
                                          .append(File.separator).append(DEFAULT_SQL_LOG_FILE).toString();
   
   /**
    * Static, so every instance shares it. Keys are old paths or source ids; values are new paths
    * or N/A. A later put for the same key replaces the earlier value, and the update job passes
    * the whole map to ETSQLLogReader.updateLog.
    */
   private static Map<String, String> changedEntries = 
                                       Collections.synchronizedMap(new HashMap<String, String>());

   /**
    * Constructs a Talon SQL Log instance with the given bundle
    * 
    * @param bundle
    *           The bundle associated with this log
    */
   public ETSQLLog(Bundle bundle)
   {
      this.bundle = bundle;
      // With POST_CHANGE, resourceChanged runs only after a workspace change has completed and
      // sees its final deltas.
      ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
      
      //listens to file location changes
      ETSQLLogPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(new IPropertyChangeListener()
      {
         public void propertyChange(PropertyChangeEvent event)
         {
            // Only these two keys change the target file; other preference changes are ignored.
            if(event.getProperty().equals("USE_SQL_LOG_LOCATION") || 
               event.getProperty().equals("SQL_LOG_LOCATION"))
            {
               // The mutex keeps a write in progress from losing its writer.
               synchronized (mutex)
               {
                  // Only closes the writer and repoints logFile; the file at the new path is
                  // opened by the next log call.
                  initializeFile();
               }
            }
         }
      });
      // Chooses the initial target only; no file is opened or created until the first status is
      // logged.
      initializeFile();

      // On JVM exit the hook flushes buffered entries. close takes the mutex, so it waits for any
      // write in progress.
      Runtime.getRuntime().addShutdownHook(new Thread()
      {
         @Override
         public void run()
         {
            close();
         }
      });
   }
   
   /**
    * Initializes the sqlLog file based on the preferences.
    */
   private void initializeFile()
   {
      // Closing flushes the buffer into the previous file before logFile is pointed elsewhere.
      if(writer != null)
      {
         try
         {
            writer.close();
         }
         catch (IOException ex)
         {
            log.error(ETMessages.ETSQLLog_0, ex);
         }
         // Cleared even when close failed, so openFile builds a new writer for the new path.
         writer = null;
      }
      
      // When USE_SQL_LOG_LOCATION is true, SQL_LOG_LOCATION is used as the complete file path, not
      // as a folder.
      if(ETSQLLogPlugin.getDefault().getPreferenceStore().getBoolean("USE_SQL_LOG_LOCATION"))
      {
         logFile = new File(ETSQLLogPlugin.getDefault().getPreferenceStore().
                                                         getString("SQL_LOG_LOCATION"));
      }
      else
      {
         logFile = new File(logFileName);
      }
   }
   
   private void openFile()
   {
      // Does nothing while a writer exists, so log can call it before every entry.
      if (writer == null)
      {
         if(logFile == null)
         {
            logFile = new File(logFileName);
         }
         OutputStream fileStream;
         try
         {
            // Append mode keeps earlier entries across sessions and across reinitialization.
            fileStream = new FileOutputStream(logFile, true);
         }
         catch (FileNotFoundException e)
         {
            // Closing the writer only flushes System.err, which stays open for the process.
            fileStream = new FilterOutputStream(System.err)
            {
               @Override
               public void close() throws IOException
               {
                  flush();
               }
            };
         }
         try
         {
            // Buffered, so output reaches the file only when write(ETSQLStatus) flushes or the
            // writer is closed.
            writer = new BufferedWriter(new OutputStreamWriter(fileStream, "UTF-8")); // $NON-NLS-1$
         }
         catch (UnsupportedEncodingException e)
         {
            // Falls back to the platform default charset.
            writer = new BufferedWriter(new OutputStreamWriter(fileStream));
         }
      }
   }

   /**
    * Adds the given listener
    * 
    * @param listener
    *           The listener to add
    * 
    * @see #removeLogListener(ILogListener)
    * @see #log(IStatus)
    */
   public void addLogListener(ILogListener listener)
   {
      // The list accepts duplicates, so a listener added twice is notified twice.
      logListeners.add(listener);
   }

   /**
    * Returns the bundle associated with this log
    * 
    * @return The associated bundle
    */
   public Bundle getBundle()
   {
      return bundle;
   }

   /**
    * Logs the given status. This is request is forwarded to all log listeners.
    * If the given status is not an ETSQLStatus then nothing happens. <br/> 
    * Access to the method is synchronized which means that,
    * while writing to the log, other threads that try to access this method 
    * will have to wait.
    * 
    * @param status
    *           The status to log
    */
   public void log(IStatus status)
   {
      
      // Other IStatus types are dropped without writing anything or notifying listeners.
      if(!(status instanceof ETSQLStatus))
      {
         return;
      }
      
      ETSQLStatus etStatus = (ETSQLStatus) status;
      
      synchronized (mutex)
      {
         try
         {
            // After a preference change or close, this is where the file at the current path is
            // opened.
            openFile();

            // Rotation: close, rename the full file to a timestamped name, reopen a fresh file at
            // the same path, then prune old backups. The backup goes to the folder of logFile,
            // so the rename stays on its file system and the pruning finds it. The renameTo
            // result is not checked.
            if (logFile.length() >= maxFileSize)
            {                           
               // close re-enters the mutex this thread already holds, which Java permits. It
               // flushes, so the file is complete before the rename.
               close();
               
               // The backup goes in logFile's own folder; for a file dir/sqlLog.log the name
               // becomes dir/sqlLog-<14 digits>.log.
               String fileName = new StringBuilder(logFile.getAbsoluteFile().getParent())
                                                                  .append(File.separator).append(MessageFormat.format(
                                                                                                    BACKUP_SQL_LOG_FILE,
                                                                                                    sqlLogFileDate.format(Calendar.getInstance().getTime()))).toString();                            
               logFile.renameTo(new File(fileName));
               // Opens the same logFile path again, which after the rename creates a new empty
               // file.
               openFile();
               // Pruning runs in a separate job, so log does not wait for the deletions.
               checkBackupFilesNumber();
            }

            // The entry is written and flushed before listeners run, so a listener that reads the
            // file finds it.
            write(etStatus);

            // Listeners run while both the mutex and the list lock are held, so a slow listener
            // delays every other log call.
            synchronized (logListeners)
            {
               Iterator<EventListener> it = logListeners.iterator();
               while (it.hasNext())
               {
                  IETLogListener l = (IETLogListener) it.next();
                  l.logging(status, "com.lanronia.talon.sqllog"); //$NON-NLS-1$
               }
            }
         }
         catch (IOException ex)
         {           
            // Only IOException is handled here; a runtime exception thrown by a listener leaves
            // log.
            log.error("Exception occurred when writing to the SQL Log file", ex);
         }
      }
   }
   
   /**
    * Logs the msg using the host, service and user of the given connection
    * 
    * @param id
    * @param msg
    * @param connDef
    * @param loggingType
    * @param editorId
    * @param transactionId
    */
   public void log(long id, String msg, ConnectionDef connDef, EnumLoggingType loggingType, String editorId, 
                                        String transactionId)
   {
      // A null msg logs nothing. connDef must be non-null, because its getters are called without
      // a check.
      if(msg != null)
      {
         // A blank host name falls back to the server alias.
         String host = StringUtils.isBlank(connDef.getHostName()) ? connDef.getServerAlias() : connDef.getHostName(); 
         String datasourceType = connDef.getServerType().getName();
         
         if(loggingType == null)
         {
            loggingType = EnumLoggingType.DEFAULT;
         }         
         
         // A null loggingType counts as DEFAULT and gives source SYSTEM; any other type uses
         // editorId, even when it is null.
         String source = (loggingType == EnumLoggingType.DEFAULT) ? SYSTEM_SOURCE : editorId;
         
         // Severity INFO sends the entry to writeStatement. Code 1 and a null exception are fixed.
         IStatus status = new ETSQLStatus(IStatus.INFO, 
                                          "com.lanronia.talon.sqllog", 
                                          1, 
                                          msg,
                                          null, 
                                          host, 
                                          datasourceType,
                                          connDef.getService(), 
                                          connDef.getUserName(),
                                          id,
                                          editorId,
                                          transactionId,
                                          source);                            
         
         // Routes through the plugin's shared log instance, so that instance's file and listeners
         // are used, not necessarily this one's.
         ETSQLLogPlugin.getDefault().getSQLLog().log(status);
      }
   }

   private void write(ETSQLStatus status) throws IOException
   {
      // exec-time
      if (status.isOK())
      {
         writeTime(status);
      }
      // statement
      else if (status.matches(IStatus.INFO))
      {
         writeStatement(status);
      }
      // exception
      else if (status.matches(IStatus.ERROR))
      {
         // Statuses that are not OK, INFO or ERROR, such as WARNING, write no block, only the
         // final writeln.
         writeError(status);
      }
      
      writeln(SQL_MESSAGE);
      // Flushed per entry, so readers of the file see every entry even though the writer is
      // buffered.
      writer.flush();
   }

   private void writeTime(ETSQLStatus status)
   {
      write(SQL_EXEC_TIME);
      write(" ");
      write(String.valueOf(status.getId()));
      write(" ");
      write(status.getExecutionTime());
      write(" ");
      writeln(SQL_EXEC_TIME_END);
   }

   /**
    * The status's toString output follows the marker after a tab; the message follows on the next
    * line.
    */
   private void writeStatement(ETSQLStatus status)
   {
      write(SQL_STATEMENT);
      write("\t");
      writeln(status.toString());
      
      write(SQL_MESSAGE);
      writeln(status.getMessage());
      
      writeln(SQL_STATEMENT_END);
   }

   /**
    * The status must carry an exception, since getException is dereferenced without a check.
    */
   private void writeError(ETSQLStatus status)
   {
      write(SQL_EXCEPTION);
      write(" ");
      writeln(String.valueOf(status.getId()));
      
      writeln(status.getMessage());

      writeln(SQL_EXCEPTION_END);

      // Wraps the shared writer so the trace lands between the stack markers. It is flushed but
      // not closed, because closing it would also close the log writer.
      PrintWriter pwriter = new PrintWriter(writer);
      try
      {
         writeln(SQL_STACK_TRACE);
         status.getException().printStackTrace(pwriter);
         pwriter.flush();
         
         writeln(SQL_STACK_TRACE_END);
      }
      finally
      {
         pwriter = null;
      }
   }

   private void writeln(String str)
   {
      write(str);
      write(NEW_LINE);
   }

   /**
    * Failures are logged and swallowed per string, so an entry can be written in part while the
    * remaining parts still go out.
    */
   private void write(String str)
   {
      try
      {
         writer.write(str);
      }
      catch (IOException e)
      {
         log.error(MessageFormat.format("Exception occurred when writing ''{0}'' to the log writer", str), e);
      }
   }

   /**
    * Removes the given listener
    * 
    * @param listener
    *           The given listener to remove
    * 
    * @see #addLogListener(ILogListener)
    * @see #log(IStatus)
    */
   public void removeLogListener(ILogListener listener)
   {
      logListeners.remove(listener);
   }

   /**
    * Flushes and closes the log writer. A later call to {@link #log(IStatus)}
    * opens it again.
    * 
    * @see #log(IStatus)
    */
   public void close()
   {
      // If writer is already null the call does nothing, so calling it twice has no further
      // effect.
      synchronized (mutex)
      {
         try
         {
            if (writer != null)
            {
               writer.flush();
               writer.close();
               writer = null;
            }
         }
         catch (IOException ex)
         {
            log.error("Exception occurred when closing the log writer", ex);
         }
      }
   }

   /**
    * Returns the handle to the log file
    * 
    * @return File to the log file
    */
   public File getLogFile()
   {
      return logFile;
   }

   /**
    * The visitor returns true for every delta, so folders are descended into and every changed
    * .sql file is checked.
    */
   public void resourceChanged(IResourceChangeEvent event)
   {
      try
      {
         event.getDelta().accept(new IResourceDeltaVisitor()
         {
            public boolean visit(IResourceDelta delta)
            {            	
               IResource resource = delta.getResource();
               
               if(resource.getType() ==  IResource.FILE && resource.getFileExtension() != null 
                                           && resource.getFileExtension().equalsIgnoreCase(SQL_EXTENSION))
               {
                  // A move onto an .sql path arrives as ADDED with MOVED_FROM; the old full path
                  // is mapped to the new one.
                  if (delta.getKind() == IResourceDelta.ADDED && (delta.getFlags() & IResourceDelta.MOVED_FROM) != 0)
                  {              
                     String oldPath = delta.getMovedFromPath().toString();
                     String newPath = delta.getFullPath().toString();

                     changedEntries.put(oldPath, newPath);
                  }

                  // A deletion, or a move to a path without a .sql extension, maps the old path to
                  // N/A. A move to another .sql path is recorded from the ADDED delta instead.
                  if(delta.getKind() == IResourceDelta.REMOVED && (delta.getMovedToPath() == null
                                                                  || delta.getMovedToPath().getFileExtension() == null 
                                                                  || !delta.getMovedToPath().getFileExtension()
                                                                                           .equalsIgnoreCase(SQL_EXTENSION)))
                  {
                     String oldPath = resource.getFullPath().toString();
                     String newPath = NOT_AVAILABLE;

                     changedEntries.put(oldPath, newPath);
                  }            	   
               }
               
               return true;
            }
         });

         // Checks the whole shared map, so entries recorded before this event also lead to
         // scheduling.
         if (!changedEntries.isEmpty())
         {
            handleChange();
         }
      }
      catch (CoreException ex)
      {
         log.error(ex);
      }
   }

   private void handleChange()
   {
      if (updateJob == null)
      {
         createUpdateJob();
      }
      updateJob.schedule();
   }

   private void createUpdateJob()
   {
      updateJob = new Job(ETMessages.ETSQLLog_1)
      {
         @Override
         protected IStatus run(IProgressMonitor monitor)
         {
            IProgressMonitor progressMonitor = monitor;
            if (progressMonitor == null)
            {
               progressMonitor = new NullProgressMonitor();
            }
            // The amount of work is unknown, so the monitor shows indeterminate progress.
            progressMonitor.beginTask(ETMessages.ETSQLLog_1, IProgressMonitor.UNKNOWN);

            // updateLog runs only when the file exists; listeners are refreshed either way unless
            // the job is cancelled.
            if (logFile != null && logFile.exists())
            {
               ETSQLLogReader.getInstance().updateLog(logFile, changedEntries);
            }

            // Cancellation is checked only after updateLog, so it skips the view refresh, not the
            // rewrite.
            if (progressMonitor.isCanceled())
            {
               return Status.CANCEL_STATUS;
            }

            progressMonitor.done();
            
            synchronized (logListeners)
            {
               Iterator<EventListener> it = logListeners.iterator();
               while (it.hasNext())
               {
                  IETLogListener l = (IETLogListener) it.next();
                  l.refreshView();
               }
            }

            return Status.OK_STATUS;
         }
      };

      // A system job does not show in the progress UI.
      updateJob.setSystem(true);
   }
   
   public void changeSourceId(String oldSourceId, String newSourceId)
   {
      // A null target, or N/A in any letter case, is stored as N/A. For example,
      // changeSourceId("a", null) records a -> N/A and schedules the update job.
      changedEntries.put(oldSourceId, (!NOT_AVAILABLE.equalsIgnoreCase(newSourceId)
                                       && (newSourceId != null)) ? newSourceId : NOT_AVAILABLE);           
      handleChange();
   }
   
   private void checkBackupFilesNumber()
   {
      // Lists files in logFile's folder that match sqlLog-<digits>.log and sorts them by path.
      // Backups share the 14-digit stamp format, so the smallest names are the oldest.
      Job job = new Job( "")
      {
         @Override
         protected IStatus run( final IProgressMonitor monitor )
         {
            // get files list and delete the older ones
            final File[] logFiles = logFile.getAbsoluteFile()
               .getParentFile().listFiles( new FileFilter(){
                  public boolean accept(File pathname) 
                  {
                     return pathname.getName()
                        .matches("sqlLog-\\d+.log");
                  }});
            
            
            if(logFiles.length > maxBackupIndex)
            {
               List<File> lstFiles = new ArrayList<File>();
               Collections.addAll( lstFiles, logFiles );
               Collections.sort( lstFiles );                  
               
               // With five backups and maxBackupIndex 3, i runs from 0 to 1, deleting the two
               // smallest names; delete results are not checked.
               for (int i = 0; i < (logFiles.length - maxBackupIndex); i++)
               {
                  lstFiles.get( i ).delete();
               }
            }
               
            return Status.OK_STATUS;
         }
      };

      // LONG priority places pruning behind shorter, interactive jobs.
      job.setPriority( Job.LONG );
      job.schedule();
   }

}
