/*
 * Binds each public static String field, by name, to the same-named key of the message bundle
 * whose base name is this class's name.
 */
package com.lanronia.talon.sqllog;

import org.eclipse.osgi.util.NLS;

public class ETMessages extends NLS
{
   private static final String BUNDLE_NAME = ETMessages.class.getName();
   
   private ETMessages(){}
   
   public static String ETSQLLog_0;
   public static String ETSQLLog_1;
   public static String ETSQLLogEntry_0;
   public static String ETSQLLogEntry_2;
   public static String ETSQLLogEntry_3;
   
   static
   {
      NLS.initializeMessages(BUNDLE_NAME, ETMessages.class);
   }
}
