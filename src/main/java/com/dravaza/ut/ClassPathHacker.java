/*
 * Adds a file or URL to the system class loader's search path at run time by reflectively calling
 * URLClassLoader's protected addURL method; the String and File overloads both lead into addURL.
 */
package com.dravaza.ut;

import com.dravaza.ut.locale.LocaleManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ResourceBundle;

public class ClassPathHacker 
{    
   private static final Class[] parameters = new Class[]{URL.class};
   
   public static void addFile(String rsFileUrl)
       throws IOException 
   {
       // A null path is silently ignored rather than raising an error.
       if (rsFileUrl == null)
       {
           return;
       }
       addFile(new File(rsFileUrl));
   }
   
   public static void addFile(File loFile)
       throws IOException 
   {
       addURL(loFile.toURL());       
   }
 
   public static void addURL(URL fileURL) 
       throws IOException 
   {
       URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
       try 
       {
         Method method = URLClassLoader.class.getDeclaredMethod("addURL", parameters);
         // Needed because addURL is protected in URLClassLoader.
         method.setAccessible(true);
         method.invoke(sysLoader, new Object[]{ fileURL });         
       } 
       catch (Throwable t) 
       {
           t.printStackTrace();
           // Any reflective failure becomes an IOException whose message is looked up in a
           // resource bundle for the current locale.
           ResourceBundle rb = ResourceBundle.getBundle("com.dravaza.xml.xtm.resource.Res",LocaleManager.getLocale());
           throw new IOException(rb.getString("could_not_add_url_to_system_classloader"));           
       }
   }
   
}
