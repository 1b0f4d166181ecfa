package com.draririo.albizia.api;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Ecoute de l'evenementiel d'un index.
 */
public interface AlbiTrieListener
{
  /**
   * beginTrie and endTrie both take a loop id, so a listener can match an end to its start.
   */
  public void beginTrie(long loopid, final Collection<? extends AlbiParameter> parameters, final Collection<? extends AlbiNode> data) throws IOException;

  public AlbiResultHandler getResultHandler();

  // -- la liste des resultats doit etre cohérente.
  public List<String> getResultOrder();

  public void endTrie(long loopid, Object totalResult) throws IOException;
}
