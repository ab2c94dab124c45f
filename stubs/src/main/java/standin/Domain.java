/*
 * Stand-in for a WebLogic domain: reads the domain file that the stand-in server serves.
 *
 * Lines before the first section are settings ("user = weblogic", "password = ...").
 * Each section "[objectName]" is one MBean; its lines "Attribute = value" give the attribute with
 * the Java type of the value's literal:
 *   3 Integer, 3L Long, 1.5 Double, true/false Boolean, null, <objectName> an ObjectName,
 *   "text" or bare text a String, [a, b] an array (ObjectName[] when empty or all ObjectNames,
 *   String[] when all Strings), ExecuteThread["name", ...] an ExecuteThread[].
 * Lines starting with '#' are comments.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import weblogic.management.runtime.ExecuteThread;

public final class Domain {
    final Map<String, String> settings = new LinkedHashMap<>();
    final Map<ObjectName, Map<String, Object>> mbeans = new LinkedHashMap<>();

    public static Domain read(Path file) throws IOException, MalformedObjectNameException {
        Domain domain = new Domain();
        Map<String, Object> current = null;
        int number = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            number++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new LinkedHashMap<>();
                domain.mbeans.put(new ObjectName(line.substring(1, line.length() - 1)), current);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException(file + ":" + number + ": expected 'name = value'");
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (current == null) {
                domain.settings.put(key, value);
            } else {
                current.put(key, parse(value));
            }
        }
        return domain;
    }

    static Object parse(String text) throws MalformedObjectNameException {
        if (text.equals("null")) {
            return null;
        }
        if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        if (text.startsWith("<") && text.endsWith(">")) {
            return new ObjectName(text.substring(1, text.length() - 1));
        }
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        if (text.matches("-?\\d+")) {
            return Integer.valueOf(text);
        }
        if (text.matches("-?\\d+L")) {
            return Long.valueOf(text.substring(0, text.length() - 1));
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return Double.valueOf(text);
        }
        if (text.startsWith("ExecuteThread[") && text.endsWith("]")) {
            List<Object> names = elements(text.substring("ExecuteThread[".length(), text.length() - 1));
            ExecuteThread[] threads = new ExecuteThread[names.size()];
            for (int i = 0; i < threads.length; i++) {
                threads[i] = new ExecuteThread((String) names.get(i));
            }
            return threads;
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> items = elements(text.substring(1, text.length() - 1));
            if (items.stream().allMatch(ObjectName.class::isInstance)) {
                return items.toArray(new ObjectName[0]);
            }
            if (items.stream().allMatch(String.class::isInstance)) {
                return items.toArray(new String[0]);
            }
            return items.toArray();
        }
        return text;
    }

    /** Splits an array's body at the commas that stand outside quotes and angle brackets. */
    private static List<Object> elements(String body) throws MalformedObjectNameException {
        List<Object> items = new ArrayList<>();
        if (body.isBlank()) {
            return items;
        }
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ',';
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                depth++;
            } else if (!quoted && c == '>') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(parse(body.substring(start, i).trim()));
                start = i + 1;
            }
        }
        return items;
    }
}
