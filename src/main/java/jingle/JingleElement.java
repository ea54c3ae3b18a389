package jingle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * An element of a Jingle IQ (content, description, transport and what they hold), kept as its
 * name, namespace, attributes, text and child elements, so that what is parsed is written back
 * unchanged. The subclasses give the typed views the call code reads.
 */
public class JingleElement implements ExtensionElement {
    private final String elementName;
    private final String namespace;
    private final Map<String, String> attributes = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private final List<JingleElement> children = Collections.synchronizedList(new ArrayList<JingleElement>());
    private String text;

    public JingleElement(String elementName, String namespace) {
        this.elementName = elementName;
        this.namespace = namespace;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** The attribute as a number, or defaultValue when it is missing or not a number. */
    public int getIntAttribute(int defaultValue, String name) {
        String value = attributes.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<JingleElement> getChildren() {
        return children;
    }

    public void addChildElement(JingleElement child) {
        children.add(child);
    }

    /** The first child of the given type, or null. */
    public <T extends JingleElement> T getFirstChildElement(Class<T> type) {
        synchronized (children) {
            for (JingleElement child : children) {
                if (type.isInstance(child)) {
                    return type.cast(child);
                }
            }
        }
        return null;
    }

    /** Every child of the given type, in document order. */
    public <T extends JingleElement> List<T> getExtensions(Class<T> type) {
        List<T> result = new ArrayList<>();
        synchronized (children) {
            for (JingleElement child : children) {
                if (type.isInstance(child)) {
                    result.add(type.cast(child));
                }
            }
        }
        return result;
    }

    /** Every child with the given element name, in document order. */
    public List<JingleElement> getChildren(String name) {
        List<JingleElement> result = new ArrayList<>();
        synchronized (children) {
            for (JingleElement child : children) {
                if (child.getElementName().equals(name)) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder();
        xml.halfOpenElement(elementName);
        if (namespace != null) {
            xml.xmlnsAttribute(namespace);
        }
        synchronized (attributes) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                xml.attribute(attribute.getKey(), attribute.getValue());
            }
        }
        if (children.isEmpty() && text == null) {
            return xml.closeEmptyElement();
        }
        xml.rightAngleBracket();
        if (text != null) {
            xml.escape(text);
        }
        synchronized (children) {
            for (JingleElement child : children) {
                xml.append(child.toXML());
            }
        }
        return xml.closeElement(elementName);
    }
}
