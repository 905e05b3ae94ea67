/*
 * Small helpers: UTF-8 writes into a byte stream, zero-padded date and time text, hour-range and
 * state-bit conditions, screen reset and string splitting.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Vector;

// Мелкие общие функции.
public class Util {
    // Записать строку (UTF-8).
    public static void write(String s, ByteArrayOutputStream os) {
        try {
            // An encoding failure writes nothing.
            byte[] ab = s.getBytes("UTF-8");
            os.write(ab, 0, ab.length);
        } catch (Exception ignore) {
        }
    }

    public static void writeInt(int i, ByteArrayOutputStream os) {
        write(String.valueOf(i), os);
    }

    public static void writeHex(int i, ByteArrayOutputStream os) {
        write(Integer.toHexString(i).toUpperCase(), os);
    }

    // Сегодня, dd.mm.yyyy.
    public static void writeDate(ByteArrayOutputStream os) {
        Calendar c = Calendar.getInstance();
        // Calendar months start at 0, hence the +1; day 5 of month index 2 gives 05.03.
        write(d(c.get(Calendar.DAY_OF_MONTH)) + '.' + d(c.get(Calendar.MONTH) + 1) + '.' + c.get(Calendar.YEAR), os);
    }

    // Время, hh:mm:ss.
    public static String getTime() {
        Calendar c = Calendar.getInstance();
        return d(c.get(Calendar.HOUR_OF_DAY)) + ':' + d(c.get(Calendar.MINUTE)) + ':' + d(c.get(Calendar.SECOND));
    }

    public static String getDateTime() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        writeDate(os);
        return new String(os.toByteArray()) + ' ' + getTime();
    }

    private static String d(int i) {
        return i < 10 ? "0" + i : String.valueOf(i);
    }

    // "H:a-b": час в пределах a..b (через полночь, если a > b).
    public static boolean isHour(String s) {
        int i = s.indexOf('-');
        // Text is parsed from index 2, past the prefix, around the dash.
        int a = Integer.parseInt(s.substring(2, i).trim()), b = Integer.parseInt(s.substring(i + 1).trim());
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Both ends count; 22-6 wraps midnight, true at 23 and 3, false at 12.
        return a <= b ? h >= a && h <= b : h >= a || h <= b;
    }

    // "X:n": установлен бит n маски состояния.
    public static boolean isBit(String s, int iState) {
        // The low 16 bits are the counter, so X:3 tests bit 19 of the state.
        return ((iState >>> 16) >> Integer.parseInt(s.substring(2).trim()) & 1) != 0;
    }

    // Сброс состояния окна и его форматирования.
    public static void reset(S s) {
        s.state = 0;
        s.m_f = null;
    }

    // Разбить строку по символу, без пустых частей.
    public static String[] split(String s, char c) {
        Vector v = new Vector();
        // Going one past the end reads the last part; a null string yields an empty array.
        for (int i = 0, j; s != null && i <= s.length(); i = j + 1) {
            j = s.indexOf(c, i);
            if (j < 0) j = s.length();
            // Skips empty parts: a,,b, gives {a, b}.
            if (j > i) v.addElement(s.substring(i, j));
        }
        String[] as = new String[v.size()];
        v.copyInto(as);
        return as;
    }
}
