package com.draririo.albizia.parser.cafta;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.expression.Expression;
import com.draririo.albizia.expression.ExpressionBuiltIn;
import com.draririo.albizia.expression.ExpressionConstant;
import com.draririo.albizia.expression.ExpressionFunction;
import com.draririo.albizia.expression.ExpressionParameter;
import com.draririo.albizia.expression.ExpressionRandomDeviate;
import com.draririo.albizia.parser.Parser;
import com.draririo.albizia.store.CCF;
import com.draririo.albizia.store.Node;
import com.draririo.albizia.store.Parameter;
import com.draririo.albizia.store.Store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Parser to create a tree in a store from a CAFTA file.
 */
public class ParserCafta extends Parser implements ConstantCafta {

    /**
     * Database
     */
    private Database _base = null;

    /**
     * The table <em>BE</em> of _base
     */
    private Table _basicEvents = null;

    /**
     * The table <em>CAF_CONTROL</em> of _base
     */
    private Table _caf = null;

    /**
     * The table <em>CCF</em> of _base
     */
    private Table _ccf = null;

    /**
     * The table <em>GT</em> of _base
     */
    private Table _gt = null;

    /**
     * The table <em>TC</em> of _base
     */
    private Table _tc = null;

    /**
     * Map of CCF in the file
     */
    private Map<String, CCF> _mapCCF = new LinkedHashMap<String, CCF>();

    /**
     * Number of sons required by the next <em>ATLEAST</em> gate
     */
    int _numberAtLeast = 0;

    /**
     * To add different node <em>false</em> in the store
     */
    int _indexFalse = 0;

    /**
     * These record which kinds of report were found; the message about missing files is built from
     * them. _verifDataBase also decides whether BE rows are read.
     */
    private boolean _verifGatesDescr = false;
    private boolean _verifTreeList = false;
    private boolean _verifEventCode = false;
    private boolean _verifDataBase = false;

    /**
     * Constructor.
     *
     * @param store
     *            - the store containing the tree.
     * @param locator
     *            - string containing the file path or any information needed
     *            for the treatment of the file.
     * @param error
     *            - the element containing the errors and warnings of the
     *            parser.
     */
    public ParserCafta(Store store, String locator, AlbiErrorHandler error) {
        super(store, locator, error);
    }

    @Override
    public boolean parse(File f) {
        try {
            String basePath = f.getPath();

            /**
             * the zip is decompressed in a new folder next to it
             */
            File fDecompressed = decompressZip(basePath);
            if (fDecompressed == null) {
                addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND", f));
                return false;
            }

            /**
             * we take all the files of the directory
             */
            ArrayList<File> files = new ArrayList<File>(Arrays.asList(fDecompressed.listFiles()));

            BufferedReader br_test = null;

            // The database is handled before any report, because treatmentBasicEvents reads BE
            // rows and _mapCCF only when _verifDataBase is set. The break right after files.remove
            // keeps the for-each from touching the list it just changed.
            for (File file : files) {
                if (file.getName().contains(".rr")) {  // the database file
                    if (treatmentDataBase(file))
                        _verifDataBase = true;
                    else
                        addNewWarning(Resources.getString("DATABASE_ERR"));
                    files.remove(file);
                    file.delete();  // suppress the database from the folder
                    break;
                }
            }

            // Each report is recognised by its first line, not by its file name. Every recognised
            // or unknown file is deleted after use.
            for (File file : files) {
                // A folder of the zip is not a report.
                if (file.isDirectory())
                    continue;
                /**
                 * verification of the beginning of the file
                 */
                br_test = new BufferedReader(new FileReader(file));
                String text = br_test.readLine();
                br_test.close();
                if (text == null)
                    text = "";
                if (text.contains("Gate Description Report")) {
                    treatmentDescrGates(file);
                    _verifGatesDescr = true;
                } else if (text.contains("Basic Event and Type Code Data Report")) {
                    treatmentBasicEvents(file);
                    _verifEventCode = true;
                } else if (text.contains("Fault Tree List Report")) {
                    treatmentGates(file);
                    _verifTreeList = true;
                } else {
                    // A second .rr file is skipped without a warning and is not deleted.
                    if (file.getName().contains(".rr"))
                        continue;
                    addNewWarning(Resources.formatMsg("CAFTA_FORMAT_ERR_INPUT", file.getName()));
                }
                file.delete();
            }
            if (_base != null) {
                _base.close();
                _base.getFile().delete();  // where an open file cannot be deleted, the delete above failed
            }
            // Each report that was present adds an empty string, so the message lists only the
            // missing ones.
            if (!_verifEventCode || !_verifTreeList || !_verifGatesDescr) {
                addNewError(Resources.formatMsg(
                        "CAFTA_FILE_ERR_MISSING_FILE", (_verifEventCode) ? "" : "Basic Event and Type Code Data Report\n",
                        (_verifTreeList) ? "" : "Fault Tree List Report\n", (_verifGatesDescr) ? "" : "Gate Description Report\n"));
            }
            if (!_verifDataBase)
                addNewWarning(Resources.getString("CAFTA_DATABASE_ERR_NOT_FOUND"));
            fDecompressed.delete();  // suppress the decompressed folder
            // Returns true even when errors or warnings were recorded. Only a CCF number that
            // cannot be parsed, or a read failure, gives false.
            return true;
        } catch (java.text.ParseException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean parse(Reader reader) {
        // Only the zip file path is supported, because the reports and the database are read as
        // separate files.
        addNewError(Resources.getString("FORMAT_ERR_INPUT"));
        return false;
    }

    @Override
    public boolean parse(InputStream input) {
        addNewError(Resources.getString("FORMAT_ERR_INPUT"));
        return false;
    }

    /**
     * Fill the properties of the different events.
     *
     * @param file
     *            - the input file.
     */
    private void treatmentBasicEvents(File file) {
        try {
            String line = null;
            BufferedReader buffer = null;
            buffer = new BufferedReader(new FileReader(file));
            line = goToLine(buffer);
            String[] fields = null;
            /**
             * We treat successively each line of the file
             */
            while (line != null && !line.isEmpty()) {
                fields = line.split("\t");
                String nodeName = checkName(fields[0]);
                Node n = _store.findOrCreateVariable(nodeName);
                Row row = null;
                // A line holding only a name still creates the variable, but it gets no label, law
                // or distribution.
                if (fields.length == 1) {
                    line = buffer.readLine();
                    continue;
                }
                String typeDistribLaw = null;
                Expression distribRate = null;
                if (_verifDataBase) {
                    row = getRowEvent(fields[0]);
                    String type = (row != null) ? row.getString("SYM") : null;
                    {
                        // Symbol "B" adds no type attribute; other symbols go through _allEvents.
                        if (type != null && !type.equals("B"))
                            n.addAttribute("'Type@Albizia'", _allEvents.get(type));
                    }
                    typeDistribLaw = (row != null) ? row.getString("RATEDIST") : null;
                    // A single space in RATEDIST counts as empty.
                    if (typeDistribLaw != null && !typeDistribLaw.equals(" "))
                        distribRate = createNewDistribLaw(row, typeDistribLaw);
                }
                n.setLabel(getDescription(fields, 8));

                ExpressionBuiltIn.Type typeLaw = null;  // Type Undefined
                String lawName = fields[1];
                // Law 9 marks an initiator. typeLaw stays null, so the event gets a warning
                // attribute and no distribution.
                if (lawName.equals(String.valueOf(9))) {
                    addNewWarning(Resources.getString("CAFTA_EVENT_WARN_INITIATOR"));
                    StringBuilder sb = new StringBuilder();
                    sb.append(Resources.getString("WARN_NOTIMPORTEDLAW"));
                    sb.append(Resources.getString("INITIATOR"));
                    sb.append(fields[5]);
                    n.addAttribute("'Warning@Albizia'", sb.toString());
                } else if (lawName != null && !lawName.isEmpty())
                    typeLaw = getTypeLaw(Integer.parseInt(lawName));
                else
                    typeLaw = ExpressionBuiltIn.Type.CST0;

                Expression distribution = newDistribution(nodeName, row, typeLaw, fields, distribRate);
                n.setDistribution(distribution);
                if (row != null) {
                    String ccfName = row.getString("CCF GROUP");
                    // The first member of a CCF sets its default distribution. Later members with
                    // a different value only raise a warning, and the first law is kept.
                    if (ccfName != null && !ccfName.isEmpty() && !ccfName.equals(" ")) {
                        CCF ccf = _mapCCF.get(ccfName);
                        if (ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT) == null)
                            ccf.setDistribution(AlbiCCF.TypeOfDistribution.DEFAULT, distribution);
                        else if (ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT).getValue() != distribution.getValue())
                            addNewWarning(Resources.getString("CAFTA_CCF_WARN_DIFF_LAWS"));
                        ccf.addMembers(n);
                        // The CCF is registered in the store once, when its first member is found.
                        if (_store.getCCF(ccfName) == null)
                            _store.setCCF(ccfName, ccf);
                    }
                }
                line = buffer.readLine();
            }
            buffer.close();
        } catch (IOException e) {
            addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND", file));
        }
    }

    /**
     * Fill the properties of the different gates
     *
     * @param file
     *            - the input file.
     */
    private void treatmentDescrGates(File file) {
        try {

            String line = null;
            BufferedReader buffer = null;
            buffer = new BufferedReader(new FileReader(file));
            line = goToLine(buffer);
            String[] fields = null;
            // Reading stops at the first empty line.
            while (line != null && !line.isEmpty()) {
                fields = line.split("\t");
                Node n = _store.findOrCreateVariable(checkName(fields[0]));
                // The label is the text of every field from 1 onward.
                n.setLabel(getDescription(fields, 1));
                line = buffer.readLine();
            }
            buffer.close();
        } catch (IOException e) {
            addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND", file));
        }
    }

    /**
     * Create the definitions of the gates from the fault tree list.
     *
     * @param file
     *            - the input file.
     */
    private void treatmentGates(File file) {
        try {
            String line = null;
            BufferedReader buffer = null;
            buffer = new BufferedReader(new FileReader(file));
            line = goToLine(buffer);
            String[] fields = null;
            while (line != null && !line.isEmpty()) {
                fields = line.split("\t");
                String nameGate = checkName(fields[0]);
                Node n = _store.findOrCreateVariable(nameGate);
                boolean isADef = false;
                AlbiNode.Type type = null;
                // PAG only gets a warning and is then built as a plain AND.
                if (fields[1].equals("PAG"))
                    addNewWarning(Resources.formatMsg("CAFTA_GATE_WARN_PRIOAND", nameGate));
                // EQU makes the gate equal to its first son, with no new gate.
                if (fields[1].equals("EQU"))
                    isADef = true;
                else
                    type = getType(fields[1]);
                List<Node> sons = new ArrayList<Node>();
                // Fields 2 onward are the sons, in the order written.
                for (int i = 2; i < fields.length; i++) {
                    Node son = _store.findOrCreateVariable(checkName(fields[i]));
                    sons.add(son);
                }
                Node def = null;
                if (isADef)
                    def = sons.get(0);
                else if (type == null)
                    addNewWarning(Resources.formatMsg("GATE_WARN_UNKNOWN", fields[1]));
                else {
                    switch (type) {
                        case OR :
                            def = _store.createOr(sons);
                            break;
                        case XOR :
                            def = _store.createXor(sons);
                            break;
                        case AND :
                            def = _store.createAnd(sons);
                            break;
                        case NOT :
                            def = _store.createMinus(sons);
                            break;
                        case ITE :
                            // An INH gate becomes if-then-else with a constant-false else branch,
                            // so it holds only when both sons hold. Each such branch gets its own
                            // node, numbered by _indexFalse: False_0, False_1 and so on.
                            Node tmp = new Node("False_" + _indexFalse);
                            _indexFalse++;
                            Node falseNode = _store.createFalse();
                            _store.assignDefinition(tmp, falseNode);
                            sons.add(tmp);
                            def = _store.createIte(sons);
                            break;
                        case NAND :
                            def = _store.createNAnd(sons);
                            break;
                        case NOR :
                            def = _store.createNOr(sons);
                            break;
                        case ATLEAST :
                            def = _store.createAtLeast(sons, _numberAtLeast);
                            _numberAtLeast = 0;
                            break;
                        default :
                            addNewWarning(Resources.formatMsg("GATE_WARN_UNKNOWN", type.name()));
                            break;
                    }
                }
                // A failed assignment is reported as a circular definition, and reading goes on
                // with the next line.
                if (!_store.assignDefinition(n, def))
                    addNewError(Resources.formatMsg("MSG_CIRCULAR_DEFINITION", n.getName()));
                line = buffer.readLine();
            }
            buffer.close();
        } catch (IOException e) {
            addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND", file));
        }
    }

    /**
     * Read the CCF and the parameters from the database. The rate of a
     * parameter is multiplied by its unit.
     *
     * @param file
     *            - the <em>.rr</em> database file contained in the folder.
     * @return true if the database could be read.
     */
    private boolean treatmentDataBase(File file) throws java.text.ParseException {
        try {
            // The database is only read, never changed.
            _base = new DatabaseBuilder(file).setReadOnly(true).open();
            _basicEvents = _base.getTable("BE");
            _caf = _base.getTable("CAF_CONTROL");
            _ccf = _base.getTable("CCF");
            _gt = _base.getTable("GT");
            // Any of these is null if the database has no such table; CCF and TC are then skipped.
            _tc = _base.getTable("TC");
            if (_ccf != null) {
                for (Row row : _ccf) {
                    String ccfName = row.getString("NAME");
                    CCF ccf = new CCF(row.getString("NAME"));
                    List<Expression> ccfFactor = new ArrayList<Expression>();
                    // Reads CCF factors from columns P0 to P3 and stops at the first empty one.
                    // Zero values are dropped, so the remaining factors move up a place in the
                    // list.
                    for (int i = 0; i < 4; i++) {
                        String param = getParam(i);
                        if (param != null) {
                            // Convert the string into a double
                            String doubleValue = row.getString(param);
                            if (doubleValue == null || doubleValue.isEmpty())
                                break;
                            // The database writes decimals with a comma: "0,05" reads as 0.05.
                            NumberFormat format = NumberFormat.getInstance(Locale.FRANCE); // decimal comma
                            double d = format.parse(doubleValue).doubleValue();
                            if (d != 0d)
                                ccfFactor.add(new ExpressionConstant(d));
                        }
                    }
                    // Only ALPHA and ALPNS are renamed; any other method name is passed to
                    // setModel unchanged.
                    String typeOfCCF = row.getString("METHOD");
                    if (typeOfCCF.equals("ALPHA"))
                        typeOfCCF = "alpha-factor";
                    if (typeOfCCF.equals("ALPNS"))
                        typeOfCCF = "alpha-factor-staggered-testing";
                    ccf.setModel(typeOfCCF, ccfFactor, getErrorHandler());
                    _mapCCF.put(ccfName, ccf);  // We create a map to search easily the node who belongs to a CCF
                }
            }
            if (_tc != null) {
                for (Row row : _tc) {
                    // Unlike the CCF factors, RATE here is parsed with a decimal point. It is
                    // scaled by its unit in hours, e.g. RATE 2 with UNITS "D" gives 48.
                    double rate = Double.parseDouble(row.getString("RATE"));
                    double unit = 1;
                    String unitVal = row.getString("UNITS");
                    if (unitVal != null && _allUnits.get(unitVal) != null)
                        unit *= _allUnits.get(unitVal);
                    rate *= unit;
                    Parameter param = new Parameter(row.getString("TYPE"), new ExpressionConstant(rate));
                    param.setLabel(row.getString("DESC"));
                    // Parameters are keyed by TYPE; newDistribution looks them up by the BE column
                    // TYPE or by the factor field.
                    _store.setParameter(row.getString("TYPE"), param);  // After treatment we get a set of parameters
                }
            }
            return true;
        } catch (IOException e) {
            addNewError(Resources.formatMsg("FILE_ERR_NOT_FOUND", file));
            return false;
        }
    }

    /**
     * Decompress the zip file in a folder next to it
     *
     * @param path
     *            - the path of the zip file.
     * @return the folder containing the decompressed files, or null on error.
     */
    private File decompressZip(String path) {
        byte[] buffer = new byte[1024];
        // The folder name is the zip's own name up to its last dot, e.g. "/data/tree.zip" gives
        // "/data/tree".
        File zip = new File(path);
        String name = zip.getName();
        String outputFolder = new File(zip.getParentFile(), name.substring(0, name.lastIndexOf("."))).getPath();

        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new FileInputStream(path));
            // The trailing separator stops a sibling such as "/data/tree2" from passing the prefix
            // test for "/data/tree".
            String outputRoot = new File(outputFolder).getCanonicalPath() + File.separator;
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                String fileName = ze.getName();
                File newFile = new File(outputFolder + File.separator + fileName);
                // skip entries that would be written outside the output folder
                if (!newFile.getCanonicalPath().startsWith(outputRoot)) {
                    ze = zis.getNextEntry();
                    continue;
                }
                // Parent folders are created so that entries inside sub-folders of the zip can be
                // written.
                new File(newFile.getParent()).mkdirs();
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    ze = zis.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                try {
                    int len;
                    while ((len = zis.read(buffer)) > 0)
                        fos.write(buffer, 0, len);
                } finally {
                    fos.close();
                }
                ze = zis.getNextEntry();
            }
            zis.closeEntry();
            zis.close();
            return new File(outputFolder);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Go to the beginning of the data in the CAFTA file
     *
     * @param buffer
     *            - the reader of the input file.
     */
    private String goToLine(BufferedReader buffer) throws IOException {
        // The first three lines are headers; the fourth is the first data line, or null if the
        // file is shorter.
        buffer.readLine();
        buffer.readLine();
        buffer.readLine();
        return buffer.readLine();
    }

    /**
     * Transform the type written in CAFTA into a type Albizia
     *
     * @param field
     *            - the type in CAFTA.
     */
    private AlbiNode.Type getType(String field) {
        if (field.contains("COM")) {
            // The threshold is the single character after "COM", so "COM2" becomes an at-least-2
            // gate; only one digit is read.
            char charAtLeast = field.charAt(3);
            _numberAtLeast = Character.getNumericValue(charAtLeast);
            field = "COM";
        }
        return _allGates.get(field);
    }

    /**
     * Map from the CAFTA gates to the Albizia gates
     */
    static private Map<String, AlbiNode.Type> _allGates = new LinkedHashMap<String, AlbiNode.Type>();
    static {
        _allGates.put("OR", AlbiNode.Type.OR);
        _allGates.put("AND", AlbiNode.Type.AND);
        _allGates.put("NOT", AlbiNode.Type.NOT);
        _allGates.put("XOR", AlbiNode.Type.XOR);
        // INH needs a third son; treatmentGates adds it.
        _allGates.put("INH", AlbiNode.Type.ITE);
        _allGates.put("ANOT", AlbiNode.Type.NAND);
        _allGates.put("ONOT", AlbiNode.Type.NOR);
        _allGates.put("PAG", AlbiNode.Type.AND);
        _allGates.put("COM", AlbiNode.Type.ATLEAST);
    }

    /**
     * Map from the CAFTA laws to the Albizia laws
     */
    static private Map<Integer, ExpressionBuiltIn.Type> _allLaw = new LinkedHashMap<Integer, ExpressionBuiltIn.Type>();
    static {
        // Codes 1 and 3 both map to CMT, and 2 and 5 to DRM. Codes outside 0 to 6 give null.
        _allLaw.put(0, ExpressionBuiltIn.Type.CST0);
        _allLaw.put(1, ExpressionBuiltIn.Type.CMT);
        _allLaw.put(2, ExpressionBuiltIn.Type.DRM);
        _allLaw.put(3, ExpressionBuiltIn.Type.CMT);
        _allLaw.put(4, ExpressionBuiltIn.Type.AGLM);
        _allLaw.put(5, ExpressionBuiltIn.Type.DRM);
        _allLaw.put(6, ExpressionBuiltIn.Type.GLM);
    }

    /**
     * Map from the CAFTA units to their value in hours
     */
    static private Map<String, Double> _allUnits = new LinkedHashMap<String, Double>();
    static {
        // Values are in hours: a month is 30 days, a quarter 90 and a year 360, so "Y" gives 8640.
        // "6" and "3" are plain scale factors of 1e6 and 1000.
        _allUnits.put("S", 1 / 3600.0);
        _allUnits.put("I", 1 / 60.0);
        _allUnits.put("H", 1.0);
        _allUnits.put("D", 24.0);
        _allUnits.put("M", 30 * 24.0);
        _allUnits.put("Q", 90 * 24.0);
        _allUnits.put("Y", 360 * 24.0);
        _allUnits.put("6", 1e6);
        _allUnits.put("3", 1000.0);
    }

    /**
     * Map from the CAFTA event types to Albizia event types
     */
    static private Map<String, String> _allEvents = new LinkedHashMap<String, String>();
    static {
        // A symbol missing from this map gives a null type attribute.
        _allEvents.put("U", "expand");
        _allEvents.put("T", "expand");
        _allEvents.put("E", "expand");
        _allEvents.put("C", "condition");
        _allEvents.put("I", "default");
        _allEvents.put("F", "default");
        _allEvents.put("H", "default");
        _allEvents.put("D", "default");
        _allEvents.put("S", "default");
        _allEvents.put("X", "default");
        _allEvents.put("Y", "default");
        _allEvents.put("Z", "default");
        _allEvents.put("M", "default");
        _allEvents.put("Q", "default");
    }

    /**
     * Transform the law number written in a CAFTA file into a type Albizia
     *
     * @param s
     *            - law number
     */
    private ExpressionBuiltIn.Type getTypeLaw(Integer s) {
        return _allLaw.get(s);
    }

    /**
     * Set the distribution of the various nodes
     *
     * @param nodeName
     * @param row
     *            - row of the table <em>BE</em>
     * @param typeLaw
     * @param param
     * @return the distribution, or null if the law is unknown
     */
    private Expression newDistribution(String nodeName, Row row, ExpressionBuiltIn.Type typeLaw, String[] param, Expression distribRate) {
        // A law code with no mapping, or an initiator, leaves typeLaw null; the event then gets no
        // distribution.
        if (typeLaw == null)
            return null;

        Expression factor = null;
        List<Expression> parameters = new ArrayList<Expression>();
        double lambdaUnit = 1.;  // unit conversion of the rate
        // Field 4 is the rate unit. The rate is divided by its length in hours, e.g. "Y" gives
        // lambdaUnit 1/8640. A blank unit, or one containing a space, leaves the rate as it is.
        String s = param[4];
        if (s != null && !s.isEmpty() && !s.contains(" "))
            lambdaUnit /= _allUnits.get(s);

        /**
         * calculation of the factor
         */
        if (param[5] != null && !param[5].isEmpty()) {
            if (_store.getParameter(param[5]) != null)
                factor = new ExpressionParameter(_store.getParameter(param[5]));
            else
                factor = new ExpressionConstant(Double.parseDouble(param[5]));
        } else if (typeLaw == ExpressionBuiltIn.Type.CMT) {
            factor = new ExpressionConstant(0);
            typeLaw = ExpressionBuiltIn.Type.EXP;
        } else {
            // This warning is skipped once the error handler's text contains "Unknown factor", so
            // it is not repeated for every event.
            if (!getErrorHandler().toString().contains("Unknown factor"))
                addNewWarning(Resources.formatMsg("CAFTA_PARAMETER_WARN_FACTOR_UNKNOWN", nodeName));
            factor = new ExpressionConstant(1);
        }
        String unitFactor = param[6];  // unit of the factor

        /**
         * Creation of the laws
         */
        Expression rate = new ExpressionConstant(1.e-6);
        // A rate distribution built from RATEDIST takes priority over RATE and TYPE.
        if (distribRate != null)
            rate = distribRate;
        else {
            boolean untouched = true;  // Verify any changes have been applied
            if (typeLaw != ExpressionBuiltIn.Type.CST0 && row != null) {
                try {
                    untouched = false;
                    String parameter = row.getString("RATE");
                    // A blank RATE means the rate comes from the parameter named in the TYPE
                    // column. When a unit applies, it is wrapped in a multiplication so that the
                    // link to the parameter is kept.
                    if (parameter == null || parameter.isEmpty() || parameter.equals(" ")) {
                        parameter = row.getString("TYPE");
                        if (_store.getParameter(parameter) != null) {  // If we know the parameter linked to the named event
                            if (lambdaUnit == 1.0)
                                rate = new ExpressionParameter(_store.getParameter(parameter));
                            else
                                rate = new ExpressionFunction(ExpressionFunction.Type.MUL, new ExpressionParameter(_store.getParameter(parameter)),
                                        new ExpressionConstant(lambdaUnit));
                        }
                    } else
                        rate = new ExpressionConstant(Double.parseDouble(parameter) * lambdaUnit);
                    // Field 6 is the factor's unit, e.g. factor 2 with "D" gives 48. getValue
                    // turns a parameter reference into a constant at this point.
                    Double factorUnit = _allUnits.get(unitFactor);
                    if (factorUnit != null)
                        factor = new ExpressionConstant(factor.getValue() * factorUnit.doubleValue());
                } catch (NullPointerException e) {
                    addNewWarning(Resources.formatMsg("CAFTA_PARAMETER_ERR_MISSING_FIELD", typeLaw.name()));
                }
            }
            // Reached with untouched still true only when there is no BE row. The warning is
            // issued only once.
            if (untouched && typeLaw != ExpressionBuiltIn.Type.CST0
                    && !getErrorHandler().toString().contains(Resources.getString("CAFTA_PARAMETER_WARN_NO_DB")))
                addNewWarning(Resources.getString("CAFTA_PARAMETER_WARN_NO_DB"));
        }

        /**
         * We add the values needed in the list parameters
         */
        if (typeLaw == ExpressionBuiltIn.Type.CST0)
            parameters.add(factor);
        else
            parameters.add(rate);
        // AGLM and GLM take the inverse of the factor, e.g. factor 4 gives 1/4.
        if (typeLaw == ExpressionBuiltIn.Type.AGLM || typeLaw == ExpressionBuiltIn.Type.GLM)
            parameters.add(new ExpressionFunction(ExpressionFunction.Type.DIV, new ExpressionConstant(1.), factor));
        else
            parameters.add(factor);

        /**
         * We assign the correct number of argument
         */
        List<Expression> args = new ArrayList<Expression>();
        int nbrArg = getNbrArgToAssign(typeLaw);

        /*
         * For GLM, the first argument is 0
         */
        if (typeLaw == ExpressionBuiltIn.Type.GLM)
            args.add(new ExpressionConstant(0));

        // Only the first nbrArg values are copied, and copying stops at the first null. The zeros
        // and the mission time are added separately.
        for (int i = 0; i < nbrArg && parameters.get(i) != null; i++)
            args.add(parameters.get(i));

        if (typeLaw == ExpressionBuiltIn.Type.CMT)
            args.add(new ExpressionConstant(0));
        else if (typeLaw == ExpressionBuiltIn.Type.DRM)
            args.add(1, new ExpressionConstant(0));

        if (needAMissionTime(typeLaw))
            args.add(_store.getExpressionMissionTime());

        return new ExpressionBuiltIn(typeLaw, args);
    }

    /**
     * Give the number of argument to assign
     */
    private int getNbrArgToAssign(ExpressionBuiltIn.Type typeLaw) {
        // The law's arity minus one for each argument newDistribution adds itself: the mission
        // time, the leading 0 of GLM, and the 0 of CMT or DRM.
        int nbrArg = typeLaw.getNbrArg();
        nbrArg = needAMissionTime(typeLaw) ? nbrArg - 1 : nbrArg;
        nbrArg = (ExpressionBuiltIn.Type.GLM == typeLaw) ? nbrArg - 1 : nbrArg;
        nbrArg = (ExpressionBuiltIn.Type.CMT == typeLaw) ? nbrArg - 1 : nbrArg;
        nbrArg = (ExpressionBuiltIn.Type.DRM == typeLaw) ? nbrArg - 1 : nbrArg;
        return nbrArg;
    }

    /**
     * For some laws with a mission time and for the beta factor law we need to
     * add the mission time
     */
    private boolean needAMissionTime(ExpressionBuiltIn.Type t) {
        // Only EXP and GLM get the mission time as their last argument.
        if (t == ExpressionBuiltIn.Type.EXP || t == ExpressionBuiltIn.Type.GLM)
            return true;
        else
            return false;
    }

    /**
     * Check the validity and change the name if necessary
     *
     * @param s
     *            : node name.
     */
    private String checkName(String s) {
        // A null name is returned as null, without any check.
        if (s == null)
            return null;
        Pattern pattern = AlbiStore.getPatternSimpleID();
        Matcher m = pattern.matcher(s);
        boolean b = m.matches();
        // A name with both a line break and a quote cannot be quoted, so an error is recorded and
        // "" is returned.
        if (!b && s.contains("\n") && s.contains("'")) {  // if there is a line jump and quotation marks
            addNewError(Resources.getString("ILLEGAL_CHARACTER"));
            return "";
        } else if (!b)
            s = "'" + s + "'";

        // we check this is not a name we use
        if (_allLaw.values().contains(s) || s.contains("FALSE") || s.contains("TRUE")) {
            addNewError(Resources.getString("ILLEGAL_NODE_NAME"));
            return "";
        }
        return s;
    }

    /**
     * Get the comment related to a node by collecting the data from the
     * /'Gate_Description_Report'/ and /'Basic_Event_and_Type_Code_Report'/
     * files
     *
     * @param arrayString
     *            - the array that will be the comment
     * @param firstOccurence
     *            - the first number to begin
     */
    private String getDescription(String[] arrayString, int firstOccurence) {
        // Fields are joined with no separator, e.g. "A" and "B" give "AB". A start index past the
        // end gives "".
        String rslt = "";
        for (int i = firstOccurence; i < arrayString.length; i++)
            rslt += arrayString[i];
        return rslt;
    }

    /**
     * Return the row of the event name specified in the table BE of the
     * database
     *
     * @param event
     *            - the event name.
     */
    private Row getRowEvent(String event) {
        // Scans the whole BE table for each event. Returns null when no row has that name.
        for (Row row : _basicEvents) {  // we test one by one all the rows
            if (row.getString("NAME").equals(event))
                return row;
        }
        return null;  // The parametric event name is not in the data_base
    }

    /**
     * Return the column name of the given CCF parameter.
     *
     * @param i
     *            - the parameter number in the CAFTA database
     */
    private String getParam(int i) {
        String s = null;
        // Only 0 to 3 have a column; any other number gives null.
        switch (i) {
            case 0 :
                s = "P0";
                break;
            case 1 :
                s = "P1";
                break;
            case 2 :
                s = "P2";
                break;
            case 3 :
                s = "P3";
                break;
        }
        return s;
    }

    /**
     * If there are some changes in the distribution law
     *
     * @param row
     * @param typeName
     * @return the random deviate, or null if it cannot be created
     */
    private Expression createNewDistribLaw(Row row, String typeName) {
        String param1 = row.getString("RATE");
        String param2 = row.getString("RATEEF");
        if (param1 == null || param2 == null)
            return null;
        Expression distrib = null;
        // "L" gives a lognormal deviate built from RATE, RATEEF and a fixed 0.90; "U" gives a
        // uniform deviate built from RATE and RATEEF.
        if (typeName.equals("L")) {
            ExpressionRandomDeviate.Type type = ExpressionRandomDeviate.Type.NLOG;
            distrib = new ExpressionRandomDeviate(type, new ExpressionConstant(Double.parseDouble(param1)), new ExpressionConstant(
                    Double.parseDouble(param2)), new ExpressionConstant(0.90));
        } else if (typeName.equals("U")) {
            ExpressionRandomDeviate.Type type = ExpressionRandomDeviate.Type.UNIF;
            distrib = new ExpressionRandomDeviate(type, new ExpressionConstant(Double.parseDouble(param1)), new ExpressionConstant(
                    Double.parseDouble(param2)));
        } else {
            addNewWarning(Resources.formatMsg("CAFTA_DISTRIB_WARN_UNSUPPORTED_LAW", typeName));
            // With null the caller falls back to RATE or TYPE for the rate.
            return null;
        }
        return distrib;
    }

    /**
     * Add a new error for the given message
     */
    private void addNewError(String message) {
        getErrorHandler().addError(new CaftaException(message));
    }

    /**
     * Add a new warning for the given message
     */
    private void addNewWarning(String message) {
        // Warnings go through the same handler as errors; the false flag is what tells them apart.
        getErrorHandler().addError(new CaftaException(message, false));
    }
}
