/*
 * Parses four comma-separated hex colours, in background, text, link, selection order, into m_ai.
 */
package city;

// Стиль: цвета фона, текста, ссылки, выделения.
public class Style {
    public static final String S_DEFAULT = "FFFFFF,000000,0000CC,CCCCFF";
    public int[] m_ai = new int[4];

    public Style(String s) {
        String[] as = Util.split(s, ',');
        for (int i = 0; i < 4; i++) m_ai[i] = Integer.parseInt(as[i].trim(), 16);
    }
}
