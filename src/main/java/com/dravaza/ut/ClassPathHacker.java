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
   /**
    * Runs before urlClass's declaration, so urlClass is still null here and gets set; urlClass
    * must keep no initializer or it would be reset to null afterwards.
    */
   private static final Class[] parameters = new Class[]{(ClassPathHacker.urlClass == null) ? (ClassPathHacker.urlClass = classForName("java.net.URL")):ClassPathHacker.urlClass};
   static Class urlClass;
   static Class urlClassLoaderClass = null;
   
   public static void addFile(String rsFileUrl)
       throws IOException 
   {
       // A null path is ignored without error.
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
       // Works only when the system loader is a URLClassLoader; otherwise a ClassCastException
       // escapes, not wrapped as IOException.
       URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
       Class sysClass = (urlClassLoaderClass == null)?(urlClassLoaderClass = classForName("java.net.URLClassLoader")):urlClassLoaderClass;
 
       try 
       {
         Method method = sysClass.getDeclaredMethod("addURL", parameters);
         // addURL is protected, so reflection must lift access checks.
         method.setAccessible(true);
         method.invoke(sysLoader, new Object[]{ fileURL });         
       } 
       catch (Throwable t) 
       {
           t.printStackTrace();
           ResourceBundle rb = ResourceBundle.getBundle("com.dravaza.xml.xtm.resource.Res",LocaleManager.getLocale());
           throw new IOException(rb.getString("could_not_add_url_to_system_classloader"));           
       }
   }
 
   static Class classForName(String className)
   {
        try
        {
            return Class.forName(className);
        }
        catch(java.lang.ClassNotFoundException c)
        {
            throw new NoClassDefFoundError(c.getMessage());
        }
   }
   
}
