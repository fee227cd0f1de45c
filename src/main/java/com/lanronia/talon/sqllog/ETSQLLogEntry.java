package com.lanronia.talon.sqllog;

import com.lanronia.common.datasource.logging.ETLogFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;

/**
 * An entry of the SQL log, built from an {@link IStatus}. Entries can hold
 * child entries and so form a tree.
 */
public class ETSQLLogEntry
{
   private static Log log = ETLogFactory.getLog(ETSQLLogPlugin.getDefault(), ETSQLLogEntry.class);

   private static final DateFormat DATE_FORMATTER = 
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
   
   private int code;
   
   private int severity;
   
   private String pluginId;
   
   private String date;
   
   private String message;
   
   private List<ETSQLLogEntry> children;
   
   private ETSQLLogEntry parent;
   
   private int entryType;
   
   private boolean isException;
   
   private String userName;
   
   private String serviceName;
   
   private String hostName;
   
   private String datasourceType;
   
   private String stackTrace = "";
   
   private long id;
   
   private String executionTime;
   
   private String editorId;
   
   private String transactionId;
   
   private String source;
   
   private int orphan;
   
   public static final String NO_VALUE = "--";
   
   public static final int ORPHAN = 0x01;

   /**
    * The default constructor.
    */
   public ETSQLLogEntry()
   {
      isException = false;
   }
   
   /**
    * Creates a new log entry using the given status.
    * 
    * @param status {@link IStatus} object that the new entry will represent
    */
   public ETSQLLogEntry(IStatus status)
   {
      process(status);
   }	
   
   /**
    * Copies the status into the display fields and normalises blanks to "--". It recurses into
    * child statuses, so the tree is built depth first.
    */
   private void process(IStatus status)
   {
      pluginId     = status.getPlugin();
      severity     = status.getSeverity();
      code         = status.getCode();
      // The formatter is shared and not thread-safe, so entries built on several threads take
      // turns with it.
      synchronized (DATE_FORMATTER)
      {
         date      = DATE_FORMATTER.format(new Date());
      }
      children     = new LinkedList<ETSQLLogEntry>();
      executionTime = NO_VALUE;      

      if(StringUtils.isEmpty(status.getMessage()))
      {
         message = ETMessages.ETSQLLogEntry_0;
      }
      else
      {
         // Strips leading and trailing CR and LF characters only, not other whitespace.
         message = StringUtils.stripStart(status.getMessage(), "\r\n");
         message = StringUtils.stripEnd(message, "\r\n");
      }

      if(status instanceof ETSQLStatus)
      {
         ETSQLStatus sqlStatus = (ETSQLStatus) status;

         // These use equals(""), so a null host, service or user name throws NullPointerException,
         // while the other fields use isBlank.
         hostName         = (sqlStatus.getHostName().equals("")) ? NO_VALUE : sqlStatus.getHostName();
         datasourceType   = (StringUtils.isBlank(sqlStatus.getDatasourceType())) ? NO_VALUE : sqlStatus.getDatasourceType();
         serviceName      = (sqlStatus.getServiceName().equals("")) ? NO_VALUE : sqlStatus.getServiceName();
         userName         = (sqlStatus.getUserName().equals("")) ? NO_VALUE : sqlStatus.getUserName();
         id               = sqlStatus.getId();
         editorId         = (StringUtils.isBlank(sqlStatus.getEditorId()) ? NO_VALUE : sqlStatus.getEditorId());
         transactionId    = (StringUtils.isBlank(sqlStatus.getTransactionId()) ? NO_VALUE : sqlStatus.getTransactionId());
         source           = (StringUtils.isBlank(sqlStatus.getSource()) ? NO_VALUE : sqlStatus.getSource());
         
         if(sqlStatus.isOrphan())
         {
            setOrphan(ORPHAN);
         }
      }
      else
      {
         hostName       = NO_VALUE;
         datasourceType = NO_VALUE;
         serviceName    = NO_VALUE;
         userName       = NO_VALUE;
         editorId       = NO_VALUE;
         transactionId  = NO_VALUE;
         source         = NO_VALUE;
         
         id = 0;
      }            

      if (status.getException() != null)
      {	         
         try
         {
            Writer writer = new StringWriter();
            PrintWriter pwriter = new PrintWriter(writer);
            status.getException().printStackTrace(pwriter);
            pwriter.flush();
            pwriter.close();
            stackTrace = writer.toString();
            writer.close();
            
            // Entries carrying an exception show "--" as their date.
            date = NO_VALUE; 
         } 
         catch (IOException ex)
         {
            log.error("Exception occurred when closing the log writer", ex);
         }
         
         isException = true;
         // Forced to ERROR whatever the status severity, so getSeverityText reports it as an
         // error.
         severity = IStatus.ERROR;
      }

      IStatus[] childStatuses = status.getChildren();

      if (childStatuses.length > 0)
      {
         for (int i = 0; i < childStatuses.length; i++)
         {
            ETSQLLogEntry child = new ETSQLLogEntry(childStatuses[i]);
            // entryType is still 0 while process runs, so children always get 0.
            child.setEntryType(entryType);
            children.add(child);
            child.setParent(this);
         }
      }
   }
   
   public List<ETSQLLogEntry> getChildren()
   {
      return children;
   }
   
   /**
    * Checks if this log entry has children.
    * 
    * @return <code>true</code> when the list of children is not empty, <code>false</code> otherwise
    */
   public boolean hasChildren()
   {
      if (children != null && !children.isEmpty())
      {
         return true;
      }
      else 
         return false;
   }

   /**
    * Adds the specified log entry to the list of children.
    * 
    * @param child The specified log entry
    */
   public void addChild(ETSQLLogEntry child)
   {
      if (children == null)
      {
         children = new LinkedList<ETSQLLogEntry>();
      }

      // An exception child marks this parent as an exception too, but only one level up.
      if (child.isException)
      {
         severity = IStatus.ERROR;
         isException = true;
      }

      children.add(child);
   }	
   
   public String toString()
   {
      return new StringBuilder(String.valueOf(pluginId)).append(" ").append(severity).append(" ").append(code).append(" ")
                                        .append(entryType).append(" ").append(" ")
                                        .append(hostName).append(" ").append(serviceName).append(" ")
                                        .append(userName).append(" ").append(id).append(" ").append(date).toString();
   }
   
   
   /**
    * Checks if this log entry contains an exception 
    * 
    * @return <code>true</code> if it does contain an exception, <code>false</code> otherwise.
    */
   public boolean isException()
   {
      return isException;
   }
   
   /**
    * Checks whether this log entry has a generated sql statement 
    * 
    * @return <code>true</code> if it is, <code>false</code> otherwise.
    */
   public boolean containsGeneratedStatement()
   {
	   // executionTime stays "--" until setExecutionTime is called, so this is true for entries
	   // with no timing.
	   return NO_VALUE.equals(executionTime);
   }
   
   /**
    * Returns the host name
    * 
    * @return host name
    */
   public String getHostName()
   {
      return hostName;
   }
   
   /**
    * Returns database type
    * 
    * @return database type
    */
   public String getDatasourceType()
   {
      return datasourceType;
   }
   
   /**
    * Returns the data service name 
    * 
    * @return data service name
    */
   public String getServiceName()
   {
      return serviceName;
   }
   
   /**
    * Returns the user's name
    * 
    * @return user's name
    */
   public String getUserName()
   {
      return userName;
   }
   
   /**
    * Returns the status code
    * 
    * @return status code
    */
   public int getCode()
   {
      return code;
   }
   
   /**
    * Returns the date when the log entry is created
    * 
    * @return log entry date
    */
   public String getDate()
   {
      return date;
   }
   
   /**
    * Returns the plugin id
    * 
    * @return plugin id
    */
   public String getPluginId()
   {
      return pluginId;
   }
   
   /**
    * Returns the severity level
    * 
    * One of {@link IStatus#OK}, {@link IStatus#INFO}, {@link IStatus#WARNING}, or {@link IStatus#ERROR}
    *
    * @return severity level
    */
   public int getSeverity()
   {
      return severity;
   }
   
   /**
    * Returns the severity level in text
    * 
    * @return severity text
    */
   public String getSeverityText()
   {
      switch(severity)
      {
         case IStatus.INFO:
            return ETMessages.ETSQLLogEntry_2;
         case IStatus.ERROR:
            return ETMessages.ETSQLLogEntry_3;
         default:
            return NO_VALUE;
      }
   }
   
   /**
    * Returns the type of the log entry.
    * 
    * @return type of the log entry
    */
   public int getEntryType()
   {
      return entryType;
   }
   
   /**
    * Sets the entry type of this log.
    * 
    * @param entryType Entry type of this log
    */
   public void setEntryType(int entryType)
   {
      this.entryType = entryType;
   }
   
   /**
    * Returns message content of the log entry
    * @return message content
    */
   public String getMessage()
   {
      return message;
   }

   /**
    * Sets the message content of the log entry
    * 
    * @param string message content
    */
   public void setMessage(String string)
   {
      message = string;
   }

   /**
    * Returns the <code>ETSQLLogEntry</code> to which this it belongs. 
    * If this entry does not have a parent, then <code>null</code> is returned.
    * 
    * @return Parent of this ETLogEntry
    */
   public ETSQLLogEntry getParent()
   {
      return parent;
   }

   /**
    * Sets the current entry's parent to the specified log entry
    * 
    * @param entry The given log entry
    */
   public void setParent(ETSQLLogEntry entry)
   {
      parent = entry;
   }
   
   /**
    * Returns the logged stack trace
    * 
    * @return stack trace
    */
   public String getStackTrace()
   {
      return stackTrace;
   }
   
   /**
    * Sets the stack trace associated to this log entry
    * 
    * @param trace
    */
   public void setStackTrace(String trace)
   {
      stackTrace = trace;
   }
   
   /**
    * Checks whether this entry has a stack trace or not
    * 
    * @return <code>true</code> if it does have a trace, <code>false</code> otherwise
    */
   public boolean hasStackTrace()
   {
      // Throws NullPointerException if setStackTrace was given null.
      return !stackTrace.equals("");
   }

   /**
    * Gets the id associated with this log entry
    * 
    * @return id associated with this log entry
    */
   public long getId()
   {
      return id;
   }

   /**
    * Returns the time it took to execute this log entry.
    * 
    * @return ExecutionTime
    */
   public String getExecutionTime()
   {
      return executionTime;
   }

   /**
    * Sets the time it took to execute a log entry.
    * 
    * @param executionTime ExecutionTime
    */
   public void setExecutionTime(String executionTime)
   {
      this.executionTime = executionTime;
   }
   
   /**
    * Sets the date column
    * 
    * @param date date to set
    */
   public void setDate(String date)
   {
      this.date = date;
   }
   
   /**
    * Sets the hostname column
    * 
    * @param hostName Host's name to set
    */
   public void setHostName(String hostName)
   {
      this.hostName = hostName;
   }
   
   /**
    * Sets the datasource column
    * 
    * @param datasourceType datasource to set
    */
   public void setDatasourceType(String datasourceType)
   {
      this.datasourceType = datasourceType;
   }

   /**
    * Sets the id associated with this log entry
    * 
    * @param id id associated with this log entry
    */
   public void setId(long id)
   {
      this.id = id;
   }

   /**
    * Sets the plugin id associated with this log entry
    * 
    * @param pluginId plugin id associated with this log entry
    */
   public void setPluginId(String pluginId)
   {
      this.pluginId = pluginId;
   }

   /**
    * Sets the service name column
    * 
    * @param serviceName serviceName to set
    */
   public void setServiceName(String serviceName)
   {
      this.serviceName = serviceName;
   }

   /**
    * Sets the severity level
    * 
    * One of {@link IStatus#OK}, {@link IStatus#INFO}, {@link IStatus#WARNING} or {@link IStatus#ERROR}
    *  
    * @param severity severity level
    */
   public void setSeverity(int severity)
   {
      this.severity = severity;
   }

   /**
    * Sets the user name column
    * 
    * @param userName
    */
   public void setUserName(String userName)
   {
      this.userName = userName;
   }

   /**
    * Sets the status code 
    *  
    * @param code
    */
   public void setCode(int code)
   {
      this.code = code;
   }

   /**
    * Sets the exception parameter
    * 
    * @param isException whether this entry has an exception or not
    */
   public void setException(boolean isException)
   {
      this.isException = isException;
   }
   
   /**
    * Sets the id of the editor
    * 
    * @param editorId id of the editor
    */
   public void setEditorId(String editorId)
   {
      this.editorId = editorId;
   }

   /**
    * Gets the id of the editor 
    * 
    * @return id of the editor
    */
   public String getEditorId()
   {
      return editorId;
   }

   /**
    * Sets the id of the transaction
    * 
    * @param transactionId id of the transaction
    */
   public void setTransactionId(String transactionId)
   {
      this.transactionId = transactionId;
   }
   
   /**
    * Gets the id of the transaction
    * 
    * @return id of the transaction
    */
   public String getTransactionId()
   {
      return transactionId;
   }

   /**
    * Sets the source of this entry
    * 
    * @param source source of this entry
    */
   public void setSource(String source)
   {
      this.source = source;
   }
   
   /**
    * Gets the source of this entry
    * 
    * @return source of this entry
    */
   public String getSource()
   {
      return source;
   }  
   
   
   /**
    * Sets the orphan state
    * 
    * @param orphan orphan state of this log entry
    */
   public void setOrphan(int orphan)
   {
      this.orphan = orphan;
   }
   
   /**
    * Checks if it is an orphan log entry
    * 
    * @return true if orphan log entry otherwise false
    */
   public boolean isOrphan()
   {
      return orphan == ORPHAN;
   }
   
   /**
    * Checks if this entry has been generated by the user
    * 
    * @return <code>true</code> if it has been generated by the user, <code>false</code> otherwise
    */
   public boolean hasUserSource()
   {
      boolean isUser = true;
      
      // Requires source to be non-null; an entry from the default constructor has a null source.
      if(source.equalsIgnoreCase(ETSQLLog.SYSTEM_SOURCE) || source.equalsIgnoreCase(ETSQLLog.NOT_AVAILABLE))
      {
         isUser = false;
      }
      
      return isUser;
   }
   
   /**
    * Checks if this entry has been generated by the SYSTEM
    * 
    * @return <code>true</code> if it has been generated by the system, <code>false</code> otherwise
    */
   public boolean hasSystemSource()
   {
      return ETSQLLog.SYSTEM_SOURCE.equalsIgnoreCase(source);
   }
   
   /**
    * Equality ignores id, code, severity, pluginId, transactionId, children and orphan; hashCode
    * uses the same fields and must stay in step with it.
    */
   @Override
   public boolean equals(Object obj)
   {
      if (obj == this)
      {
         return true;
      }
      else if (obj == null || this.getClass() != obj.getClass())
      {
         return false;
      }
      ETSQLLogEntry other = (ETSQLLogEntry) obj;

      if(message == null)
      {
         if(other.message != null)
         {
            return false;
         }
      }
      else if(!message.equals(other.message))
      {
         return false;
      }
      
      if(date == null)
      {
         if(other.date != null)
         {
            return false;
         }
      }
      else if(!date.equals(other.date))
      {
         return false;
      }
      
      if(hostName == null)
      {
         if(other.hostName != null)
         {
            return false;
         }
      }
      else if(!hostName.equals(other.hostName))
      {
         return false;
      }
      
      if(datasourceType == null)
      {
         if(other.datasourceType != null)
         {
            return false;
         }
      }
      else if(!datasourceType.equals(other.datasourceType))
      {
         return false;
      }
      
      if(serviceName == null)
      {
         if(other.serviceName != null)
         {
            return false;
         }
      }
      else if(!serviceName.equals(other.serviceName))
      {
         return false;
      }
      
      if(userName == null)
      {
         if(other.userName != null)
         {
            return false;
         }
      }
      else if(!userName.equals(other.userName))
      {
         return false;
      }
      
      if(executionTime == null)
      {
         if(other.executionTime != null)
         {
            return false;
         }
      }
      else if(!executionTime.equals(other.executionTime))
      {
         return false;
      }
      
      if(source == null)
      {
         if(other.source != null)
         {
            return false;
         }
      }
      else if(!source.equals(other.source))
      {
         return false;
      }
      
      if(editorId == null)
      {
         if(other.editorId != null)
         {
            return false;
         }
      }
      else if(!editorId.equals(other.editorId))
      {
         return false;
      }
      
      if(entryType == other.entryType)
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   @Override
   public int hashCode()
   {
      int result = 17;
      result = 31 * result + ((message == null) ? 0 : message.hashCode());
      result = 31 * result + ((date == null) ? 0 : date.hashCode());
      result = 31 * result + ((hostName == null) ? 0 : hostName.hashCode());
      result = 31 * result + ((datasourceType == null) ? 0 : datasourceType.hashCode());
      result = 31 * result + ((serviceName == null) ? 0 : serviceName.hashCode());
      result = 31 * result + ((userName == null) ? 0 : userName.hashCode());
      result = 31 * result + ((executionTime == null) ? 0 : executionTime.hashCode());
      result = 31 * result + ((source == null) ? 0 : source.hashCode());
      result = 31 * result + ((editorId == null) ? 0 : editorId.hashCode());
      result = 31 * result + entryType;
      
      return result;
   }
   
}
