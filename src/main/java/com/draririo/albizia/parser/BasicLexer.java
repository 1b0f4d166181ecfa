package com.draririo.albizia.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public class BasicLexer
{
	private static final String CHAR_WHITECAR = "\r\n\t ";
	
	private static final String CHAR_IDCAR 			= "-_.^";

	/**
	 * The buffer holds two halves; once the read position reaches BUFFER_SIZE, the second half
	 * moves to the first and new data fills the second.
	 */
	static final int BUFFER_SIZE = 1024;

	/**
	 * Zeros copied over the second half before each refill, so data that ends before the half is
	 * full leaves 0 markers after it.
	 */
	static char BUFFER_EMPTY[] = new char[BUFFER_SIZE / 2];

	Reader _reader;

	boolean _isReaderEOF = false;

	char _buffer[] = new char[BUFFER_SIZE+1]; // an extra char to mark the end

	int _curpos;

	/**
	 * The current line, from 1: counts '\n' characters consumed; ungetChar decrements it when it steps back over one.
	 */
	int _cptLine = 1;

	public BasicLexer(String read)
	{
		_reader = new StringReader(read);
		_curpos = 0;
		initBuffer();
	}

	public BasicLexer(Reader read)
	{
		_reader = read;
		_curpos = 0;
		initBuffer();
	}

	private void initBuffer()
	{
		try
		{
			// Reads until BUFFER_SIZE chars or end of data; the 0 written after them is what
			// readChar returns at the end of short input, e.g. "ab" gives 'a', 'b', then 0.
			int total = 0;
			int nbrRead = _reader.read(_buffer, 0, BUFFER_SIZE);
			while (nbrRead > 0 && (total += nbrRead) < BUFFER_SIZE)
				nbrRead = _reader.read(_buffer, total, BUFFER_SIZE - total);
			if (nbrRead == -1)
				_isReaderEOF = true;
			_buffer[total] = 0;
		}
		catch (IOException exc)
		{
			_isReaderEOF = true;
			// Makes readChar return 0 at once.
			_curpos = BUFFER_SIZE;
		}
	}

	/**
	 * Returns buffered text from index 0, including chars already consumed, up to the first 0 at
	 * or after the read position.
	 */
	public String getBuffer()
	{
		int curpos = _curpos;
		while (curpos < BUFFER_SIZE && _buffer[curpos] != 0)
			curpos++;

		return new String(_buffer, 0, curpos);
	}

	/**
	 * Returns the next char, or 0 at end of data or after a read error.
	 */
	public char readChar()
	{
		if (_curpos >= BUFFER_SIZE)
		{
			if (!_isReaderEOF)
			{
				try
				{
					// Keeping the last half lets ungetChar step back across a refill; e.g. at
					// position 1024, chars 512..1023 move to 0..511 and reading resumes at 512.
					System.arraycopy(_buffer, BUFFER_SIZE / 2, _buffer, 0, BUFFER_SIZE / 2);
					System.arraycopy(BUFFER_EMPTY, 0, _buffer, BUFFER_SIZE / 2, BUFFER_SIZE / 2);
					int total = 0;
					int nbrRead = _reader.read(_buffer, BUFFER_SIZE / 2, BUFFER_SIZE / 2);
					while (nbrRead > 0 && (total += nbrRead) < BUFFER_SIZE / 2)
						nbrRead = _reader.read(_buffer, BUFFER_SIZE / 2 + total, BUFFER_SIZE / 2 - total);
					// When nothing is read the position stays at BUFFER_SIZE, so the check below
					// returns 0 from then on.
					if (total == 0)
						_isReaderEOF = true;
					else
						_curpos = BUFFER_SIZE / 2;
				}
				catch (IOException exc)
				{
					_isReaderEOF = true;
				}
			}
		}

		if (_curpos >= BUFFER_SIZE)
			return 0;

		char result = _buffer[_curpos++];
		if (result == '\n')
			_cptLine++;
		return result;
	}

	/**
	 * Returns false only at index 0, so at most the chars still held in the buffer can be pushed
	 * back.
	 */
	public boolean ungetChar()
	{
		if (_curpos == 0)
			return false;

		char result = _buffer[--_curpos];
		if (result == '\n')
			_cptLine--;
		return true;
	}

	/**
	 * Read the next char, skip separators.
	 * @return found value or NULL char
	 */
	public char readNextChar()
	{
		char car = readChar();

		while (CHAR_WHITECAR.indexOf(car) != -1)
			car = readChar();

		return car;
	}

	public int getLine()
	{
		return _cptLine;
	}

	/**
	 * Read a line (skip return and newline characters)
	 * @return the line without its end of line characters
	 */
	public String readLine()
	{
		StringBuffer result = new StringBuffer(64);

		char car = readChar();
		while (car != 0 && car != '\r' && car != '\n')
		{
			result.append(car);
			car = readChar();
		}

		// skip empty lines
		while (car != 0 && (car == '\r' || car == '\n'))
			car = readChar();

		// push back the last character (it is not a newline)
		ungetChar();

		return result.toString();
	}

	/**
	 * Only unsigned decimal digits are read; no digits, or a value beyond long range such as
	 * twenty nines, gives Long.MIN_VALUE.
	 */
	public long readNextInteger()
	{
		char car = readNextChar();

		StringBuffer result = new StringBuffer(64);

		while (car >= '0' && car <= '9')
		{
			result.append(car);
			car = readChar();
		}
		ungetChar();

		if (result.length() == 0)
			return Long.MIN_VALUE;

		try
		{
			return Long.parseLong(result.toString());
		}
		catch (NumberFormatException exc)
		{
			return Long.MIN_VALUE;
		}
	}

	
	public double readNextNumber()
	{
		char car = readNextChar();

		StringBuffer result = new StringBuffer(64);

		// Any run of these chars is collected, so a malformed one such as "1-2" fails parsing and
		// gives NaN.
		while ((car >= '0' && car <= '9') || car == '.' || car == '+' || car == '-' || car == 'e' || car == 'E')
		{
			result.append(car);
			car = readChar();
		}
		ungetChar();

		if (result.length() == 0)
			return Double.NaN;

		try
		{
			return Double.parseDouble(result.toString());
		}
		catch (NumberFormatException exc)
		{
			return Double.NaN;
		}
	}

	/**
	 * read an Identifiant alphanum string [a-zA-Z0-9\._\-\^] ^ is used to identify Albizia sub appliations
	 * @return the identifier, or an empty string if none was found
	 */
	public String readNextIdentify()
	{
		char car = readNextChar();
		StringBuffer result = new StringBuffer(64);

		// ` ' is used by some tools, for avoiding restricted identify
		if (car == '`' || car == '\'')
		{
			result.append(car);
			do
			{
				car = readChar();
				if (car != 0)
					result.append(car);
			}while(car != '\'' && car != 0);
			
			// Two chars or fewer means nothing between the quotes, e.g. "''", which counts as no
			// identifier.
			if (result.length() <= 2)
				return "";
			else
				return result.toString();
		}

		// An unquoted identifier must begin with a letter; digits and -_.^ are accepted only after
		// it.
		boolean bStart = true;
		while ((car >= 'a' && car <= 'z') || (car >= 'A' && car <= 'Z'))
		{
			result.append(car);
			car = readChar();
			bStart = false;
		}

		if (!bStart)
		{
			while ((car >= 'a' && car <= 'z') || (car >= 'A' && car <= 'Z') || (car >= '0' && car <= '9') || CHAR_IDCAR.indexOf(car) != -1)
			{
				result.append(car);
				car = readChar();
			}
		}
		
		ungetChar();
		if (result.length() == 0)
			return "";
		
		return result.toString();
	}

	/**
	 * Read the next quoted string "..."
	 * @return Return the string without quotes (empty if not readable)
	 */
	public String readNextString()
	{
		char car = readNextChar();
		StringBuffer result = new StringBuffer(64);

		if (car != '"')
			return "";
		car = readChar();

		// The closing quote is consumed; there is no escape, so the first '"' ends the string, and
		// end of data ends an unclosed one.
		while (car != '"' && car != 0)
		{
			result.append(car);
			car = readChar();
		}
		return result.toString();
	}
}
