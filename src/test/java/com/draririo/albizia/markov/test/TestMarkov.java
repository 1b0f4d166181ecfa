package com.draririo.albizia.markov.test;

import com.draririo.albizia.api.markov.AlbiMarkovResult;

/**
 * Prints the state results of a Markov step as tab separated columns.
 */
public final class TestMarkov {

    private TestMarkov() {
    }

    /**
     * Appends '\t' and the probability of each state 1..getStateCount(), with "name=" first when withName.
     */
    public static void printProbabilities(StringBuffer buffer, AlbiMarkovResult result, boolean withName) {
        for (int i = 1; i <= result.getStateCount(); i++) {
            buffer.append('\t');
            if (withName) {
                buffer.append(result.getNameOfState(i)).append('=');
            }
            buffer.append(Double.toString(result.getProbabilityOfState(i)));
        }
    }

    /**
     * Appends '\t' and the sojourn time of each state 1..getStateCount(), with "name=" first when withName.
     */
    public static void printSojournTimes(StringBuffer buffer, AlbiMarkovResult result, boolean withName) {
        for (int i = 1; i <= result.getStateCount(); i++) {
            buffer.append('\t');
            if (withName) {
                buffer.append(result.getNameOfState(i)).append('=');
            }
            buffer.append(Double.toString(result.getSojournTimeOfState(i)));
        }
    }
}
