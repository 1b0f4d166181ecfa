/*
 * Finds concrete classes assignable to a given base type inside a package on the class path and
 * passes each one to the subclass's action. examineFromClassPath asks the class loader for every
 * resource URL of the package. It sends file URLs to a recursive directory walk and jar URLs to a
 * zip scan, and both filter through isUnit. Jar and package pairs already scanned are remembered
 * in _jarPathSet for the life of the instance.
 */
package com.draririo.albizia.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.TestCase;

abstract class ListClass
{
	private Class<?> _motherClass;

	public ListClass(Class<?> motherClass)
	{
		_motherClass = motherClass;
	}

	protected abstract void action(Class<?> goodClass);

	public void examineFromClassPath(String packageName)
	{
		// Two forms are needed: the platform separator for matching inside absolute file paths,
		// and '/' for the resource lookup.
		final String packageFileName = packageName.replace('.', File.separatorChar);
		packageName = packageName.replace('.', '/');
		try
		{
			Enumeration<URL> e = getClass().getClassLoader().getResources(packageName);
			while (e.hasMoreElements())
			{
				URL url = e.nextElement();
				String protocol = url.getProtocol();
				if (protocol.equals("file"))
				{
					String fileName = url.getFile();
					// The URL's file part is percent-encoded, for example a space as %20, so it is
					// decoded before a File is built from it.
					examineFromDirectory(new File(URLDecoder.decode(fileName, "UTF-8")), packageFileName);
					continue;
				}
				if (protocol.equals("jar"))
				{
					examineFromJar(url);
					continue;
				}
				// Any other protocol aborts the scan; RuntimeExceptions are rethrown below, while
				// checked exceptions are only printed.
				throw new RuntimeException("Unknow protocole : " + protocol);
			}
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Directories are accepted so that the walk can recurse. A file passes only if it ends in
	 * .class and its full absolute path has no '$' anywhere.
	 */
	private static final FileFilter __filter = new FileFilter()
	{
		public boolean accept(File pathname)
		{
			if (pathname.isDirectory())
				return true;
			if (!pathname.isFile())
				return false;
			String path = pathname.getAbsolutePath();
			if (!path.endsWith(".class"))
				return false;
			if (path.indexOf('$') >= 0)
				return false;
			return true;
		}
	};

	private void examineFromDirectory(File directory, String packageFileName)
	{
		// Holds the last class name tried, so the error messages can report it.
		String name = "<unknow>";
		if (!directory.isDirectory())
			return;
		try
		{
			File files[] = directory.listFiles(__filter);
			for (int i = 0; i < files.length; i++)
			{
				File file = files[i];
				if (file.isDirectory())
				{
					examineFromDirectory(file, packageFileName);
				}
				else
				{
					name = file.getAbsolutePath();
					// The class name starts at the first occurrence of the package path, e.g.
					// .../classes/com/draririo/albizia/util/Foo.class gives
					// com.draririo.albizia.util.Foo.
					int pos = name.indexOf(packageFileName);
					if (pos == -1)
						continue;
					name = name.substring(pos, name.length() - ".class".length());
					name = name.replace(File.separatorChar, '.');
					Class<?> plugin = getClass().getClassLoader().loadClass(name);
					if (!isUnit(plugin))
						continue;
					action(plugin);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("ClassNotFoundException from classname [" + name + "] during examine directory ["
			        + directory + "] : " + e.getMessage(), e);
		}
		catch (NoClassDefFoundError ex)
		{
			throw new RuntimeException("NoClassDefFoundError from classname [" + name
			        + "] during examine directory [" + directory + "] : " + ex.getMessage(), ex);
		}
	}

	private Set<String> _jarPathSet = new HashSet<String>();

	private void examineFromJar(URL url)
	{
		String name = "<unknow>";
		// A jar URL file looks like file:/lib/x.jar!/com/draririo/albizia. The text between the first
		// ':' and the '!' is the jar path.
		String jarName = url.getFile();
		// The text after the '!/' is the package path; only entries under it are examined.
		String packagePath = jarName.substring(jarName.indexOf('!') + 2);
		// The trailing slash stops a prefix such as a/b from matching entries under a/bc.
		if (!packagePath.endsWith("/"))
			packagePath += "/";
		jarName = jarName.substring(jarName.indexOf(':')+1);
		jarName = jarName.substring(0, jarName.indexOf('!'));
		// Each jar is read at most once per instance for a given package, even across several
		// examineFromClassPath calls.
		if(_jarPathSet.contains(jarName + "!/" + packagePath))
		{
			System.err.println("already examine Jar ["+jarName+"]");
			return;
		}
		_jarPathSet.add(jarName + "!/" + packagePath);
		try
		{
			// The jar path is rebuilt as a file URI so that File(URI) can resolve it, including
			// any percent escapes.
			URI uri = new URI("file:"+jarName);
			ZipFile zipFile = new ZipFile(new File(uri));
			try
			{
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while (e.hasMoreElements())
			{
				ZipEntry entry = e.nextElement();
				name = entry.getName();
				if (!name.startsWith(packagePath))
					continue;
				if (!name.endsWith(".class"))
					continue;
				if (name.indexOf('$') >= 0)
					continue;
				// An entry such as com/x/Foo.class becomes the class name com.x.Foo.
				name = name.substring(0, name.length() - ".class".length());
				name = name.replace('/', '.');
				Class<?> plugin = getClass().getClassLoader().loadClass(name);
				if (!isUnit(plugin))
					continue;
				action(plugin);
			}
			}
			finally
			{
				// The zip is closed even when loading a class or running action throws.
				zipFile.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("IOException from examine Jar ["+jarName+"] : " + e.getMessage(), e);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("ClassNotFoundException from classname [" + name + "] during examine Jar ["+jarName+"] : "
			        + e.getMessage(), e);
		}
		catch (NoClassDefFoundError e)
		{
			throw new RuntimeException("NoClassDefFoundError from classname [" + name
			        + "] during examine Jar ["+jarName+"] : " + e.getMessage(), e);
		}
		catch (URISyntaxException e)
		{
			throw new RuntimeException("URISyntaxException from convert Jar [" + jarName + "] : " + e.getMessage(), e);
		}
	}

	/**
	 * Accepts the base type itself or any subtype, but rejects abstract ones. Interfaces carry the
	 * abstract modifier, so they are rejected as well.
	 */
	private boolean isUnit(Class<?> cl)
	{
		if (!_motherClass.isAssignableFrom(cl))
			return false;
		if (Modifier.isAbstract(cl.getModifiers()))
			return false;
		return true;
	}

	/**
	 * Demo run that prints every concrete TestCase subclass under com.draririo.albizia.
	 */
	public static void main(String[] args)
	{
		ListClass lc = new ListClass(TestCase.class)
		{
			@Override
			protected void action(Class<?> goodClass)
			{
				System.out.println(goodClass.getName());
			}
		};
		lc.examineFromClassPath("com.draririo.albizia");
	}
}
