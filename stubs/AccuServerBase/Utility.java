// Stand-in for AccuServer's AccuServerBase library: the static XML text helpers the adapter uses.
// Elements are found by plain text search; names match without regard to letter case, and the
// text is returned raw (entities are not decoded).
package AccuServerBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");

    private Utility() {
    }

    // text of the first element called name, "" when absent
    public static String getElement(String name, String xml) {
        int[] e = find(name, xml, 0);
        return e == null ? "" : xml.substring(e[1], e[2]);
    }

    // as above, and puts the start tag's attributes into attrs (values keep their quotes)
    @SuppressWarnings("unchecked")
    public static String getElement(String name, String xml, Hashtable attrs) {
        int[] e = find(name, xml, 0);
        if (e == null) {
            return "";
        }
        Matcher m = ATTRIBUTE.matcher(xml.substring(e[0] + name.length() + 1, xml.indexOf('>', e[0])));
        while (m.find()) {
            attrs.put(m.group(1), m.group(2));
        }
        return xml.substring(e[1], e[2]);
    }

    // texts of every element called name, in document order
    public static Vector<String> getElementList(String name, String xml) {
        Vector<String> list = new Vector<String>();
        for (int[] e = find(name, xml, 0); e != null; e = find(name, xml, e[3])) {
            list.add(xml.substring(e[1], e[2]));
        }
        return list;
    }

    public static boolean getBooleanElement(String name, String xml) {
        return getElement(name, xml).trim().equalsIgnoreCase("true");
    }

    public static int getIntElement(String name, String xml) {
        try {
            return Integer.parseInt(getElement(name, xml).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // the whole text of a file, null when it is missing or unreadable
    public static String getXml(String fileName) {
        try {
            byte[] bytes = Files.readAllBytes(Path.of(fileName));
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) { // written by FileWriter in the platform charset
                return new String(bytes, Charset.defaultCharset());
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static void writeXml(String fileName, String text) throws IOException {
        Files.write(Path.of(fileName), text.getBytes(StandardCharsets.UTF_8));
    }

    // the first element called name at or after from: {start tag, text start, text end, position after it}
    private static int[] find(String name, String xml, int from) {
        int start = xml == null ? -1 : tag("<" + name, xml, from);
        int gt = start < 0 ? -1 : xml.indexOf('>', start);
        if (gt < 0) {
            return null;
        }
        if (xml.charAt(gt - 1) == '/') { // <name/>
            return new int[] {start, gt + 1, gt + 1, gt + 1};
        }
        int depth = 1;
        int pos = gt + 1;
        while (true) { // the matching end tag, allowing for nested elements of the same name
            int open = tag("<" + name, xml, pos);
            int close = tag("</" + name, xml, pos);
            if (close < 0) {
                return null;
            }
            if (open >= 0 && open < close) {
                int end = xml.indexOf('>', open);
                if (end < 0) {
                    return null;
                }
                if (xml.charAt(end - 1) != '/') {
                    depth++;
                }
                pos = end + 1;
            } else if (--depth == 0) {
                int end = xml.indexOf('>', close);
                return new int[] {start, gt + 1, close, end < 0 ? xml.length() : end + 1};
            } else {
                pos = close + 1;
            }
        }
    }

    // index of the next tag that starts with prefix ("<name" or "</name", any case), or -1
    private static int tag(String prefix, String xml, int from) {
        for (int i = xml.indexOf('<', from); i >= 0; i = xml.indexOf('<', i + 1)) {
            int end = i + prefix.length();
            if (end < xml.length() && xml.regionMatches(true, i, prefix, 0, prefix.length())) {
                char c = xml.charAt(end);
                if (c == '>' || c == '/' || Character.isWhitespace(c)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
