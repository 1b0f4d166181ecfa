package com.draririo.albizia.api;

/**
 * Definition d'une expression liee a une modelisation de Markov.
 */
public interface AlbiExpressionMarkov extends AlbiExpression
{
  /**
   * Gives the Markov model this expression is tied to.
   */
  public AlbiMarkov getMarkStore();
}
