/*
 * Draws or measures text in the settings font, replacing smile codes with images, and wraps text
 * into lines by measuring through the same routine.
 */
package city;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Вывод текста шрифтом настроек, коды смайлов - картинками.
public class TextDrawer {
    public static Hashtable m_sm = null;     // смайлы телефона
    public static Hashtable m_smKP = null;   // показ смайлов страницы
    public Font m_f;

    public TextDrawer(Font f) {
        m_f = f;
    }

    public int getHeight() {
        return m_f.getHeight();
    }

    // Нарисовать (g != null) и вернуть ширину.
    public int draw(Graphics g, String s, int x, int y) {
        // Page smiles, when set, replace the phone's set.
        Hashtable h = m_smKP != null ? m_smKP : m_sm;
        int w = 0;
        if (g != null) g.setFont(m_f);
        for (int i = 0; i < s.length();) {
            String sCode = null;
            // Every code is tried; if several match here, the last one enumerated wins.
            for (Enumeration e = h == null ? null : h.keys(); e != null && e.hasMoreElements();) {
                String k = (String) e.nextElement();
                if (s.startsWith(k, i)) sCode = k;
            }
            if (sCode != null) {
                Image im = (Image) h.get(sCode);
                // With g null only widths add up: 'a:)' with a 12-pixel smile gives charWidth('a')
                // + 12.
                if (g != null) g.drawImage(im, x + w, y, Graphics.TOP | Graphics.LEFT);
                w += im.getWidth();
                i += sCode.length();
            } else {
                char ch = s.charAt(i++);
                if (g != null) g.drawChar(ch, x + w, y, Graphics.TOP | Graphics.LEFT);
                w += m_f.charWidth(ch);
            }
        }
        return w;
    }

    // Перенос по словам.
    public Vector wrap(String s, int w) {
        Vector v = new Vector();
        // split drops empty parts, so runs of spaces collapse to one.
        String[] as = Util.split(s, ' ');
        String l = "";
        for (int i = 0; i < as.length; i++) {
            String t = l.length() == 0 ? as[i] : l + ' ' + as[i];
            // A word is moved down only when the line already has text, so a word wider than w
            // still gets a line of its own, unbroken.
            if (l.length() > 0 && draw(null, t, 0, 0) > w) {
                v.addElement(l);
                l = as[i];
            } else {
                l = t;
            }
        }
        v.addElement(l);
        return v;
    }
}
