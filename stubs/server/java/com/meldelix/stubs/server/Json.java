/*
 * Part of the plain stand-in for the game's servers (see StandInServer): a small JSON reader and
 * writer, since org.json is only on the Android class path. Objects read as LinkedHashMap, arrays as
 * ArrayList, numbers as Long or Double; write() takes the same kinds (plus any Number, Boolean, null).
 */
package com.meldelix.stubs.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

    private final String mText;
    private int mPos;

    private Json(String text) {
        mText = text;
    }

    /** Reads one JSON value; a blank or broken text gives null. */
    static Object parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            Json json = new Json(text);
            return json.value();
        } catch (RuntimeException e) {
            // Any malformed text, including a value left unclosed so that reading runs off the
            // end, gives null here, whereas org.json throws JSONException on malformed text.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        Object value = parse(text);
        // A valid value that is not an object, such as an array or a number, gives an empty map
        // here, whereas org.json's JSONObject constructor throws JSONException for it.
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<String, Object>();
    }

    private Object value() {
        skip();
        char c = mText.charAt(mPos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            mPos++;
            skip();
            if (mText.charAt(mPos) == '}') {
                mPos++;
                return map;
            }
            while (true) {
                skip();
                String key = string();
                skip();
                // The character after a key is skipped as the colon without being checked, and
                // below, any character other than the closing brace counts as a comma; org.json
                // throws on a missing colon or comma instead.
                mPos++; // ':'
                map.put(key, value());
                skip();
                if (mText.charAt(mPos++) == '}') {
                    return map;
                }
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<Object>();
            mPos++;
            skip();
            if (mText.charAt(mPos) == ']') {
                mPos++;
                return list;
            }
            while (true) {
                list.add(value());
                skip();
                if (mText.charAt(mPos++) == ']') {
                    return list;
                }
            }
        }
        if (c == '"') {
            return string();
        }
        int start = mPos;
        while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0) {
            mPos++;
        }
        String word = mText.substring(start, mPos);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        if (word.contains(".") || word.contains("e") || word.contains("E")) {
            return Double.valueOf(word);
        }
        return Long.valueOf(word);
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        mPos++; // opening quote
        while (true) {
            char c = mText.charAt(mPos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                char e = mText.charAt(mPos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        mPos += 4;
                        break;
                    default: sb.append(e); break;
                }
            } else {
                sb.append(c);
            }
        }
    }

    private void skip() {
        while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
            mPos++;
        }
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (value instanceof List) {
            sb.append('[');
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, list.get(i));
            }
            sb.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else {
            quote(sb, value.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    /** Builds a map from alternating keys and values: obj("a", 1, "b", "x"). */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
