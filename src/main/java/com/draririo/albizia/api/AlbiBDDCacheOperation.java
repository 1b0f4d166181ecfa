/*
 * An operation cache for BDD work, keyed by an operation code and operand ids. Node results and
 * double results are stored separately, and there are timed variants that are used together with
 * changeTime. The lookup methods only report a hit as a boolean; getCacheBDD and getCacheDouble
 * are the accessors for a result value.
 */
package com.draririo.albizia.api;

public interface AlbiBDDCacheOperation
{
  /**
   * Every code below is a distinct prime, from 2 up to 197, and each fits in a char; the
   * int-taking methods accept them by widening.
   */
  static final char CACHE_ITE      = 2; 
  static final char CACHE_AND      = 3;
  static final char CACHE_OR       = 5;
  static final char CACHE_XOR      = 7;
  static final char CACHE_EXIST    = 11;
  static final char CACHE_COFACTOR = 13;
  static final char CACHE_COFACTOR_EXCLUSIF = 17;
  
  static final char CACHE_PAND   = 19;
  static final char CACHE_PTRUNCATED   = 23;
  
  static final char CACHE_SUBSET1   = 29;
  static final char CACHE_SUBSET0   = 31;
  static final char CACHE_CHANGE   = 37;

  static final char CACHE_UNION   = 41;
  static final char CACHE_INTERSECT   = 43;
  static final char CACHE_DIFF   = 47;
  static final char CACHE_WITHOUT   = 53;
  
  static final char CACHE_SIZE        = 59;

  static final char CACHE_PR   = 127;
  static final char CACHE_CPR  = 131;
  static final char CACHE_CQR  = 137;
  static final char CACHE_MIF1 = 139;
  static final char CACHE_MIF2 = 149;
  static final char CACHE_MIF3 = 151;
  
  static final char CACHE_PRAND = 157;

  static final char CACHE_UFI        = 163;  
  /**
   * CACHE_FRAND uses 197, which is out of ascending order with its neighbours; new codes must
   * still avoid every value already in use.
   */
  static final char CACHE_FRAND      = 197;    

  static final char CACHE_ZPI = 167;
  static final char CACHE_ZPI_TR = 173;

  static final char CACHE_ZMCS = 179;
  static final char CACHE_ZMCS_TR = 181;

  static final char CACHE_ZSOP = 191;
  static final char CACHE_ZCOUNT = 193;
  
  void clear();
  
  int getCacheBDD();
  
  double getCacheDouble();
  

  /**
   * The ITE variant takes three node ids and no operation code.
   */
  boolean lookupITE(int idF, int idG, int idH);
  
  void insertITE(int idF, int idG, int idH, int key);
  
  /**
   * The param slot lets one operation code be cached separately for each parameter value.
   */
  boolean lookup(int op, int bddA, int bddB, int param);

  void insert(int op, int bddA, int bddB, int param, int bddR);
    
  boolean lookupDouble(int op, int bddA, int bddB);
    
  void insertDouble(int op, int bddA, int bddB, double result);

  void changeTime();
  
  /**
   * The timed methods take the char code directly rather than an int.
   */
  boolean lookupTimed(char op, int idF, int idG, int idH);
  
  void insertTimed(char op, int idF, int idG, int idH, int key);
    
  boolean lookupDoubleTimed(char op, int idF, int idG);
    
  void insertDoubleTimed(char op, int idF, int idG, double doub);
  
}
