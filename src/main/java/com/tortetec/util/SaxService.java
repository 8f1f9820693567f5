package com.tortetec.util;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX reading of the device's XML replies.
 */
public class SaxService {

    /**
     * One map per element named nodeName, holding the text of the leaf elements inside it by tag
     * name; an element with only text (as {@code <String>..</String>}) gives {nodeName: text}.
     */
    public static List<HashMap<String, String>> readXML(InputStream inStream, String nodeName) throws Exception {
        Reader reader = new Reader(nodeName);
        SAXParserFactory.newInstance().newSAXParser().parse(inStream, reader);
        return reader.nodes;
    }

    /**
     * Every leaf element of the document in order, as {tag, text}. NVTCommand reads replies this way,
     * since some carry repeated pairs (3014) or nested lists (3031).
     */
    public static List<String[]> readLeaves(InputStream inStream) throws Exception {
        Reader reader = new Reader(null);
        SAXParserFactory.newInstance().newSAXParser().parse(inStream, reader);
        return reader.leaves;
    }

    private static class Reader extends DefaultHandler {
        final String nodeName;
        final List<HashMap<String, String>> nodes = new ArrayList<>();
        final List<String[]> leaves = new ArrayList<>();
        private HashMap<String, String> current;
        private final StringBuilder text = new StringBuilder();
        // True from an element's start until anything else starts or ends, i.e. at the end of a leaf.
        private boolean leaf;

        Reader(String nodeName) {
            this.nodeName = nodeName;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (qName.equals(nodeName)) {
                current = new HashMap<>();
            }
            text.setLength(0);
            leaf = true;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (leaf) {
                String value = text.toString().trim();
                leaves.add(new String[]{qName, value});
                if (current != null) {
                    current.put(qName, value);
                }
            }
            leaf = false;
            if (qName.equals(nodeName) && current != null) {
                nodes.add(current);
                current = null;
            }
        }
    }
}
