/*
 * Prints the Java and OS environment, builds a semicolon-separated list of paths under the working
 * directory, loads them through a URLClassLoader and calls the server's main method reflectively.
 * addClassPathList splits the string into File entries and getClassLoader turns them into URLs
 * once and caches the loader, so every path must be added before the first getClassLoader call.
 */
package com.dc.messageserver.console;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class launches the messageserver with a classpath built from the
 * working directory.
 */
public class Main {

	private ClassLoader classLoader;

	@SuppressWarnings("unchecked")
	private LinkedList MessageServerClassPath = new LinkedList();

	private static final String USER_HOME_KEY = "user.home";
	private static final String JAVA_HOME_KEY = "java.home";
	private static final String USER_DIR_KEY = "user.dir";

	public static void main(String[] args) {
		
		System.out.println( "-----------------------------------------------------------------------------" );
		System.out.println( "MessageServer" );
		System.out.println( "Version：1.0.0.0");
		System.out.println( "Build：" + "0033" );
		System.out.println( "(c) Copyright 2009 Example Corp.All Rights Reserved.");		
		System.out.println( "User Environment: "); 
		System.out.println( "JAVA_VENDOR=" + System.getProperty("java.vendor"));
		System.out.println( "JAVA_VERSION=" + System.getProperty("java.version"));
		System.out.println( "JAVA_HOME=" + System.getProperty("java.home"));		
	    System.out.println( "OS_NAME=" + System.getProperty("os.name"));
	    System.out.println( "OS_VERSION=" + System.getProperty("os.version"));
	    System.out.println( "FILE_ENCODING=" + System.getProperty("file.encoding"));			   
	    // Falls back to user.region when user.country is not set.
	    System.out.println( "USER_COUNTRY=" + (System.getProperty("user.country") == null ? System.getProperty("user.region") : System.getProperty("user.country")));	
	    System.out.println( "USER_DIR=" + System.getProperty("user.dir"));
	    System.out.println( "USER_HOME=" + System.getProperty("user.home"));
	    System.out.println( "USER_LANGUAGE=" + System.getProperty("user.language"));
	    System.out.println( "USER_NAME=" + System.getProperty("user.name"));
	    

		Main app = new Main();
		// All paths are relative to the directory the JVM was started from.
		String messageServerHome = System.getProperty("user.dir") + File.separator;
		// The trailing semicolon ends the config entry, because libDir is appended straight after
		// it.
		String confDir = messageServerHome + "config;";
		String libDir = messageServerHome+ "lib"+File.separator;
		String classesDir = messageServerHome + "classes" + File.separator;
		// Joined with ';' on every platform, since addClassPathList splits on that character
		// alone.
		String classPath = classesDir+";"+confDir+libDir+"log4j-1.2.8.jar;"+libDir+"message-server-1.0.jar;" + libDir + "web/jetty-6.1.9.jar;"
				+ libDir + "web/jetty-util-6.1.9.jar;" + libDir
				+ "web/jasper-6.0.20.jar;" + libDir
				+ "web/tomcat-6.0.20-juli.jar;" + libDir
				+ "web/jasper-6.0.20-el.jar;" + libDir
				+ "web/jasper-6.0.20-jdt.jar;" + libDir
				+ "db/derby-10.4.2.1.jar;"+libDir+"javaee.jar";

		System.out.println("JAVA_CLASS_PATH=" +   classPath);

		System.out.println( "-----------------------------------------------------------------------------" );

		
		app.addClassPathList(classPath);

		try {
			ClassLoader cl = app.getClassLoader();
			Thread.currentThread().setContextClassLoader(cl);

			Class task = cl.loadClass("com.dc.messageserver.core.impl.Main");
			Method mainMethod = task.getMethod("main",
					new Class[] { String[].class });
			// The target main receives a two-element array whose entries are both null.
			Object[] obj = { new String[] { null, null } };
			mainMethod.invoke(null, obj);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("unchecked")
	public void addClassPath(File classpath) {
		MessageServerClassPath.add(classpath);
	}

	public void addClassPathList(String classPath) {

		if (classPath == null || classPath.length() <= 0) {
			return;
		}

		// String.split drops trailing empty strings, so a final ';' adds no entry.
		String[] entries = classPath.split(";");
		for (int i = 0; i < entries.length; i++) {
			addClassPath(new File(entries[i]));
		}
	}

	@SuppressWarnings("unchecked")
	public ClassLoader getClassLoader() throws MalformedURLException {
		// Built once; paths added after this call are ignored.
		if (this.classLoader == null) {
			this.classLoader = Main.class.getClassLoader();
			// With no paths the launcher's own loader is returned; otherwise it becomes the
			// parent, so under parent-first lookup its classes win over the listed entries.
			if (!MessageServerClassPath.isEmpty()) {

				ArrayList<URL> urls = new ArrayList<URL>();
				Iterator iter = MessageServerClassPath.iterator();
				while (iter.hasNext()) {
					File dir = (File) iter.next();
					// An existing directory yields a URL ending in '/', which URLClassLoader reads
					// as a class directory; other entries are read as jars.
					urls.add(dir.toURL());
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				classLoader = new URLClassLoader(u,
						this.classLoader);
			}
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return classLoader;
	}

}
