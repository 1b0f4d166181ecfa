package com.draririo.albizia.examples;

import com.draririo.albizia.api.AlbiComputeIF;
import com.draririo.albizia.api.AlbiComputePr;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiResultHandler;
import com.draririo.albizia.api.AlbiResultMagn;
import com.draririo.albizia.api.AlbiResultTime;
import com.draririo.albizia.api.AlbiTrieListener;
import com.draririo.albizia.compute.ResultMagn;
import com.draririo.albizia.compute.ResultMagnProxyNoTimes;
import com.draririo.albizia.compute.ResultMagnTrie;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is an implementaion of an{@link AlbiTrieListener} to compute
 * <ul>
 * <li>min(magn(syst(num(quantile)))), [i <- quantiles] </li>
 * <li>mean(magn(syst(num(quantile)))), [i <- quantiles] </li>
 * <li>min(magn(syst(comp(num(quantile)))), [i <- quantiles] </li>
 * <li>mean(magn(syst(comp(num(quantile)))), [i <- quantiles] </li>
 * </ul>
 * or
 * <ul>
 * <li>min(magn(com(num(quantile)))), [i <- quantiles] </li>
 * <li>mean(magn(com(num(quantile)))), [i <- quantiles] </li>
 * </ul>
 */
public class ResultTriesComputerTimes implements AlbiTrieListener {

    /**
     * Number of quantiles.
     */
    int _quantiles;

    /**
     * First times (simulation first step).
     */
    double _firstTime;
    
    /**
     * Last times (simulation mission time).
     */
    double _lastTime;

    /**
     * Constructor with quantiles.
     * @param nbrQuantiles number of quantile
     * @param firstTime first time
     * @param lastTime last time
     */
    public ResultTriesComputerTimes(int nbrQuantiles, double firstTime, double lastTime) {
        _quantiles = nbrQuantiles;

        _firstTime = firstTime;
        _lastTime = lastTime;
    }

    /**
     * Get time result for a magnitude and a system.
     * @param magn magnitude
     * @param syst system name
     * @return result with results
     */
    public AlbiResultTime getTimeResult(AlbiComputePr.PrMagnitude magn, String syst) {
        // Key is "magn(syst)", or "magn(syst,comp)" with a component: P, S, C gives "P(S,C)". Null
        // when no value was played for that key.
        String key = constructKey(magn.toString(), syst, null);
        return _data.get(key);
    }

    /**
     * Get time result for a magnitude, a system and a component belong to system.
     * @param magn magnitude
     * @param syst system name
     * @param comp component id
     * @return result with results
     */
    public AlbiResultTime getTimeResult(AlbiComputeIF.IFMagnitude magn, String syst, String comp) {
        String key = constructKey(magn.toString(), syst, comp);
        return _data.get(key);
    }

    /**
     * Get the last mission time.
     * @return last mission time
     */
    public double getLastTime() {
        return _lastTime;
    }

    /**
     * Proxy on result magnitude without get times min and max;
     */
    class ResultMagnProxyTries extends ResultMagnProxyNoTimes {

        ResultMagnProxyTries(ResultMagn delegate) { super(delegate); }

        @Override
        protected int getQuantiles() { return _quantiles; }

    }

    /**
     * Values to store.
     */
    class TimesValues implements AlbiResultTime {

        /**
         * System name.
         */
        String _syst;

        /**
         * Component id or null.
         */
        String _comp;

        /**
         * Magnitude.
         */
        String _magn;

        /**
         * Result with minimum value.
         */
        ResultMagnTrie _min;

        /**
         * Result with maximum value.
         */
        ResultMagnTrie _max;

        /**
         * Result with sum value.
         */
        ResultMagnTrie _sum;

        /**
         * Result with mean value.
         */
        ResultMagnTrie _mean;

        /**
         * Proxie with minimum value.
         */
        ResultMagnProxyNoTimes _minProxy;

        /**
         * Proxie with maximum value.
         */
        ResultMagnProxyNoTimes _maxProxy;

        /**
         * Proxie with mean value.
         */
        ResultMagnProxyNoTimes _meanProxy;

        /**
         * Proxie with sum value.
         */
        ResultMagnProxyNoTimes _sumProxy;

        /**
         * Previous value.
         */
        private double _prevValue;

        /**
         * Constructor
         * @param magn magntude
         * @param syst system name
         * @param comp component or null
         */
        TimesValues(String magn, String syst, String comp) {
            _syst = syst;
            _comp = comp;
            _magn = magn;
            // Min, max, sum and mean each keep their own trie with the listener's quantile count.
            _min = new ResultMagnTrie(_quantiles);
            _max = new ResultMagnTrie(_quantiles);
            _sum = new ResultMagnTrie(_quantiles);
            _mean = new ResultMagnTrie(_quantiles);
            _minProxy = new ResultMagnProxyTries(_min);
            _maxProxy = new ResultMagnProxyTries(_max);
            _meanProxy = new ResultMagnProxyTries(_mean);
            _sumProxy = new ResultMagnProxyTries(_sum);
            // NaN until the first time step, where playValue seeds it.
            _prevValue = Double.NaN;
        }

        public double getMinTime() { return _firstTime; }
        public double getMaxTime() { return _lastTime; }
        public AlbiResultMagn getMaxValue() { return _maxProxy; }
        public AlbiResultMagn getMeanValue() { return _meanProxy; }
        public AlbiResultMagn getMinValue() {  return _minProxy; }
        public AlbiResultMagn getSumValue() {  return _sumProxy; }
        /**
         * First time 0 and last time 1000 give a duration of 1000.
         */
        public double getMissionDuration() { return _lastTime-_firstTime; }
    }

    /**
     * Computed time values, keyed by magnitude, system and optional
     * component (see constructKey).
     */
    Map<String, TimesValues>  _data = new HashMap<String, TimesValues>();

    /**
     * Runs before each trie for keys already known; sum must be 0 because playValue only adds to
     * it, while min, max and mean are set again at the first time step.
     */
    public void beginTrie(long num, Collection<? extends AlbiParameter> parameters, Collection<? extends AlbiNode> leaves) throws IOException {
        for ( TimesValues values : _data.values() ) {
            values._min.setValue(Double.MIN_VALUE);
            values._max.setValue(Double.MAX_VALUE);
            values._sum.setValue(0.0);
            values._mean.setValue(0.0);
        }
    }

    /**
     * Records the current values of every key under trie number num; printData later reads their
     * sensibility mean and standard deviation.
     */
    public void endTrie(long num, Object parameter) throws IOException {
        for ( TimesValues values : _data.values() ) {
            values._min.updateTrie(num);
            values._max.updateTrie(num);
            values._sum.updateTrie(num);
            values._mean.updateTrie(num);
        }
    }

    /**
     * Print data values "Result-Name" "Sensibility-Mean" "Sensibility-StD".
     */
    private void printData() {
        for ( TimesValues values : _data.values() ) {
            String key = constructKey(values._magn, values._syst, values._comp);
            System.out.println("Mean(Min (" + key + ")) = " + values._min.getSensibilityMean());
            System.out.println("StdD(Min (" + key + ")) = " + values._min.getSensibilitySD());
            System.out.println("Mean(Max (" + key + ")) = " + values._max.getSensibilityMean());
            System.out.println("StdD(Max (" + key + ")) = " + values._max.getSensibilitySD());
            System.out.println("Mean(Mean(" + key + ")) = " + values._mean.getSensibilityMean());
            System.out.println("StdD(Mean(" + key + ")) = " + values._mean.getSensibilitySD());
            System.out.println("Mean(Sum (" + key + ")) = " + values._sum.getSensibilityMean());
            System.out.println("StdD(Sum (" + key + ")) = " + values._sum.getSensibilitySD());
        }
    }
    
    // **** Result Handler ****

    ResultComputerTimes _resultHandler = new ResultComputerTimes();

    public AlbiResultHandler getResultHandler() { return _resultHandler; }

    public List<String> getResultOrder() { return null; }

    /**
     * Construct key for times data.
     * @param magn magnitude
     * @param syst system name
     * @param comp component or null
     * @return construct key
     */
    String constructKey(String magn, String syst, String comp) {
        StringBuffer sb = new StringBuffer(256); // large size and small content for limit re-alloc
        sb.append(magn).append("(");
        sb.append(syst);
        if ( comp != null )
            sb.append(",").append(comp);
        sb.append(")");
        return sb.toString();
    }

    // *** IMPLEMENATION

    /**
     * Result data handler.
     */
    class ResultComputerTimes implements AlbiResultHandler {
        /**
         * Current time.
         */
        double _curTime;

        /**
         * Previous time.
         */
        double _prevTime;

        /**
         * Current value.
         */
        double _curValue;

        /**
         * Current system name.
         */
        String _syst;

        /**
         * Current component name or null.
         */
        String _comp;

        /**
         * Current magnitude name.
         */
        String _magn;

        public ResultComputerTimes() {}

        public void startDocument() throws IOException { /* do nothing */ }
        
        public void startElement(String element, Object param) throws IOException {
            // Time, Magnitude, System and Component set the context used by playValue; each keeps
            // its last value until the same element sets it again, so a component stays current
            // until a Component element changes it.
            if ( element.equals("Time") ) {
                // set current time
                _curTime = ((Double) param).doubleValue();
            } else if ( element.equals("Magnitude") ) {
                // set current magnutude
                _magn = param.toString();
            } else if ( element.equals("System") ) {
                // set current system
                _syst =(String) param;
            } else if ( element.equals("Component") ) {
                // set current component or null
                _comp =(String) param;
            }
            else {
                assert false; // unbelieved
            }
        }

        public void playValue(AlbiResultMagn result) throws IOException {
            String key = constructKey(_magn, _syst, _comp);
            TimesValues values = _data.get(key);
            if ( values == null ) {
                // Values for a key are created on the first value played for it.
                values = new TimesValues(_magn,_syst,_comp);
                _data.put(key, values);
            }
            // Exact equality: the first step must carry exactly _firstTime, and it seeds min, max,
            // mean and the previous value.
            if ( _curTime == _firstTime ) {
                // Init first time values
                values._min.setValue(result.getValue());
                values._max.setValue(result.getValue());
                values._mean.setValue(result.getValue());
                values._prevValue = result.getValue();
            }
            else {
                // compute     
                assert _prevTime >= 0 && _curTime > _prevTime;
                double value = result.getValue();
                if ( values._min.getValue() > value )
                    values._min.setValue(value);
                if ( values._max.getValue() < value )
                    values._max.setValue(value);
                // Trapezoid rule: previous value 2, value 4 and a step of 10 add 0.5*(4+2)*10 = 30
                // to the sum.
                values._sum.setValue(values._sum.getValue() + 0.5*(value+values._prevValue) * (_curTime-_prevTime));
                // Mean is the area over elapsed time: area 30 at time 10 from first time 0 gives
                // 3.
                values._mean.setValue(values._sum.getValue() / (_curTime-_firstTime));
                // update old value
                values._prevValue = value;
            }
        }

        public void endElement(String element, Object param) throws IOException {
            if ( element.equals("Time") ) {
                // set previous time
                _prevTime = _curTime;
            }
        }

        public void endDocument() throws IOException { /* do nothing */ }

        public boolean withDisplay(AlbiResultHandler.Displayable dsp) { return false; }
    }

}
