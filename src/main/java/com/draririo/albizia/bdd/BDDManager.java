/*
 * Holds one merged set of configuration properties and builds three objects from it on first
 * request: the node table and two operation caches. The constructor fills in defaults, then
 * overlays a config file from the working directory if one exists. loadProperties and
 * setProperties merge further entries over these. Each getter reads a class name from its key and
 * instantiates that class by reflection through its no-argument constructor. When the object
 * implements BDDInitialisable, it also receives the whole property set. A property change made
 * after an object exists does not reach it until dispose drops the object and the getter builds a
 * new one.
 */
package com.draririo.albizia.bdd;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiBDDManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Manager of the BDD table and operation caches
 * Initialisation with loadProperties(File) or setProperties(Properties)
 */
public class BDDManager extends AlbiBDDManager
{
	/**
	 * Shared by every creation method. Each per-class setting is keyed by that class's full name
	 * plus a suffix, so the default page limit of the table sits under
	 * com.draririo.albizia.bdd.BDDTable.MaxPage.
	 */
	Properties _properties;
	/**
	 * Keys naming the classes to instantiate, for example
	 * com.draririo.albizia.bdd.BDDManager.BDDTable. Pointing a key at another subclass swaps the
	 * implementation.
	 */
	public static final String KEY_BDDTABLE = BDDManager.class.getName() + ".BDDTable" ;
	public static final String KEY_BDDCACHE = BDDManager.class.getName() + ".BDDHashCache" ;
	public static final String KEY_MIFCACHE = BDDManager.class.getName() + ".BDDMIFCache" ;

	/**
	 * Unchecked, so configuration and reflection failures reach the caller of the first getter
	 * without throws clauses.
	 */
	public class BDDManagerException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		BDDManagerException(String msg)
		{
			super(msg);
		}

		BDDManagerException(String msg, Throwable cause)
		{
			super(msg, cause);
		}
	}

	public interface BDDInitialisable
	{
		void initialise(Properties props);
	}

	public BDDManager()
	{
		verifyProperties();
	}

	/**
	 * Does its work only while no properties exist yet. Defaults are put first so that entries
	 * loaded from the file at the end replace them key by key.
	 */
	private void verifyProperties()
	{
		if(_properties != null)
		{
			return;
		}

		_properties = new Properties();
		String name  ;

		name = BDDTable.class.getName();
		_properties.put(KEY_BDDTABLE, name);
		_properties.put(name + ".MaxPage", "1024");
		_properties.put(name + ".HashTableSize", "32749");
		_properties.put(name + ".HashTableMax", "1048573");
		_properties.put(name + ".HashTableRatio", "0.5");

		name = BDDCacheOperation.class.getName();
		_properties.put(KEY_BDDCACHE, name);
		_properties.put(name + ".Size", "16381");
		_properties.put(name + ".Max", "131071");
		_properties.put(name + ".Ratio", "0.5");

		name = BDDCacheDouble.class.getName();
		_properties.put(KEY_MIFCACHE, name);
		_properties.put(name + ".Size", "16411");
		_properties.put(name + ".Max", "65537");
		_properties.put(name + ".Ratio", "0.5");

		// The path is relative, so it is resolved against the working directory of the process.
		final File configFile = new File("AlbiziaBDDManager.config");
		if(configFile.exists())
		{
			loadProperties(configFile);
		}
	}

	/**
	 * Load properties from a file
	 */
	@Override
	public synchronized void loadProperties(File configFile)
	{
		if(configFile.exists())
		{
			final Properties props = new Properties();
			try (FileReader reader = new FileReader(configFile))
			{
				// load runs before putAll, so a read error leaves the current properties
				// untouched; a missing file is ignored.
				props.load(reader);
				_properties.putAll(props);
			} 
			catch(final IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Set properties
	 */
	@Override
	public synchronized void setProperties(Properties props)
	{
		if(_properties == null)
		{
			_properties = new Properties();
		}
		_properties.putAll(props);
	}

	private Object createObject(Class<?> baseClass, String nameClass)
	{
		Object result=null;
		try
		{
			// Any failure below is wrapped in BDDManagerException by the catch. That includes the
			// two deliberate ClassNotFoundException cases and a class without a no-argument
			// constructor.
			final Class<?> classResult = getClass().getClassLoader().loadClass(nameClass);
			if(baseClass.isAssignableFrom(classResult)== false)
			{
				throw new ClassNotFoundException("Not assignable '" +
						 baseClass.getSimpleName() + "' class : " + nameClass);
			}
			if(Modifier.isAbstract(classResult.getModifiers())==true)
			{
				throw new ClassNotFoundException("Abstract class : " + nameClass);
			}
			final Constructor<?> constructor = classResult.getDeclaredConstructor();
			result = baseClass.cast(constructor.newInstance());
		} catch(Exception exc)
		{
			throw new BDDManagerException("Error during instanciate '" +
					baseClass.getSimpleName() + "'", exc);
		}
		return result;
	}

	private BDDTable createBDDTable()
	{
		final String className = _properties.getProperty(KEY_BDDTABLE);
		if(className==null)
		{
			throw new BDDManagerException("Undeclared property : " + KEY_BDDTABLE);
		}

		final BDDTable result = (BDDTable)createObject(BDDTable.class, className);
		if(BDDInitialisable.class.isAssignableFrom(result.getClass()))
		{
			result.initialise(_properties);
		}
		return result;
	}

	BDDTable _bddTable=null;
	public synchronized BDDTable getBDDTable()
	{
		if(_bddTable==null)
		{
			_bddTable = createBDDTable();
			// Boolean.getBoolean reads a JVM system property. When it is true, all properties are
			// printed once, sorted by key, at first table creation.
			if(Boolean.getBoolean(Resources.PROP_BDDMNG_PROPERTIES)==true)
			{
				final StringBuffer sb = new StringBuffer(1024);
				final Set<String> orderKey = new TreeSet<String>(_properties.stringPropertyNames());
				final Iterator<String> key = orderKey.iterator();
				while(key.hasNext())
				{
					final String sInfo=key.next();
					sb.append(sInfo).append("=").append(_properties.getProperty(sInfo)).append("\n");
				}
				System.out.println(sb.toString());
			}
		}
		return _bddTable;
	}

	private BDDCacheOperationAbstract createBDDCacheOperation(String keyCache)
	{
		final String className = _properties.getProperty(keyCache);
		if(className==null)
		{
			throw new BDDManagerException("Undeclared property : " + keyCache);
		}

		final BDDCacheOperationAbstract result = (BDDCacheOperationAbstract)createObject(BDDCacheOperationAbstract.class, className);
		if(BDDInitialisable.class.isAssignableFrom(result.getClass()))
		{
			((BDDInitialisable)result).initialise(_properties);
		}
		return result;
	}

	BDDCacheOperationAbstract _bddCache=null;
	public synchronized BDDCacheOperationAbstract getBDDCacheOperation()
	{
		if(_bddCache==null)
		{
			_bddCache = createBDDCacheOperation(KEY_BDDCACHE);
		}
		return _bddCache;
	}

	BDDCacheOperationAbstract _mifCache=null;
	public synchronized BDDCacheOperationAbstract getMIFCacheOperation()
	{
		if(_mifCache==null)
		{
			_mifCache = createBDDCacheOperation(KEY_MIFCACHE);
		}
		return _mifCache;
	}

	@Override
	public synchronized void clear()
	{
		// Statistics are printed before the clear below resets the counters; the MIF cache is
		// cleared but not reported.
		if(Boolean.getBoolean(Resources.PROP_ALBI_STATISTICS)==true)
		{
			if(_bddTable != null)
			{
				_bddTable.showStats();
			}
			if(_bddCache != null)
			{
				_bddCache.showStats();
			}
		}

		if(_bddTable != null)
		{
			_bddTable.clear();
		}
		if(_bddCache != null)
		{
			_bddCache.clear();
		}
		if(_mifCache != null)
		{
			_mifCache.clear();
		}
	}

	/**
	 * Unlike clear, dispose drops the references, so the next getter call builds fresh objects
	 * from the current properties.
	 */
	public synchronized void dispose()
	{
		if(_bddTable != null)
		{
			_bddTable.cleanup();
			_bddTable = null;
		}
		if(_bddCache != null)
		{
			_bddCache.clear();
			_bddCache = null;
		}
		if(_mifCache != null)
		{
			_mifCache.clear();
			_mifCache = null;
		}
	}
}
