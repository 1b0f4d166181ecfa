/*
 * Wraps an AlbiStore and forwards each call, first writing it to the trace stream as a line of
 * Java call text on the object named _traceName. It does not inherit the compute wrappers' trace
 * helpers but defines its own, and each of them prints only while the shared TraceStack is empty.
 * Calls that do work in the delegate, such as loading, saving, indexing and CCF expansion, raise
 * that stack for their length, so calls made meanwhile through wrappers sharing the stack leave no
 * line. getVariable registers the returned node under a fresh name in TraceManager.
 */
package com.draririo.albizia.trace;

import com.draririo.albizia.api.AlbiCCF;
import com.draririo.albizia.api.AlbiControlCompute;
import com.draririo.albizia.api.AlbiErrorHandler;
import com.draririo.albizia.api.AlbiExpression;
import com.draririo.albizia.api.AlbiMarkov;
import com.draririo.albizia.api.AlbiNode;
import com.draririo.albizia.api.AlbiParameter;
import com.draririo.albizia.api.AlbiProperties;
import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.api.AlbiStoreUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class TraceStore extends AlbiStore {
	
	/**
	 * Name of the store variable in the emitted text, the stream lines go to, and the nesting
	 * counter shared with other wrappers.
	 */
	String _traceName;
	PrintStream _tracePrint;
	TraceStack _stack;
	
	/*
	 * Nom de l'objet gérant les erreurs.
	 */
	String _traceErrorName;
	
	AlbiStore _delegate;

	public TraceStore(AlbiStore delegate, String traceName, PrintStream tracePrint, TraceStack stack) {
		super();
		_delegate = delegate;
		_tracePrint = tracePrint;
		_traceName = traceName;
		_stack = stack;
	}

	/*
	 * Configure le gestionnaire d'erreur.
	 */
	public void setErrorHandler(String nameError) {
		// Only changes the text written for error handler arguments; the handler given to each
		// delegated call is passed through untouched.
		_traceErrorName = nameError;
	}
	
	private String getErrorHandler() {
		if (_traceErrorName != null) {
			return _traceErrorName;
		}
		return "new AlbiErrorHandler()";
	}
	
	
	protected void trace(String method) {
		// Depth zero means this is an outermost call; inside a pushed call nothing is printed.
		// Example with name store: setTime(2.0) prints "  store.setTime(2.0);".
		if (_stack.isEmpty()) {
			_tracePrint.println("  " + _traceName + "." +  method + ";");
		}
	}
	
	protected void trace(String method, String header) {
		if (_stack.isEmpty()) {
			// The header goes before the receiver, e.g. "AlbiNode node1 = ", turning the call into
			// a declaration.
			_tracePrint.println("  " + header +_traceName + "." +  method + ";");
		}
	}

	protected void traceComment(String method) {
		if (_stack.isEmpty()) {
			// Same as trace, but the line starts with //, for calls whose arguments are shown only
			// as (...).
			_tracePrint.println("  //" + _traceName + "." +  method + ";");
		}
	}
	
	protected void traceInfo(String method) {
		// Prints nothing at any depth, so getters leave no line in the trace.
		if (_stack.isEmpty()) {
		}
	}
	
	
	@Override
	public AlbiStore getStore() {
		traceInfo("getStore()");
		return _delegate.getStore();
	}

	@Override
	public String getName() {
		traceInfo("getName()");
		return _delegate.getName();
	}

	@Override
	public void setName(String name) {
		trace("setName(\"" + name + "\")");
		_delegate.setName(name);
	}

	@Override
	public String getLabel() {
		traceInfo("getLabel()");
		return _delegate.getLabel();
	}

	@Override
	public void setLabel(String label) {
		trace("setLabel(\"" + label + "\")");
		_delegate.setLabel(label);
	}

	@Override
	public int getFlag() {
		traceInfo("getFlag()");
		return _delegate.getFlag();
	}

	@Override
	public void setFlag(int flag) {
		trace("setFlag(" + flag + ")");
		_delegate.setFlag(flag);
	}

	@Override
	public Map<String, String> getAttributes() {
		traceInfo("getAttributes()");
		return _delegate.getAttributes();
	}

	@Override
	public String getAttribute(String nameAttr) {
		traceInfo("getAttribute(\"" + nameAttr + "\")");
		return _delegate.getAttribute(nameAttr);
	}

	@Override
	public void addAttribute(String key, String value) {
		trace("addAttribute(\"" + key +"\", \"" + value + "\")");
		_delegate.addAttribute(key, value);
	}

	@Override
	public void addUser(AlbiStoreUser user) {
		traceComment("addUser(...)");
		_delegate.addUser(user);
	}

	@Override
	public void removeUser(AlbiStoreUser user) {
		traceComment("removeUser(...)");
		_delegate.removeUser(user);
	}

	@Override
	public Map<String, ? extends AlbiNode> getVariables() {
		traceInfo("getVariables()");
		return _delegate.getVariables();
	}

	@Override
	public AlbiParameter getParameter(String name) {
		traceInfo("getParameter(\"" + name +"\")");
		return _delegate.getParameter(name);
	}

	@Override
	public Map<String, ? extends AlbiParameter> getParameters() {
		traceInfo("getParameters()");
		return _delegate.getParameters();
	}

	@Override
	public AlbiExpression getExpressionMissionTime() {
		traceInfo("getExpressionMissionTime()");
		return _delegate.getExpressionMissionTime();
	}

	@Override
	public void setTime(double time) {
		trace("setTime(" + time + ")");
		_delegate.setTime(time);
	}

	@Override
	public AlbiMarkov getMarkov(String name) {
		traceInfo("getMarkov(\"" + name + "\")");
		return _delegate.getMarkov(name);
	}

	@Override
	public Map<String, ? extends AlbiMarkov> getMarkovs() {
		traceInfo("getMarkovs()");
		return _delegate.getMarkovs();
	}

	@Override
	public AlbiCCF getCCF(String name) {
		traceInfo("getCCF(\"" + name + "\")");
		return _delegate.getCCF(name);
	}

	@Override
	public Map<String, ? extends AlbiCCF> getCCFs() {
		traceInfo("getCCFs()");
		return _delegate.getCCFs();
	}

	@Override
	public void setProperty(String key, String value) {
		// Uses the static escapeString of TraceAbstract, since this class does not extend it.
		trace("setProperty(\"" + TraceAbstract.escapeString(key) +"\", \"" + TraceAbstract.escapeString(value) + "\")");
		_delegate.setProperty(key, value);
	}

	@Override
	public Collection<AlbiCCF.Event> expandAllCCF(AlbiErrorHandler hError, AlbiProperties props) {
		// The properties are embedded through their toString text, and the handler text comes from
		// getErrorHandler, not from hError.
		trace("expandAllCCF(" + getErrorHandler() + ", new UtilityProperties(\""
				+ props.toString() + "\"))");
		// The push comes after trace, since trace prints only at depth zero. The pup in finally
		// restores the depth even when expansion throws.
		_stack.push(this);
		try {
			return _delegate.expandAllCCF(hError, props);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public int hashCode() {
		trace("hashCode()");
		return _delegate.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		traceComment("equals(...)");
		// Two TraceStore objects compare through their delegates, and a plain AlbiStore is
		// compared against this delegate, so the wrapper is judged by what it wraps.
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (obj instanceof TraceStore) {
			return _delegate.equals(((TraceStore) obj)._delegate);
		} else if (obj instanceof AlbiStore) { 
			return _delegate.equals(obj);
		}
		return false;
	}

	@Override
	public AlbiStore getCopy() {
		traceInfo("getCopy()");
		return _delegate.getCopy();
	}

	@Override @Deprecated
	public boolean loadFile(Format format, File file) {
		// The absolute path is written, so the traced line does not depend on the working
		// directory.
		trace("loadFile(Format." + format.toString() + ", new File(\"" + file.getAbsolutePath() + "\") )");
		_stack.push(this);
		try {
			return _delegate.loadFile(format, file);
		} finally {
			_stack.pup(this);
		}		
	}

	@Override
	public boolean loadFile(Format format, File file, AlbiErrorHandler error) {
		trace("loadFile(Format." + format.toString() + ", new File(\""+ file.getAbsolutePath() + "\"), " + getErrorHandler() + ")");
		_stack.push(this);
		try {
			return _delegate.loadFile(format, file, error);
		} finally {
			_stack.pup(this);
		}		
	}

	@Override
	public boolean loadStream(Format format, Reader reader,
			String locator, AlbiErrorHandler error) {
		// Lecture entière du flux
		StringWriter writer = new StringWriter();
		// The reader can be consumed only once, so it is read in full here, 512 chars at a time,
		// both to trace its text and to feed the delegate.
		try {
			char[] buffer = new char[512];
			int len = -1;
			while ((len = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, len);
			}
		} catch (IOException ioe) {
			// On a read failure the delegate is never called and false is returned. traceInfo
			// prints nothing, so only the stack trace reports it.
			traceInfo("IOException during loadStream(...)");
			ioe.printStackTrace();
			return false;
		}
		
		// Reconstruction du lecteur
		reader = new StringReader(writer.toString());
		
		// Le flux est écrit dans la trace
		String input = writer.toString().replaceAll("\r", "");
		// Carriage returns were stripped just above, so lines split on \n alone. The capacity adds
		// a fifth for quotes and escapes, e.g. 1000 chars reserve 1200.
		StringBuilder buffer = new StringBuilder(input.length() * 120 / 100);
		buffer.append("loadStream(Format.").append(format.toString()).append(", new StringReader(\n");
		// Each line becomes a quoted literal ending in \n, joined by + across lines; e.g. the
		// lines say "hi" and ok become "say \"hi\"\n" + and "ok\n".
		StringTokenizer tok = new StringTokenizer(input, "\n", false);
		while (tok.hasMoreTokens()) {
			// Backslashes are doubled before quotes are escaped; the other order would double the
			// backslash just added before each quote.
			buffer.append("\"").append(tok.nextToken().replace("\\", "\\\\").replace("\"", "\\\"")).append("\\n\"");
			if (tok.hasMoreTokens()) {
				buffer.append(" +\n");
			}
		}
		buffer.append("\n  ), \"")
			.append(locator).append("\", ")
			.append(getErrorHandler()).append(")");
		trace(buffer.toString());
		
		_stack.push(this);
		try {
			// The delegate reads the rebuilt StringReader, since the original reader is already at
			// its end.
			return _delegate.loadStream(format, reader, locator, error);
		} finally {
			_stack.pup(this);
		}	
	}

	@Override
	public boolean loadStream(Format format, InputStream input,
			String locator, AlbiErrorHandler error) {
		// Bytes from the InputStream are not captured; the trace shows only a placeholder stream.
		trace("loadStream(Format." + format.toString() + ", new InputStream(), \""
				+ locator + "\", " + getErrorHandler() + ")");
		_stack.push(this);
		try {
			return _delegate.loadStream(format, input, locator, error);
		} finally {
			_stack.pup(this);
		}			
	}

	@Override @Deprecated
	public void saveFile(Format format, String filename) throws IOException {
		trace("saveFile(Format." + format.toString() + ", \"" + filename + "\")");
		_stack.push(this);
		try {
			_delegate.saveFile(format, filename);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public void saveFile(Format format, String filename, AlbiErrorHandler error)
			throws IOException {
		trace("saveFile(Format." + format.toString() + ", \"" + filename + "\", " + getErrorHandler() + ")");
		_stack.push(this);
		try {
			_delegate.saveFile(format, filename, error);
		} finally {
			_stack.pup(this);
		}		
	}

	@Override
	public void clearIndex() {
		trace("clearIndex()");
		_delegate.clearIndex();
	}

	@Override
	public boolean computeIndex(Indexing type) {
		trace("computeIndex(Indexing." + type.toString() + ")");
		_stack.push(this);
		try {
			return _delegate.computeIndex(type);
		} finally {
			_stack.pup(this);
		}				
	}

	@Override
	public boolean computeIndex(Indexing type, AlbiControlCompute ctrl) {
		// Traced with the same text as the one-argument form; the control object does not appear
		// in the line.
		trace("computeIndex(Indexing." + type.toString() + ")");
		_stack.push(this);
		try {
			return _delegate.computeIndex(type, ctrl);
		} finally {
			_stack.pup(this);
		}
	}

	@Override
	public List<? extends AlbiNode> getSortedLeaves() {
		traceInfo("getSortedLeaves()");
		return _delegate.getSortedLeaves();
	}

	@Override
	public List<? extends AlbiNode> getSortedLeaves(
			Collection<AlbiNode> roots) {
		traceInfo("getSortedLeaves(...)");
		return _delegate.getSortedLeaves(roots);
	}

	@Override
	public void convertExpression(Reader input, Format inputFormat,
			Writer output, Format outputFormat, AlbiErrorHandler error)
			throws IOException {
		traceComment("convertExpression(...)");
		_delegate.convertExpression(input, inputFormat, output, outputFormat, error);
	}

	@Override
	public String toString() {
		return _delegate.toString();
	}

	@Override
	public AlbiNode getVariable(String name) {
		// The name is taken before the call and is not yet reserved; putNameOf reserves it once
		// the node returns. E.g. with node1 taken, this prints AlbiNode node2 =
		// store.getVariable("x");.
		String nameNode = TraceManager.getInstance().createName("node");
		trace("getVariable(\"" + name + "\")", "AlbiNode " + nameNode + " = ");
		AlbiNode result = _delegate.getVariable(name);
		TraceManager.getInstance().putNameOf(result, nameNode);
		return result;
	}

	@Override
	public void save(Format format, AlbiErrorHandler error, Appendable output) throws IOException {
		// Shown only as a comment, yet still pushed, so calls made during saving through wrappers
		// sharing the stack leave no trace lines.
		traceComment("save(...)");
		_stack.push(this);
		try {
			_delegate.save(format, error, output);
		} finally {
			_stack.pup(this);
		}				
	}

	@Override
	public void saveStream(Format format, AlbiErrorHandler error,
			OutputStream stream, String encoding) throws IOException {
		traceComment("saveStream(...)");
		_stack.push(this);
		try {
			_delegate.saveStream(format, error, stream, encoding);
		} finally {
			_stack.pup(this);
		}						
	}

}
