/*
 * Expression made of indexed argument expressions, with one argument index reported as the mission
 * time argument.
 */
package com.draririo.albizia.api;

/**
 * Definition d'une expression parsable.
 */
public interface AlbiExpressionParsable extends AlbiExpression
{
  public int getMissionTimeArgIndex();

  public int getNbOfArguments();

  public AlbiExpression getArg(int index);
}
