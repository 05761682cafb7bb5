// Stand-in for the WordML filter's reader: parses XML (prefixed names kept) into an XmlModel tree.
package com.tf.writefilter.xmlmodel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.tf.io.RandomInput;

public class XmlModelReader {
    private XmlModel model;

    /** Parses the whole input; the two options are unused here. */
    public void read(RandomInput input, Object options, Object host) throws IOException, SAXException {
        Deque<XmlModel> stack = new ArrayDeque<>();
        DefaultHandler h = new DefaultHandler() {
            @Override
            public void startElement(String uri, String local, String q, Attributes a) {
                XmlModel e = new XmlModel(q);
                for (int i = 0; i < a.getLength(); i++) {
                    e.attributes.add(new String[] { a.getQName(i), a.getValue(i) });
                }
                if (stack.isEmpty()) {
                    model = e;
                } else {
                    stack.peek().children.add(e);
                }
                stack.push(e);
            }

            @Override
            public void endElement(String uri, String local, String q) {
                stack.pop();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                if (!stack.isEmpty()) {
                    stack.peek().children.add(new String(ch, start, length));
                }
            }
        };
        try (InputStream in = input.getInputStream()) {
            SAXParserFactory.newInstance().newSAXParser().parse(in, h);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /** The root element of the last read, or null. */
    public XmlModel getModel() {
        return model;
    }
}
