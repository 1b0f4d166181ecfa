package com.draririo.albizia.api;

/**
 * Contrat des donnees sur les parametres d'une AlbiStore.
 */
public interface AlbiParameter extends AlbiExpression, AlbiData
{
  /**
   * A parameter is an expression itself and also exposes the expression it holds.
   */
  public AlbiExpression getExpression();
}
