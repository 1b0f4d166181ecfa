/*
 * Singleton registry of stores keyed by name, kept in insertion order and exposed to callers only
 * as a read-only view. A store is created under a generated or given name, copied from an existing
 * store, or removed; a name already taken makes creation and copying return null. When tracing is
 * on, a new store is wrapped in a TraceStore and its creation is written to the trace stream as
 * Java statements. loadStream reads several stores from a stream, for CECILIA_XML only.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.parser.cecilia.ParserCeciliaStores;
import com.draririo.albizia.store.Store;
import com.draririo.albizia.trace.TraceManager;
import com.draririo.albizia.trace.TraceStore;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Fabrique globale des objets AlbiStore.
 */
public class AlbiStoreFactory
{
  private AlbiStoreFactory()
  {
  }

  // -- ***************************************************************************
  // -- SINGLETON
  // -- ***************************************************************************

  private static AlbiStoreFactory __INSTANCE = new AlbiStoreFactory();

  public static AlbiStoreFactory getInstance()
  {
    return __INSTANCE;
  }

  // -- ***************************************************************************
  // -- STORES
  // -- ***************************************************************************

  private Map<String, AlbiStore> _realStores = new LinkedHashMap<String, AlbiStore>();

  /**
   * Live view: it shows later additions and removals, while put or remove through it throws
   * UnsupportedOperationException.
   */
  private Map<String, AlbiStore> _accessStores = Collections.unmodifiableMap(_realStores);

  public Map<String, AlbiStore> getStores()
  {
    return _accessStores; // liste non modifiable
  }

  // -- ***************************************************************************
  // -- STORE
  // -- ***************************************************************************

  private Random _randomStores = new Random();

  public static Pattern PATTERN_DEFAULT_STORE_NAME = Pattern.compile("Store-[0-9]+-[0-9]+");

  public AlbiStore createStore()
  {
    // Builds a name of the form "Store-<millis>-<random>", for example "Store-12345-678"; if that
    // name is already taken the call returns null.
    StringBuilder sb = new StringBuilder(128);

    sb.append("Store-");
    sb.append(System.currentTimeMillis());
    sb.append("-");
    sb.append(Math.abs(_randomStores.nextLong()));

    return createStore(sb.toString());
  }

  /**
   * Créé un objet nommé.
   */
  public AlbiStore createStore(String name)
  {
    // An existing name yields null without reporting an error, and the store already registered
    // under it is left untouched.
    if (_realStores.containsKey(name)) return null;

    AlbiStore store = new Store();

    store.setName(name);

    if (TraceManager.getInstance().withTrace()) {
      TraceManager traceMng = TraceManager.getInstance();

      PrintStream traceStream = traceMng.getStream();
      String nameStore = traceMng.createName("store");

      TraceStore traceStore = new TraceStore(store, nameStore, traceStream, traceMng.getDefaultStack());

      // The trace is written as Java source that replays this creation, followed by the
      // declaration of a matching error handler.
      traceStream.println("  AlbiStore " + nameStore + " = AlbiStoreFactory.getInstance().createStore(\"" + name + "\");");
      traceMng.putNameOf(traceStore, nameStore);

      {
        String nameError = traceMng.createName("hError");
        AlbiErrorHandler hError = new AlbiErrorHandler();

        traceStream.println("  AlbiErrorHandler " + nameError + " = new AlbiErrorHandler();");
        traceMng.putNameOf(hError, nameError);
        traceStore.setErrorHandler(nameError);
      }

      // The wrapper, not the inner store, is registered and returned, so every later call on this
      // store passes through the trace.
      store = traceStore;
    }
    _realStores.put(name, store);
    return store;
  }

  public boolean deleteStore(AlbiStore store)
  {
    // The two-argument remove deletes the entry only if the store's current name maps to an equal
    // store, so a store renamed after registration is not removed.
    boolean result = _realStores.remove(store.getName(), store);

    if (!result) {
      Logger.getLogger(AlbiStoreFactory.class.getName()).warning("Unknown Store : " + store.getName());
    }

    return result;
  }

  public AlbiStore duplicateStore(AlbiStore source, String clonedName)
  {
    if (_realStores.containsKey(clonedName)) return null;

    AlbiStore store = source.getCopy();

    if (store == null) return null;

    store.setName(clonedName);
    // The copy is registered as returned, without the trace wrapping that createStore applies.
    _realStores.put(clonedName, store);
    return store;
  }

  // -- ***************************************************************************
  // -- LOADER
  // -- ***************************************************************************

  public Map<String, AlbiStore> loadStream(AlbiStore.Format format, final InputStream input, final String locator, AlbiErrorHandler error)
  {
    // Only CECILIA_XML is handled, by a parser returning its own name-to-store map; any other
    // format records a non-warning error naming the format and returns null.
    if (format == AlbiStore.Format.CECILIA_XML) {
      ParserCeciliaStores parser = new ParserCeciliaStores(locator, error);
      return parser.parse(input);
    }

    // -- force une erreur
    error.addError(new AlbiError() {
      @Override
      public boolean isWarning()
      {
        return false;
      }

      @Override
      public String getMessag()
      {
        return "Format inconnu " + format.toString();
      }

      @Override
      public String getCurrent()
      {
        return null;
      }
    });
    return null;
  }
}
