/*
 * Builds each input in a temporary folder with Jackcess (Access databases), java.util.zip (CAFTA
 * projects) or POI (ITK workbooks), loads it through a fresh store, and checks the tree, laws,
 * labels and CCF group against the same expected shape. The format tests share the private
 * builders, which take flags that break one part of the input, so the failure tests reuse them and
 * only check which message the error handler holds. The load and assertFails helpers decide
 * success or failure. assertTree and assertCCF set the store's time to T or read the CCF group, so
 * they run after loading.
 */
package com.draririo.albizia.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.draririo.albizia.Resources;
import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiError;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiErrorParser;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStore.Format;
import com.draririo.albizia.api.AlbiStoreFactory;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FT10, RAMCO, CAFTA and ITK read through AlbiStore.loadFile, on inputs built here. Every input
 * holds the same tree: TOP = OR(G1, E3), G1 = AND(E1, E2), with E1 and E2 in a CCF group where the
 * format has one.
 */
public class DatabaseFormatsTest {

	/**
	 * A new folder for each test method, so the builders can reuse fixed file names such as
	 * "tree.mdb" without clashing.
	 */
	@Rule
	public TemporaryFolder _tmp = new TemporaryFolder();

	// ---- FT10

	private File ft10(boolean withPageFlag, Object... lawE3) throws IOException {
		// The file is named "tree.mdb" while the format passed to load is FT10; the test reads it
		// by content, not by extension.
		File f = new File(_tmp.getRoot(), "tree.mdb");
		// An Access 2000 database; try-with-resources closes it before the store opens the file.
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
			// The law columns, shared by the CCF and event tables; the four values of each row's
			// law go to Type, Parameter 0, Parameter 2 and Parameter 4 in that order.
			String law = "Failure Model Type,Failure Model Parameter 0:DOUBLE,Failure Model Parameter 2:DOUBLE,Failure Model Parameter 4:DOUBLE";
			table(db, "Common Cause Failures", "Name,Type,Factor 0:DOUBLE," + law,
					row("CCF1", "Beta", 0.1, "Rate", 1e-3, 0.0));
			// E3 takes its law type, Parameter 0 and Parameter 2 from lawE3 and has a null CCF
			// Model Name, so only E1 and E2 join CCF1.
			table(db, "Events", "Name,Description,CCF Model Name," + law,
					row("E1", "pump A", "CCF1", "Rate", 1e-3, 0.0),
					row("E2", "pump B", "CCF1", "Rate", 1e-3, 0.0),
					row("E3", "valve", null, lawE3[0], lawE3[1], lawE3[2], 0.0));
			// Inputs are written as "G:name" for a gate and "E:name" for an event, and the doubled
			// blank in "Input  0" is part of the column name. Without withPageFlag the first
			// column is "Flag", which ft10MissingField relies on.
			table(db, "Gates", (withPageFlag ? "Page Flag" : "Flag") + ",Name,Description,Type,Input  0 Type and Name,Input  1 Type and Name",
					row("On", "TOP", "top", "OR", "G:G1", "E:E3"), row("Off", "G1", null, "AND", "E:E1", "E:E2"));
		}
		return f;
	}

	@Test
	public void ft10() throws IOException {
		// E3 gets the "Fixed" law with Parameter 0 = 0.01, and the test expects "constant 0.01".
		AlbiStore store = load(Format.FT10, ft10(true, "Fixed", 0.01, 0.0));
		// E1's Rate law with Parameter 0 = 1e-3 becomes "exponential 0.001"; at T = 1000 its value
		// is 1 - exp(-1), about 0.632.
		assertTree(store, "exponential 0.001", 1 - Math.exp(-1e-3 * T), "constant 0.01");
		assertCCF(store, AlbiCCF.Type.BETA, "[0.1]", "exponential 0.001");
	}

	@Test
	public void ft10Weibull() throws IOException {
		// A "Weib" law for E3 with Parameter 0 = 1000 and Parameter 2 = 2.0.
		AlbiStore store = load(Format.FT10, ft10(true, "Weib", 1000.0, 2.0));
		store.setTime(100);
		// At time 100 the expected value is 1 - exp(-(100/1000)^2) = 1 - exp(-0.01).
		assertEquals(1 - Math.exp(-0.01), store.getVariable("E3").getDistribution().getValue(), 1e-15);
	}

	@Test
	public void ft10MissingField() throws IOException {
		// Only the "Page Flag" column name is changed, so the missing-field message must come from
		// the Gates table.
		assertFails(Format.FT10, ft10(false, "Fixed", 0.01, 0.0), Resources.getString("FTPLUS_GATES_ERR_MISSING_FIELD"));
	}

	@Test
	public void ft10UncertainParameters() throws IOException {
		File f = new File(_tmp.getRoot(), "laws.mdb");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
			// Extra Distribution columns mark a parameter as uncertain; parameters 1 and 3 carry
			// their spread.
			table(db, "Events", "Name,Failure Model Type,Failure Model Distribution 0,Failure Model Distribution 1,Failure Model Parameter 0:DOUBLE,"
					+ "Failure Model Parameter 1:DOUBLE,Failure Model Parameter 2:DOUBLE,Failure Model Parameter 3:DOUBLE,Failure Model Parameter 4:DOUBLE",
					// a lognormal failure rate of a repaired pump, a lognormal repair time of a dormant valve
					row("E1", "Rate", "Lognormal", null, 1e-3, 3.0, 0.1, 0.0, 0.0),
					row("E2", "Dormant", null, "Lognormal", 1e-5, 0.0, 8.0, 3.0, 720.0));
			table(db, "Gates", "Page Flag,Name,Type,Input  0 Type and Name,Input  1 Type and Name", row("On", "TOP", "AND", "E:E1", "E:E2"));
		}
		AlbiStore store = load(Format.FT10, f);
		// For E1 the test expects a GLM law whose first argument is 0 and whose rate is a
		// lognormal of median 0.001 and factor 3.0, followed by 0.1.
		assertEquals("GLM 0 lognormal 0.001 3.0 0.1", store.getVariable("E1").getDistribution().toString());
		// For E2 the test expects a dormant law whose repair time, Parameter 2 = 8.0, becomes
		// lognormal with factor 3.0, and whose Parameter 4 = 720.0 stays last.
		assertEquals("dormant 1.0E-5 lognormal 8.0 3.0 720.0", store.getVariable("E2").getDistribution().toString());
	}

	@Test
	public void ft8GateOfEventsOnly() throws IOException {
		File f = new File(_tmp.getRoot(), "ft8.mdb");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
			table(db, "Events", "Name,Failure Model Type,Failure Model Parameter 0:DOUBLE,Failure Model Parameter 2:DOUBLE",
					row("E1", "Fixed", 0.01, 0.0), row("E2", "Fixed", 0.01, 0.0), row("E3", "Fixed", 0.01, 0.0));
			// Gate and event inputs sit in separate columns here, with no "G:"/"E:" prefix, and
			// null cells are left out of the gate's inputs.
			table(db, "Gates", "Page Flag,Name,Type,Input Gate  0 Name,Input Event  0 Name,Input Event  1 Name",
					row("On", "TOP", "OR", "G1", "E3", null), row("Off", "G1", "AND", null, "E1", "E2"));
		}
		AlbiStore store = load(Format.FT10, f);
		// definition sorts child names, so E3 lists before G1 whatever the column order.
		assertEquals("OR[E3, G1]", definition(store, "TOP"));
		assertEquals("AND[E1, E2]", definition(store, "G1"));
	}

	// ---- RAMCO

	private File ramco(int treeOfG1, String codeE3) throws IOException {
		File f = new File(_tmp.getRoot(), "ramco.mdb");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
			// One tree with TreeID 1; every FTree row must name a known TreeID, which
			// ramcoUnknownTree breaks through treeOfG1.
			table(db, "FTrees", "TreeID:LONG,TreeName,TreeDescription,TreeRemarks,TreeType:BYTE", row(1, "P1", null, null, 0));
			// Rows form the tree through FatherID: TOP (ID 1) is the father of G1 and E3, and G1
			// (ID 2) is the father of E1 and E2. TOP's FatherID 0 has no row.
			table(db, "FTree", "TreeID:LONG,ID:LONG,FatherID:LONG,Code,Name,Description,GateType,Negated:BYTE",
					row(1, 1, 0, "TOP", "top", null, "_OR", 0),
					row(treeOfG1, 2, 1, "G1", null, null, "_AND", 0),
					row(1, 3, 2, "E1", "pump A", null, "_BASIC", 0),
					row(1, 4, 2, "E2", "pump B", null, "_BASIC", 0),
					row(1, 5, 1, codeE3, "valve", null, "_BASIC", 0));
			// Events are matched to FTree rows by Code. The ProbabType 4 rows carry FR 2.0 and the
			// ProbabType 0 row carries Probability 0.2, and the test expects them as "exponential
			// 2.0E-6" and "constant 0.2".
			table(db, "Events", "Code,LogicalState:BYTE,ProbabType:BYTE,Probability:DOUBLE,FR:DOUBLE,FR_Multiplier:DOUBLE",
					row("E1", 0, 4, 0.0, 2.0, 1.0),
					row("E2", 0, 4, 0.0, 2.0, 1.0),
					row("E3", 0, 0, 0.2, 0.0, 1.0));
		}
		return f;
	}

	@Test
	public void ramco() throws IOException {
		AlbiStore store = load(Format.RAMCO, ramco(1, "E3"));
		// At T = 1000 the value of E1 is 1 - exp(-0.002).
		assertTree(store, "exponential 2.0E-6", 1 - Math.exp(-2e-6 * T), "constant 0.2");
		assertEquals("top", store.getVariable("TOP").getLabel());
	}

	@Test
	public void ramcoReleasesTheFile() throws IOException {
		// Linux exposes open descriptors as links under /proc/self/fd; Assume skips the test where
		// that folder is absent.
		File fds = new File("/proc/self/fd");
		Assume.assumeTrue(fds.isDirectory());
		File f = ramco(1, "E3");
		load(Format.RAMCO, f);
		// getCanonicalPath resolves each descriptor link, so a match would mean the store still
		// holds the database open after loadFile returned.
		for (File fd : fds.listFiles())
			assertNotEquals(f.getCanonicalPath(), fd.getCanonicalPath());
	}

	@Test
	public void ramcoUnknownTree() throws IOException {
		// G1's row names TreeID 9, which has no FTrees row.
		assertFails(Format.RAMCO, ramco(9, "E3"), "RAMCo error: FaultTree unknown. TreeId=9");
	}

	@Test
	public void ramcoEmptyCode() throws IOException {
		// A null Code for E3's FTree row.
		assertFails(Format.RAMCO, ramco(1, null), "RAMCo error: Code of event must not be empty");
	}

	// ---- CAFTA

	private File cafta(boolean withGateDescriptions) throws IOException {
		// The CAFTA database part of the project; it is written first, then copied as the
		// "model.rr" zip entry.
		File rr = new File(_tmp.getRoot(), "model.rr");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, rr)) {
			// RATE and the CCF factors are text columns; E3 has a null RATE and no CCF group.
			table(db, "BE", "NAME,SYM,RATE,CCF GROUP",
					row("E1", "B", "1.0E-4", "CCF1"), row("E2", "B", "1.0E-4", "CCF1"), row("E3", "B", null, null));
			// decimal commas, as the database writes them
			table(db, "CCF", "NAME,METHOD,P0,P1", row("CCF1", "ALPHA", "0,95", "0,05"));
			// The test expects the TCV row, RATE "6" with UNITS "I", to read back as 0.1.
			table(db, "TC", "TYPE,RATE,UNITS", row("TCV", "6", "I"));
		}
		// The zip lies in a folder named "proj.v2", beside the "proj" folder that the cafta test
		// fills.
		File zip = new File(_tmp.newFolder("proj.v2"), "model.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, "model.rr", Files.readAllBytes(rr.toPath()));
			// basic events: name, law, -, -, rate unit, factor, factor unit, -, description
			entry(out, "events.txt", report("Basic Event and Type Code Data Report",
					"E1\t1\t\t\tH\t\t\t\tpump A", "E2\t1\t\t\tH\t\t\t\tpump B", "E3\t0\t\t\t\t0.2\t\t\tvalve"));
			// Each data line is a gate followed by its type and inputs, tab separated.
			entry(out, "trees.txt", report("Fault Tree List Report", "TOP\tOR\tG1\tE3", "G1\tAND\tE1\tE2"));
			// Without this entry the Gate Description Report is missing, which caftaMissingReport
			// checks.
			if (withGateDescriptions)
				entry(out, "gates.txt", report("Gate Description Report", "TOP\ttop", "G1\tpumps"));
		}
		return zip;
	}

	@Test
	public void cafta() throws IOException {
		// A file in a sibling folder "proj" whose name is a prefix of "proj.v2".
		File readme = new File(_tmp.newFolder("proj"), "readme.txt");
		assertTrue(readme.createNewFile());
		AlbiStore store = load(Format.CAFTA, cafta(true));
		// Loading the zip must leave the sibling folder's file in place.
		assertTrue(readme.exists());
		assertEquals(0.1, store.getParameter("TCV").getValue(), 1e-15);
		assertTree(store, "exponential 1.0E-4", 1 - Math.exp(-1e-4 * T), "constant 0.2");
		assertEquals("top", store.getVariable("TOP").getLabel());
		assertCCF(store, AlbiCCF.Type.ALPHA, "[0.95, 0.05]", "exponential 1.0E-4");
	}

	@Test
	public void caftaMissingReport() throws IOException {
		// The expected message is built with two empty arguments and the report title followed by
		// a newline.
		assertFails(Format.CAFTA, cafta(false),
				Resources.formatMsg("CAFTA_FILE_ERR_MISSING_FILE", "", "", "Gate Description Report\n"));
	}

	@Test
	public void caftaQuotedNameBlankUnitAndFolder() throws IOException {
		File rr = new File(_tmp.getRoot(), "model.rr");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, rr)) {
			// A basic event named "1A", which starts with a digit.
			table(db, "BE", "NAME,SYM,RATE,CCF GROUP", row("1A", "B", "1.0E-4", null));
			// With a blank UNITS value the test expects the rate 6 to be kept as is.
			table(db, "TC", "TYPE,RATE,UNITS", row("TCV", "6", " "));
		}
		File zip = new File(_tmp.newFolder("quoted"), "model.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			entry(out, "model.rr", Files.readAllBytes(rr.toPath()));
			// A directory entry and a nested file that the loader must not read as reports.
			entry(out, "notes/", new byte[0]);
			entry(out, "notes/readme.txt", "notes".getBytes(StandardCharsets.UTF_8));
			// 1A is quoted in the store; E3 has no BE row
			entry(out, "events.txt", report("Basic Event and Type Code Data Report",
					"1A\t1\t\t\tH\t\t\t\tpump A", "E3\t0\t\t\t\t0.2\t\t\tvalve"));
			entry(out, "trees.txt", report("Fault Tree List Report", "TOP\tOR\t1A\tE3"));
			entry(out, "gates.txt", report("Gate Description Report", "TOP\ttop"));
		}
		AlbiStore store = load(Format.CAFTA, zip);
		assertEquals(6, store.getParameter("TCV").getValue(), 0);
		// The store names the event "'1A'", in quotes, while E3 keeps its bare name and gets its
		// law from the report alone.
		assertEquals("exponential 1.0E-4", store.getVariable("'1A'").getDistribution().toString());
		assertEquals("constant 0.2", store.getVariable("E3").getDistribution().toString());
	}

	// ---- ITK

	private File itk(Workbook wb, String file, boolean withGateType, String modelE3) throws IOException {
		// The project Title and Name, "Pump" and "A1", are joined into the store name "Pump A1".
		sheet(wb, "IT_Project", "Title,Name,Description,Notes,PathName,Analyst,PartNumber,Compiled By,Approved By,Circuit Reference,Function Description",
				row("Pump", "A1"));
		sheet(wb, "FT_System", "ID,Name,Perform Uncertainty", row(1, "SYS", "NO"));
		// Each row fills only the columns of its Type; trailing cells past the given values are
		// absent.
		sheet(wb, "FT_Failure_Models", "System ID,Name,Description,Type,FIXED-Unavailability,FIXED-Failure Frequency,RATE-Failure Rate,RATE-Repair Rate,DORMANT-Failure Rate,DORMANT-MTTR,DORMANT-Inspection Interval",
				row(1, "FM_RATE", null, "RATE", null, null, 1e-4, 0.1),
				row(1, "FM_FIX", null, "FIXED", 0.01, 0.0),
				row(1, "FM_DRM", null, "DORMANT", null, null, null, null, 1e-5, 8.0, 720.0));
		// CCF1 uses the failure model FM_RATE and a beta factor of 0.1.
		sheet(wb, "FT_CCF_Models", "Name,Description,Type,Failure Model Name,Beta Factor", row("CCF1", null, "Beta", "FM_RATE", 0.1));
		// Events hang under gates through Parent ID: E1 and E2 under G1 (ID 2), E3 under TOP (ID
		// 1).
		sheet(wb, "FT_Events", "ID,Parent ID,Name,Description,Model Name,Part Number,Reference ID,LCN,Repeat Event Source ID,Use CCF,CCF Model Name,Logic Mode,Type",
				row(11, 2, "E1", "pump A", "FM_RATE", null, null, null, 0, "YES", "CCF1", "", "BASIC"),
				row(12, 2, "E2", "pump B", "FM_RATE", null, null, null, 0, "YES", "CCF1", "", "BASIC"),
				row(13, 1, "E3", "valve", modelE3, null, null, null, 0, "NO", null, "", "BASIC"));
		// Without withGateType the last column is "Kind" rather than "Type", which
		// itkMissingColumn relies on.
		sheet(wb, "FT_Gates", "ID,Parent ID,Name,Description,Part Number,Reference ID,LCN,Repeat Gate Source ID,Project Txred Gate ID," + (withGateType ? "Type" : "Kind"),
				row(1, 0, "TOP", "top", null, null, null, 0, 0, "OR"),
				row(2, 1, "G1", null, null, null, null, 0, 0, "AND"));
		File f = _tmp.newFile(file);
		try (OutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		// The workbook is closed after writing, so a caller that edits the file reopens it through
		// WorkbookFactory.
		wb.close();
		return f;
	}

	@Test
	public void itk() throws IOException {
		// The same builder runs once as .xls (HSSF) and once as .xlsx (XSSF).
		for (Workbook wb : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			AlbiStore store = load(Format.ITK, itk(wb, wb instanceof HSSFWorkbook ? "tree.xls" : "tree.xlsx", true, "FM_FIX"));
			// FM_RATE gives GLM with failure rate 1e-4 and repair rate 0.1. Their sum is 0.1001,
			// and the value at T = 1000 is 1e-4 / 0.1001 * (1 - exp(-100.1)).
			assertTree(store, "GLM 0.0 1.0E-4 0.1", 1e-4 / 0.1001 * (1 - Math.exp(-0.1001 * T)), "constant 0.01");
			assertEquals("Pump A1", store.getName());
			assertCCF(store, AlbiCCF.Type.BETA, "[0.1]", "GLM 0.0 1.0E-4 0.1");
			// attribute names such as "Failure model ITK Name" read back from the Aralia text
			File dag = _tmp.newFile();
			// Saves the ITK store as Aralia text and reads it back, so attributes written from ITK
			// column names must parse.
			store.saveFile(Format.ARALIA, dag.getPath());
			assertEquals(0.01, load(Format.ARALIA, dag).getVariable("E3").getDistribution().getValue(), 1e-15);
		}
	}

	@Test
	public void itkDormant() throws IOException {
		AlbiStore store = load(Format.ITK, itk(new XSSFWorkbook(), "tree.xlsx", true, "FM_DRM"));
		// e = 1 - exp(-1e-5 * 720) = 1 - exp(-0.0072) from the dormant rate and the inspection
		// interval.
		double e = 1 - Math.exp(-1e-5 * 720);
		// The expected value also uses the MTTR 8.0 through 1e-5 * 8 * e.
		assertEquals(1 - e / (1e-5 * 720 + 1e-5 * 8 * e), store.getVariable("E3").getDistribution().getValue(), 1e-15);
	}

	@Test
	public void itkBlankCellsAndSystemPlane() throws IOException {
		Workbook wb;
		try (InputStream in = new FileInputStream(itk(new XSSFWorkbook(), "tree.xlsx", true, "FM_FIX"))) {
			wb = WorkbookFactory.create(in);
		}
		// E3 without Use CCF and Logic Mode, the project without Title, the gates in system SYS
		Row e3 = wb.getSheet("FT_Events").getRow(3);
		// Row 3 is E3, below the header and the rows of E1 and E2. Cells 9 and 11 are Use CCF and
		// Logic Mode.
		e3.removeCell(e3.getCell(9));
		e3.removeCell(e3.getCell(11));
		Row project = wb.getSheet("IT_Project").getRow(1);
		// Removing Title leaves the store name "A1" alone.
		project.removeCell(project.getCell(0));
		Sheet gates = wb.getSheet("FT_Gates");
		// A System ID column after Type; its value 1 names the system SYS, which the test expects
		// as a plane attribute on every node.
		gates.getRow(0).createCell(10).setCellValue("System ID");
		gates.getRow(1).createCell(10).setCellValue(1);
		gates.getRow(2).createCell(10).setCellValue(1);
		File f = _tmp.newFile("blank.xlsx");
		try (OutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		AlbiStore store = load(Format.ITK, f);
		assertTree(store, "GLM 0.0 1.0E-4 0.1", 1e-4 / 0.1001 * (1 - Math.exp(-0.1001 * T)), "constant 0.01");
		assertEquals("A1", store.getName());
		for (String name : new String[] { "TOP", "G1", "E1", "E2", "E3" })
			assertEquals(name, "SYS", store.getVariable(name).getAttribute("'Plane@Albizia'"));
	}

	@Test
	public void itkRepeatEventAboveItsSource() throws IOException {
		Workbook wb;
		try (InputStream in = new FileInputStream(itk(new XSSFWorkbook(), "tree.xlsx", true, "FM_FIX"))) {
			wb = WorkbookFactory.create(in);
		}
		// E1 moves to the end; its first row becomes a repeat of E1 under TOP
		XSSFSheet events = (XSSFSheet) wb.getSheet("FT_Events");
		// Copies E1's row (row 1) to row 4, so E1 with ID 11 and parent G1 now comes after its
		// repeat.
		events.copyRows(1, 1, 4, new CellCopyPolicy());
		Row repeat = events.getRow(1);
		repeat.getCell(0).setCellValue(14);
		repeat.getCell(1).setCellValue(1);
		// Row 1 becomes event 14 under TOP, with Repeat Event Source ID (cell 8) set to 11.
		repeat.getCell(8).setCellValue(11);
		File f = _tmp.newFile("repeat.xlsx");
		try (OutputStream out = new FileOutputStream(f)) {
			wb.write(out);
		}
		AlbiStore store = load(Format.ITK, f);
		// The repeat appears under TOP as E1 itself, and E1 stays under G1 and in CCF1.
		assertEquals("OR[E1, E3, G1]", definition(store, "TOP"));
		assertEquals("AND[E1, E2]", definition(store, "G1"));
		assertCCF(store, AlbiCCF.Type.BETA, "[0.1]", "GLM 0.0 1.0E-4 0.1");
	}

	@Test
	public void itkMissingColumn() throws IOException {
		// The missing "Type" column of FT_Gates must give a parser error, cast to read its locator
		// and line.
		AlbiErrorParser error = (AlbiErrorParser) assertFails(Format.ITK, itk(new XSSFWorkbook(), "tree.xlsx", false, "FM_FIX"),
				Resources.getString("ITEMTOOLKIT_MISSING_INFO"));
		assertEquals("FT_Gates", error.getLocator());
		assertEquals(2, error.getLine());
	}

	// ---- shared

	private static AlbiStore load(Format format, File file) {
		AlbiStore store = AlbiStoreFactory.getInstance().createStore();
		AlbiErrorHandler handler = new AlbiErrorHandler();
		// A load passes only when loadFile returns true and the handler is empty, so a warning
		// fails the test too.
		boolean loaded = store.loadFile(format, file, handler);
		// The handler's text is the failure message, listing what it holds.
		assertTrue(handler.toString(), loaded && handler.isEmpty());
		return store;
	}

	/** The load fails and the handler holds an error with the given message, returned. */
	private static AlbiError assertFails(Format format, File file, String message) {
		// Rejects an expected message that starts with '['; the assertion names such a message
		// missing.
		assertFalse("missing message: " + message, message.startsWith("["));
		AlbiErrorHandler handler = new AlbiErrorHandler();
		assertFalse(AlbiStoreFactory.getInstance().createStore().loadFile(format, file, handler));
		// Warnings are skipped; the first error whose message equals the expected one is returned.
		for (AlbiError error : handler)
			if (!error.isWarning() && message.equals(error.getMessag()))
				return error;
		throw new AssertionError(message + " not in:\n" + handler);
	}

	/** Mission time at which the law of E1 is checked. */
	private static final double T = 1000;

	/**
	 * TOP = OR(G1, E3), G1 = AND(E1, E2), with the laws of E1, E2 (the same) and E3, and the
	 * value of E1's law at the store's mission time T.
	 */
	private static void assertTree(AlbiStore store, String lawE1, double qE1, String lawE3) {
		// Every root is collected, so a stray top-level node would show in the list.
		List<String> roots = new ArrayList<>();
		for (AlbiNode n : store.getVariables().values())
			if (n.isRoot())
				roots.add(n.getName());
		assertEquals("[TOP]", roots.toString());
		assertEquals("OR[E3, G1]", definition(store, "TOP"));
		assertEquals("AND[E1, E2]", definition(store, "G1"));
		assertEquals(lawE1, store.getVariable("E1").getDistribution().toString());
		assertEquals(lawE1, store.getVariable("E2").getDistribution().toString());
		assertEquals(lawE3, store.getVariable("E3").getDistribution().toString());
		// The law values depend on the store's time, so it is set before getValue.
		store.setTime(T);
		assertEquals(qE1, store.getVariable("E1").getDistribution().getValue(), 1e-15);
		assertEquals("pump A", store.getVariable("E1").getLabel());
	}

	private static String definition(AlbiStore store, String name) {
		// The first child of a defined variable is taken as its gate.
		AlbiNode gate = store.getVariable(name).getChildren().get(0);
		// A TreeSet sorts and de-duplicates the child names, e.g. "OR" + "[E3, G1]" for TOP.
		return gate.getType() + new TreeSet<>(gate.getChildrenNames()).toString();
	}

	/** CCF1 groups E1 and E2 with the given model, factors and law. */
	private static void assertCCF(AlbiStore store, AlbiCCF.Type model, String factors, String law) {
		AlbiCCF ccf = store.getCCF("CCF1");
		List<String> members = new ArrayList<>();
		for (AlbiNode n : ccf.getMembers())
			members.add(n.getName());
		Collections.sort(members);
		assertEquals("[E1, E2]", members.toString());
		assertEquals(model, ccf.getModel());
		List<Double> values = new ArrayList<>();
		// Factors are listed in the iteration order of getModelFactors, e.g. "[0.95, 0.05]" for
		// the alpha model.
		for (AlbiExpression factor : ccf.getModelFactors().values())
			values.add(factor.getValue());
		assertEquals(factors, values.toString());
		assertEquals(law, ccf.getDistribution(AlbiCCF.TypeOfDistribution.DEFAULT).toString());
	}

	/**
	 * Turns a varargs call into one Object[], so each row reaches table or sheet as a single
	 * array.
	 */
	private static Object[] row(Object... values) {
		return values;
	}

	/** Adds an Access table; columns are "Name" (text) or "Name:TYPE" (a Jackcess DataType). */
	private static void table(Database db, String name, String columns, Object[]... rows) throws IOException {
		TableBuilder builder = new TableBuilder(name);
		for (String column : columns.split(",")) {
			String[] spec = column.split(":");
			// A type suffix must be a DataType constant name, such as DOUBLE, LONG or BYTE; a
			// column name cannot contain ':'.
			builder.addColumn(new ColumnBuilder(spec[0], spec.length > 1 ? DataType.valueOf(spec[1]) : DataType.TEXT));
		}
		Table table = builder.toTable(db);
		for (Object[] row : rows)
			table.addRow(row);
	}

	/** Adds a sheet with its header row; numbers become numeric cells, null leaves the cell out. */
	private static void sheet(Workbook wb, String name, String header, Object[]... rows) {
		Sheet sheet = wb.createSheet(name);
		// Titles go in row 0, and data row r goes in row r + 1.
		String[] titles = header.split(",");
		Row first = sheet.createRow(0);
		for (int i = 0; i < titles.length; i++)
			first.createCell(i).setCellValue(titles[i]);
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r + 1);
			// A value that is neither a Number nor null is cast to String, and a row shorter than
			// the header leaves its last cells absent.
			for (int i = 0; i < rows[r].length; i++)
				if (rows[r][i] instanceof Number)
					row.createCell(i).setCellValue(((Number) rows[r][i]).doubleValue());
				else if (rows[r][i] != null)
					row.createCell(i).setCellValue((String) rows[r][i]);
		}
	}

	/** A CAFTA text report: its title line, two header lines, then the data lines. */
	private static byte[] report(String title, String... lines) {
		// Two "header" lines follow the title, and every line, the last included, ends with '\n'.
		return (title + "\nheader\nheader\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A name ending in "/" with empty content makes a directory entry.
	 */
	private static void entry(ZipOutputStream out, String name, byte[] content) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}
}
