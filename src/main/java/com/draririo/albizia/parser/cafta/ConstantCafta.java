/*
 * Holds the string and int constants shared by the Cafta reader: report titles, a file extension,
 * field and law indexes, table and column names, gate and event codes, time-unit codes and CCF
 * model codes. A class that implements this interface can use the constants without qualification,
 * and the interface declares no methods. Several groups reuse the same one-letter strings, so each
 * code only has meaning within its own field.
 */
package com.draririo.albizia.parser.cafta;

import java.util.Arrays;
import java.util.List;

public interface ConstantCafta
{
  /**
   * Titles of the three report kinds, compared as text.
   */
  public static final String         FILE_BASICEVENTS           = "Basic Event and Type Code Data Report";
  public static final String         FILE_GATESDESCR            = "Gate Description Report";
  public static final String         FILE_TREELIST              = "Fault Tree List Report";
  /**
   * Extension of database files, including its leading dot.
   */
  public static final String         FILE_DATABASE_EXT          = ".rr";

  /**
   * Zero-based positions, each equal to the number in its name.
   */
  public static final int            FIELD_0                    = 0;
  public static final int            FIELD_1                    = 1;
  public static final int            FIELD_2                    = 2;
  public static final int            FIELD_3                    = 3;
  public static final int            FIELD_4                    = 4;
  public static final int            FIELD_5                    = 5;
  public static final int            FIELD_6                    = 6;
  public static final int            FIELD_7                    = 7;
  public static final int            FIELD_8                    = 8;
  /**
   * Law positions, each equal to the number in its name.
   */
  public static final int            LAW_0                      = 0;
  public static final int            LAW_1                      = 1;
  public static final int            LAW_2                      = 2;
  public static final int            LAW_3                      = 3;
  public static final int            LAW_4                      = 4;
  public static final int            LAW_5                      = 5;
  public static final int            LAW_6                      = 6;
  public static final int            LAW_9                      = 9;

  /**
   * Boolean values spelled as uppercase text.
   */
  public static final String         TRUE                       = "TRUE";
  public static final String         FALSE                      = "FALSE";

  /**
   * Gate type codes. For the last three, the constant names and the codes differ: GATE_NOOM holds
   * "COM", GATE_NAND holds "ANOT" and GATE_NOR holds "ONOT".
   */
  public static final String         GATE_NOT                   = "NOT";
  public static final String         GATE_OR                    = "OR";
  public static final String         GATE_AND                   = "AND";
  public static final String         GATE_XOR                   = "XOR";
  public static final String         GATE_INH                   = "INH";
  public static final String         GATE_PAG                   = "PAG";
  public static final String         GATE_NOOM                  = "COM";
  public static final String         GATE_NAND                  = "ANOT";
  public static final String         GATE_NOR                   = "ONOT";

  /**
   * Holds only NOT, OR, AND and XOR. Arrays.asList gives a fixed-size list, so add or remove
   * throws UnsupportedOperationException.
   */
  public static final List<String> ALL_GATES                = Arrays.asList(GATE_NOT, GATE_OR, GATE_AND, GATE_XOR);

  /**
   * Table names, including the underscore in CAF_CONTROL.
   */
  public static final String         TABLE_BASICEVENT           = "BE";
  public static final String         TABLE_CCF                  = "CCF";
  public static final String         TABLE_CAFCONTROL           = "CAF_CONTROL";
  public static final String         TABLE_GATETREE             = "GT";
  public static final String         TABLE_TREECOMPONENT        = "TC";

  /**
   * A single tab character used as a column separator.
   */
  public static final String         TAB                        = "\t";

  /**
   * Column header names. FIELD_LAW holds "METHOD", and FIELD_CCFGROUP contains a space, so a split
   * on spaces would break it in two.
   */
  public static final String         FIELD_EQU                   = "EQU";
  public static final String         FIELD_NAME                 = "NAME";
  public static final String         FIELD_RATE                 = "RATE";
  public static final String         FIELD_UNITS                = "UNITS";
  public static final String         FIELD_LAW                  = "METHOD";
  public static final String         FIELD_TYPE                 = "TYPE";
  public static final String         FIELD_SYMBOLE              = "SYM";
  public static final String         FIELD_DESC                 = "DESC";
  public static final String         FIELD_RATEDIST             = "RATEDIST";
  public static final String         FIELD_RATEEF               = "RATEEF";
  public static final String         FIELD_CCFGROUP             = "CCF GROUP";

  /**
   * Names of parameters P0 to P3.
   */
  public static final String         PARAM_0                    = "P0";
  public static final String         PARAM_1                    = "P1";
  public static final String         PARAM_2                    = "P2";
  public static final String         PARAM_3                    = "P3";

  /**
   * One-character time-unit codes. MINUTE uses "I" because "M" is MONTH, and THOUSAND_HOURS and
   * MILLION_HOURS are the digits "3" and "6".
   */
  public static final String         SECOND                     = "S";
  public static final String         MINUTE                     = "I";
  public static final String         HOUR                       = "H";
  public static final String         DAY                        = "D";
  public static final String         MONTH                      = "M";
  public static final String         QUARTER                    = "Q";
  public static final String         YEAR                       = "Y";
  public static final String         THOUSAND_HOURS             = "3";
  public static final String         MILLION_HOURS              = "6";

  /**
   * Expected column counts for basic-event, gate-description and gate-input rows.
   */
  public static final int            NUM_COLUMN_BASICEVNT       = 8;
  public static final int            NUM_COLUMN_GATEDESCR       = 2;
  public static final int            NUM_COLUMN_GATEINPUT       = 3;

  /**
   * One-letter event type codes. Some letters repeat in other groups: "I" is also MINUTE and "U"
   * is also LAW_UNIF.
   */
  public static final String         EVENT_UNDEVELOPPED         = "U";
  public static final String         EVENT_TRANSFER             = "T";
  public static final String         EVENT_EXTERNAL             = "E";
  public static final String         EVENT_COND                 = "C";
  public static final String         EVENT_INITIATOR            = "I";
  public static final String         EVENT_DOUBLECIRCLE         = "F";
  public static final String         EVENT_HUMANERROR           = "H";
  public static final String         EVENT_DEVELOPPED           = "D";
  public static final String         EVENT_SPECIALTRANS         = "S";
  public static final String         EVENT_DOUBLEHOUSE          = "X";
  public static final String         EVENT_DOUBLEOVAL           = "Y";
  public static final String         EVENT_DOUBLEARROW          = "Z";
  public static final String         EVENT_TESTMAIN             = "M";
  public static final String         EVENT_COMMENT              = "Q";
  public static final String         EVENT_BASIC                = "B";

  /**
   * Empty-string and single-space values, for comparison and joining.
   */
  public static final String         STRING_EMPTY               = "";
  public static final String         STRING_SPACE               = " ";
  /**
   * CCF model codes in uppercase, unlike the "Alpha" and "beta" names that UtilityLawParser's
   * convertModelToCCF matches.
   */
  public static final String         CCF_ALPHA                  = "ALPHA";
  public static final String         CCF_ALPHANONSTAG           = "ALPNS";
  public static final String         CCF_MGL                    = "MGL";
  /**
   * One-letter law codes: "L" for LAW_LOG and "U" for LAW_UNIF.
   */
  public static final String         LAW_LOG                    = "L";
  public static final String         LAW_UNIF                   = "U";
}
