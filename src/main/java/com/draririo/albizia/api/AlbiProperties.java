/*
 * Gives typed access to calculation properties by key, with a default supplied by the caller.
 * Default ignores the key and returns each default unchanged. DecodeProperties keeps the raw
 * strings given to setProperty and caches the decoded value of each key on its first read, so
 * later reads skip parsing. setProperty drops the cached value for its key, so the next read
 * decodes the new string.
 */
package com.draririo.albizia.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Contrat de propriete de calcul.
 */
public interface AlbiProperties
{
  public boolean getBooleanProperty(String key, boolean defaultValue);

  public int getIntegerProperty(String key, int defaultValue);

  public double getDoubleProperty(String key, double defaultValue);

  /** Defaut qui retourne les defauts. */
  public static class Default implements AlbiProperties
  {
    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
      return defaultValue;
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue)
    {
      return defaultValue;
    }

    @Override
    public double getDoubleProperty(String key, double defaultValue)
    {
      return defaultValue;
    }
  }

  /** implementation de reference. */
  public static class DecodeProperties implements AlbiProperties
  {
    /**
     * Raw strings as set; a key is absent when it was never set or was last set to null.
     */
    private Map<String, String> _properties = new HashMap<String, String>();
    /**
     * Holds a Boolean, Integer or Double per key, depending on which getter read the key first;
     * the three getters share this map, so a key must be read through one getter until setProperty
     * clears it, or the cast in another getter fails.
     */
    private Map<String, Object> _decodeProperties = new HashMap<String, Object>();

    public boolean withProperty(String key)
    {
      return _properties.containsKey(key);
    }

    public void setProperty(String key, String value)
    {
      if (value == null) {
        _properties.remove(key);
      }
      else {
        _properties.put(key, value);
      }
      _decodeProperties.remove(key);
    }

    @Override
    public String toString()
    {
      return _properties.toString();
    }

    @Override
    public boolean getBooleanProperty(String key, boolean defaultValue)
    {
      Object decode = _decodeProperties.get(key);

      if (decode != null) {
        return ((Boolean) decode).booleanValue();
      }

      boolean result = defaultValue;
      String value = _properties.get(key);

      if (value != null) {
        // Only "true" in any letter case gives true; any other stored string, such as "yes" or
        // "1", gives false rather than the default.
        result = value.equalsIgnoreCase("true");
      }

      // The default is cached too: after a first read with default false and no stored string, a
      // later call with default true still returns false.
      _decodeProperties.put(key, result);

      return result;
    }

    @Override
    public int getIntegerProperty(String key, int defaultValue)
    {
      Object decode = _decodeProperties.get(key);

      if (decode != null) {
        return ((Integer) decode).intValue();
      }

      int result = defaultValue;
      String value = _properties.get(key);

      if (value != null) {
        try {
          // Integer.decode also accepts hexadecimal and octal forms, so "0x10" gives 16 and "010"
          // gives 8.
          result = Integer.decode(value).intValue();
        }
        catch (NumberFormatException e) {
          // rien a faire de plus, conserve la valeur par defaut.
        }
      }

      // An unparsable string caches the default, so later reads of this key keep returning it
      // until setProperty is called again.
      _decodeProperties.put(key, result);
      return result;
    }

    @Override
    public double getDoubleProperty(String key, double defaultValue)
    {
      Object decode = _decodeProperties.get(key);

      if (decode != null) {
        return ((Double) decode).doubleValue();
      }

      double result = defaultValue;
      String value = _properties.get(key);

      if (value != null) {
        try {
          result = Double.parseDouble(value);
        }
        catch (NumberFormatException e) {
          // rien a faire de plus, conserve la valeur par defaut.
        }
      }

      _decodeProperties.put(key, result);

      return result;
    }
  }
}
