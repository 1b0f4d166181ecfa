package com.draririo.albizia.api;

import com.draririo.albizia.api.markov.AlbiMarkovCompute;

import java.util.List;

/**
 * Donnees d'une modelisation de Markov.
 */
public interface AlbiMarkov extends AlbiData
{
  /**
   * Each accessor below takes a graph index and returns that graph's expressions: transitions,
   * availability and initial probabilities.
   */
  public AlbiMarkovCompute createCompute();

  /** rend les transitions du Graph. */
  public List<AlbiExpression> getTransitionsOfGraph(int graph);

  /** rend les disponibilites "availability". */
  public List<AlbiExpression> getAvailability(int graph);

  /** rend les probabilites initiales. */
  public List<AlbiExpression> getInitialProbability(int graph);
}
