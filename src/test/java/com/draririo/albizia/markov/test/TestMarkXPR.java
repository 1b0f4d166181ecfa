package com.draririo.albizia.markov.test;

import com.draririo.albizia.api.AlbiStore;
import com.draririo.albizia.markov.io.MarkXPRHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the tests that read markxpr models.
 */
public class TestMarkXPR {

    /**
     * @return the UTF-8 text of the resource that lies beside the class anchor.
     */
    protected static String readResource(Class<?> anchor, String name) throws IOException {
        try (InputStream in = anchor.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Resource not found: " + name + " beside " + anchor.getName());
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Parses a markxpr document with MarkXPRHandler.
     * @return the store built by the handler; a parse error is thrown as IOException.
     */
    protected static AlbiStore parseStore(Reader input, String locator) throws IOException {
        MarkXPRHandler handler = new MarkXPRHandler();
        InputSource source = new InputSource(input);
        source.setSystemId(locator);
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException(locator + ": " + e.getMessage(), e);
        }
        return handler.getStore();
    }
}
