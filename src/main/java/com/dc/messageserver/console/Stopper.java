/*
 * Launches the server's stop client through a separate class loader. main prints version and
 * environment details, then builds a ';'-separated list of the config directory and library jars
 * under the working directory and registers each entry through addClassPathList. getClassLoader
 * wraps those entries in a URLClassLoader, and main uses that loader to load MainStopper
 * reflectively and call its main with a host and port. Entries must be added before the first
 * getClassLoader call, because the loader is created once and cached.
 */
package com.dc.messageserver.console;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ReflectionException;

public class Stopper {
	
    private ClassLoader classLoader;
    /**
     * Keeps insertion order and drops duplicate File entries; this order becomes the search order
     * of the URLClassLoader.
     */
    private Set<File> MessageServerClassPath = new LinkedHashSet<File>(5);
	private static final String USER_HOME_KEY = "user.home";
	private static final String JAVA_HOME_KEY = "java.home";
	private static final String USER_DIR_KEY = "user.dir";
	
    public static void main(String args[])throws MalformedObjectNameException,NullPointerException, IOException, InstanceNotFoundException,
			MBeanException, ReflectionException{
		
        System.out.println("-----------------------------------------------------------------------------");
	    System.out.println("MessageServer");
	    System.out.println("Version：1.0.0.0");
	    System.out.println("Build：0020");
	    System.out.println("(c) Copyright 2009 Example Corp.All Rights Reserved.");
	    System.out.println("User Environment: ");
	    System.out.println("JAVA_VENDOR="+System.getProperty("java.vendor"));
	    System.out.println("JAVA_VERSION="+System.getProperty("java.version"));
	    System.out.println("JAVA_HOME="+System.getProperty("java.home"));
	    System.out.println("OS_NAME="+System.getProperty("os.name"));
	    System.out.println("OS_VERSION="+System.getProperty("os.version"));
	    System.out.println("FILE_ENCODING="+System.getProperty("file.encoding"));
	    System.out.println("USER_COUNTRY="+(System.getProperty("user.country")==null?System.getProperty("user.region"):System.getProperty("user.country")));
	    System.out.println("USER_DIR="+System.getProperty("user.dir"));
	    System.out.println("USER_HOME="+System.getProperty("user.home"));
	    System.out.println("USER_LANGUAGE="+System.getProperty("user.language"));
	    System.out.println("USER_NAME="+System.getProperty("user.name"));
		Stopper stopper = new Stopper();
		// All paths are built from the working directory, so the config directory and jars are
		// found only when the stopper is started from the server's home directory.
		String messageServerHome = System.getProperty("user.dir")+"/";
		String confDir = messageServerHome+"config;";
		String libDir = messageServerHome+"lib/";
		String classPath = confDir+
		                   libDir+"log4j-1.2.8.jar;"+
		                   libDir+"message-server-1.0.jar;"+
		                   libDir+"web/jetty-6.1.9.jar;"+
		                   libDir+"web/jetty-util-6.1.9.jar;"+
		                   libDir+"web/jasper-6.0.20.jar;"+
		                   libDir+"web/tomcat-6.0.20-juli.jar;"+
		                   libDir+"web/jasper-6.0.20-el.jar;"+
		                   libDir+"web/jasper-6.0.20-jdt.jar;"+
		                   libDir+"javaee.jar";
		System.out.println("JAVA_CLASS_PATH="+classPath);
		System.out.println("-----------------------------------------------------------------------------");
		stopper.addClassPathList(classPath);
		try {
			ClassLoader cl = stopper.getClassLoader();
			// 设置主线程的classLoader
			Thread.currentThread().setContextClassLoader(cl);
			Class<?> task = cl.loadClass("com.dc.messageserver.console.MainStopper");
			Method mainMethod = task.getMethod("main",new Class<?>[]{String[].class});
			
			String host = null;
			String port = null;
			// For any argument count other than two, MainStopper still receives a two-element
			// array, holding two nulls.
			if(args.length == 2){
		      host = args[0];
		      port = args[1];
			}
			Object[] obj = {new String[]{host,port}};
			// The receiver is null because main is static; the String[] is wrapped in an Object[]
			// so invoke treats it as the single argument instead of spreading its elements.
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
	/**
	 * 
	 * 把一个File对象添加到classPath中
	 * 
	 */
	public void addClassPath(File classpath) {
		MessageServerClassPath.add(classpath);
	}
	/**
	 * 
	 * 把以;为分隔符的文件列表添加到classPath中
	 * 
	 */
	public void addClassPathList(String fileList) {
		// A null or empty list adds nothing, and StringTokenizer skips empty tokens, so repeated
		// or trailing ';' add no entries.
		if (fileList != null && fileList.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(fileList, ";");
			while (tokenizer.hasMoreTokens()) {
				addClassPath(new File(tokenizer.nextToken()));
			}
		}
	}
    /**
     * 得到ClassLoader
     * @return ClassLoader
     * @throws MalformedURLException
     */
	public ClassLoader getClassLoader() throws MalformedURLException {
		// The loader is built on the first call only; entries added afterwards are ignored.
		if (this.classLoader == null) {
			this.classLoader = Stopper.class.getClassLoader();
			// With no entries, Stopper's own loader is returned unchanged. Otherwise the new
			// loader uses it as parent, so classes already visible to Stopper are found there
			// first.
			if (!MessageServerClassPath.isEmpty()) {
				ArrayList<URL> urls = new ArrayList<URL>();

				Iterator<File> iter = MessageServerClassPath.iterator();
				while (iter.hasNext()) {
					File dir = iter.next();
					urls.add(dir.toURL());
				}
				URL[] u = new URL[urls.size()];
				urls.toArray(u);
				this.classLoader = new URLClassLoader(u, this.classLoader);
			}
			Thread.currentThread().setContextClassLoader(this.classLoader);
		}

		return this.classLoader;
	}
}
