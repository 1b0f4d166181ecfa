package com.draririo.albizia.expression;

/**
 * An expression whose lambda can be scaled by a factor expression
 *
 */

public interface ExpressionWithLambda {
    boolean isRealExpressionWithLambda();
    /**
     * Per the type comment, the factor expression scales this expression's lambda.
     */
    void setFactorLambda(Expression factor);
}
