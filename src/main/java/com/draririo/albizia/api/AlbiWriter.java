/*
 * Writer that passes every character operation, flush and close to a delegate. It adds helpers
 * that write the line separator from Resources, or a double formatted through a replaceable
 * AlbiDoubleFormat. The default format writes scientific notation with a point, one integer digit,
 * up to six fraction digits and at least three exponent digits.
 */
package com.draririo.albizia.api;

import com.draririo.albizia.Resources;

import java.io.IOException;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Writer deleguant l'ecriture, avec formatage des doubles.
 */
public class AlbiWriter extends Writer
{
  // -- ***************************************************************************
  // -- DATA
  // -- ***************************************************************************

  Writer _delegateWriter;

  public AlbiWriter(Writer delegate)
  {
    // The delegate is used as given, and closing this writer closes the delegate too.
    _delegateWriter = delegate;
  }

  // -- ***************************************************************************
  // -- DELEGUER
  // -- ***************************************************************************

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException
  {
    _delegateWriter.write(cbuf, off, len);
  }

  @Override
  public void write(char[] cbuf) throws IOException
  {
    _delegateWriter.write(cbuf);
  }

  @Override
  public void write(int c) throws IOException
  {
    _delegateWriter.write(c);
  }

  @Override
  public void write(String str) throws IOException
  {
    _delegateWriter.write(str);
  }

  @Override
  public void write(String str, int off, int len) throws IOException
  {
    _delegateWriter.write(str, off, len);
  }

  @Override
  public void flush() throws IOException
  {
    _delegateWriter.flush();
  }

  @Override
  public void close() throws IOException
  {
    _delegateWriter.close();
  }

  @Override
  public AlbiWriter append(CharSequence csq) throws IOException
  {
    // Returns this writer rather than the delegate, so append calls can chain into appendCR and
    // append(double).
    _delegateWriter.append(csq);
    return this;
  }

  // -- ***************************************************************************
  // -- METHODES
  // -- ***************************************************************************

  public AlbiWriter appendCR() throws IOException
  {
    _delegateWriter.append(Resources.CR);
    return this;
  }

  // -- ***************************************************************************
  // -- FORMATEUR Double
  // -- ***************************************************************************

  static class DefaultDoubleFormat implements AlbiDoubleFormat
  {
    /**
     * For example, 1234.5 gives "1.2345E003", 0.00012 gives "1.2E-004", and 0 gives "0E000".
     */
    DecimalFormat _delegate = new DecimalFormat("0.######E000");

    public DefaultDoubleFormat()
    {
      _delegate.setGroupingUsed(false);

      // Symbols start from the default locale; the decimal and exponent separators are then fixed,
      // so those two do not depend on it.
      DecimalFormatSymbols symbol = new DecimalFormatSymbols();

      symbol.setDecimalSeparator('.');
      symbol.setExponentSeparator("E");

      _delegate.setDecimalFormatSymbols(symbol);
    }

    @Override
    public String format(double value)
    {
      return _delegate.format(value);
    }
  }

  /**
   * Each writer has its own format, so setNumberFormat changes only this writer's output.
   */
  AlbiDoubleFormat _numberFormat = new DefaultDoubleFormat();

  // -- rend le format utilise
  public AlbiDoubleFormat getNumberFormat() { return _numberFormat; }

  // -- modifie le format
  public void setNumberFormat(AlbiDoubleFormat frm) { _numberFormat = frm; }

  public AlbiWriter append(double value) throws IOException
  {
    _delegateWriter.append(_numberFormat.format(value));
    return this;
  }
}
