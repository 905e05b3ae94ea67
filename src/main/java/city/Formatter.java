/*
 * Turns a screen's raw lines into display rows. Each line can be filtered by a leading condition,
 * have its $NAME references replaced, have at most one [label|command] link extracted, and then be
 * wrapped to the given pixel width. The result is a Vector of two-element arrays {row text,
 * command or null}, which PageCanvas caches in the screen.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

// Форматирование строк окна: ?COND, ?!COND, $NAME, [метка|команда].
public class Formatter {
    /**
     * Set when a line has '[' with no following '|' and ']'. PageCanvas clears it before each
     * formatting pass and then reports it.
     */
    public static boolean m_bScriptError = false;

    // Значение имени: свойство страницы, иначе переменная программы.
    public static String value(Main app, String sName, S s) {
        // A page property takes precedence. Otherwise the program variable's bytes are decoded as
        // UTF-8, and a decoding failure gives "".
        String v = s.page.getString(sName);
        if (v != null) return v;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        app.writeVariable(sName, s, os);
        try {
            return new String(os.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // Строки окна {текст, команда}, перенесенные по ширине w.
    public static Vector format(Main app, S s, int w) {
        Vector v = new Vector();
        for (int i = 0; i < s.m_v.size(); i++) {
            String l = (String) s.m_v.elementAt(i), c = null;
            // "?NAME text" keeps the line only when the condition is true, and "?!NAME text" only
            // when it is false. The condition and one space are removed, so a line with no space
            // becomes empty.
            if (l.startsWith("?")) {
                boolean b = !l.startsWith("?!");
                int j = l.indexOf(' ');
                if (j < 0) j = l.length();
                if (app.checkCondition(l.substring(b ? 1 : 2, j), s) != b) continue;
                l = l.substring(Math.min(j + 1, l.length()));
            }
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < l.length(); j++) {
                int k = j + 1;
                // k scans the identifier characters after position j. A '$' followed by at least
                // one of them is replaced by the value, and a lone '$' is kept as it is.
                for (char ch; k < l.length() && ((ch = l.charAt(k)) == '_' || ch >= '0' && ch <= '9'
                        || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z'); k++);
                if (l.charAt(j) == '$' && k > j + 1) {
                    sb.append(value(app, l.substring(j + 1, k), s));
                    j = k - 1;
                } else {
                    sb.append(l.charAt(j));
                }
            }
            l = sb.toString();
            // Only the first link on a line is handled: '|' is searched from '[', and ']' from
            // '|'.
            int a = l.indexOf('['), b = l.indexOf('|', a), e = l.indexOf(']', b);
            if (a >= 0 && (b < 0 || e < 0)) {
                m_bScriptError = true;
            } else if (a >= 0) {
                c = l.substring(b + 1, e);
                // For example, "Go [Home|HOME] now" becomes the text "Go Home now" with the
                // command "HOME".
                l = l.substring(0, a) + l.substring(a + 1, b) + l.substring(e + 1);
            }
            Vector r = app.textDrawer.wrap(l, w);
            // Every wrapped row of one line shares the same command String object, which lets
            // PageCanvas treat a multi-row link as one link.
            for (int k = 0; k < r.size(); k++) v.addElement(new String[] {(String) r.elementAt(k), c});
        }
        return v;
    }
}
