// Stand-in for AccuServer's IntegratorDataObjects library: the shared base of its data classes.
// Request side: values are read from the direct children of a parsed element (layout of an
// AccuServer request: one element per getter, named after it without get/is).
// Adapter side: setters store values by name and toXml writes one element per value.
package IntegratorDataObjects;

import AccuServerBase.Utility;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

abstract class XmlData {

    final Element element; // the parsed request element, null on the adapter side or when absent
    final Map<String, Object> values = new LinkedHashMap<String, Object>(); // values set, in order

    XmlData() {
        this(null);
    }

    XmlData(Element element) {
        this.element = element;
    }

    // the first element called name in xml (a whole request or a data file), parsed with DOM
    static Element section(String name, String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String text = "<" + name + ">" + Utility.getElement(name, xml) + "</" + name + ">";
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    // the first direct child called name, or null
    Element child(String name) {
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    // one object per direct child called name
    <T> ArrayList<T> list(String name, Function<Element, T> make) {
        ArrayList<T> list = new ArrayList<T>();
        for (Node n = element == null ? null : element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                list.add(make.apply((Element) n));
            }
        }
        return list;
    }

    // a value set by the adapter, else the child's plain text, else ""
    String str(String name) {
        Object value = values.get(name);
        if (value != null) {
            return value.toString();
        }
        Element c = child(name);
        return c == null ? "" : c.getTextContent();
    }

    double dbl(String name) {
        String s = str(name).trim();
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    long lng(String name) {
        String s = str(name).trim();
        return s.isEmpty() ? 0 : Long.parseLong(s);
    }

    boolean bool(String name) {
        return Boolean.parseBoolean(str(name).trim());
    }

    // "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when absent
    Timestamp timestamp(String name) {
        String s = str(name).trim();
        if (s.isEmpty()) {
            return null;
        }
        return Timestamp.valueOf(s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T')));
    }

    GregorianCalendar calendar(String name) {
        Timestamp time = timestamp(name);
        if (time == null) {
            return null;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(time);
        return calendar;
    }

    void set(String name, Object value) {
        values.put(name, value);
    }

    // <tag>, one element per value set (null values left out), then more as it is
    String toXml(String tag, String more) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v != null) {
                String text = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                sb.append('<').append(e.getKey()).append('>').append(escape(text)).append("</").append(e.getKey()).append('>');
            }
        }
        return sb.append(more).append("</").append(tag).append('>').toString();
    }

    // escapes text for XML, leaving entities that are already escaped as they are
    static String escape(String text) {
        return text.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;").replace("<", "&lt;");
    }
}
