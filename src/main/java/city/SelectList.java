/*
 * Shows a SELECT list chosen by the command tag: saved page names, a stored value list, or device
 * encodings read from system properties. The constructor maps the tag to an index into AS_NAME,
 * which is also the slot in settings.m_list, and fill() builds and shows the list. commandAction
 * either edits a stored list and rebuilds it through fill(), or writes a selection into the page
 * or settings and hands control back through updateCommand.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// SELECT NAME: сохраненный список, хранилище или кодировки устройства.
public class SelectList implements CommandListener {
    private static final String[] AS_NAME = {"STORE", "UID", "EMAIL", "SUBJECT", "MESSAGE", "ATTACH", "",
        "CHAT", "FORUM", "SS", "", "TEMP", "SITE", "CA", "CV", "CF"};
    private static final String[] AS_KIND = {"audio", "video", "video.snapshot"};
    private static final String[] AS_MIME = {"audio/", "video/", "image/"};
    private Main app;
    private S m_s;
    private boolean m_bForget;
    private int m_i;                    // индекс m_list
    private String[] m_as;
    private List m_l;

    public SelectList(Main app, CommandLine t, S s, boolean forget) {
        this.app = app;
        m_s = s;
        m_bForget = forget;
        // Searches downward from the last name and stops at index 0, so an unknown tag falls back
        // to STORE; for example CHAT gives 7.
        for (m_i = AS_NAME.length; --m_i > 0 && !AS_NAME[m_i].equals(t.m_sTag);) ;
        fill();
    }

    private void fill() {
        Settings settings = app.settings;
        if (m_i == 0) {
            m_as = new String[settings.m_sdir.getSize()];
            settings.m_sdir.m_v.copyInto(m_as);
        } else if (m_i >= 13) {
            m_as = Util.split(System.getProperty(AS_KIND[m_i - 13] + ".encodings"), ' ');
        } else {
            m_as = settings.m_list[m_i] == null ? new String[0] : settings.m_list[m_i];
        }
        m_l = new List(AS_NAME[m_i], List.IMPLICIT, m_as, null);
        m_l.setSelectCommand(Main.selectCommand);
        m_l.addCommand(Main.viewCommand);
        // Only stored lists, indices 1 to 12, can be edited; saved names and device encodings are
        // read-only here.
        if (m_i > 0 && m_i < 13) {
            m_l.addCommand(Main.addCommand);
            m_l.addCommand(Main.removeCommand);
            m_l.addCommand(Main.clearCommand);
        }
        m_l.addCommand(Main.backCommand);
        m_l.setCommandListener(this);
        app.display.setCurrent(m_l);
    }

    public Displayable getDisplayable() {
        return m_l;
    }

    public void commandAction(Command c, Displayable d) {
        Settings settings = app.settings;
        Page p = m_s.page;
        int i = m_l.getSelectedIndex();
        String v = i >= 0 ? m_as[i] : null;
        if (c == Main.viewCommand && v != null) {
            app.display.setCurrent(new Alert(AS_NAME[m_i], v, null, null), m_l);
        } else if (c == Main.addCommand || c == Main.removeCommand || c == Main.clearCommand) {
            Vector w = new Vector();
            for (int k = 0; k < m_as.length; k++) w.addElement(m_as[k]);
            Object o = p.get(AS_NAME[m_i]);
            // Adds the page's current value at the top, turning byte values such as an attachment
            // back into text.
            if (c == Main.addCommand) w.insertElementAt(o instanceof byte[] ? new String((byte[]) o) : Formatter.value(app, AS_NAME[m_i], m_s), 0);
            else if (c == Main.clearCommand) w.removeAllElements();
            else if (i >= 0) w.removeElementAt(i);
            String[] as = null;
            // An emptied list is stored as null, which saveA writes as length -1.
            if (!w.isEmpty()) w.copyInto(as = new String[w.size()]);
            settings.m_list[m_i] = as;
            settings.saveList();
            fill();
        } else if (c != Main.viewCommand) {
            if (c == Main.selectCommand && v != null && m_i >= 13) {
                // Keeps {value, MIME type, value}; Photo later reads [1] as the type and passes
                // [2] to getSnapshot. For example encoding=jpeg&width=160 in CF gives image/jpeg.
                settings.m_list[m_i] = new String[] {v, AS_MIME[m_i - 13] + Util.split(v.substring(v.indexOf('=') + 1), '&')[0], v};
                settings.saveList();
            } else if (c == Main.selectCommand && v != null) {
                p.put(AS_NAME[m_i], m_i == 5 ? v.getBytes() : v);
            }
            app.updateCommand(m_s, m_bForget, true);
        }
    }
}
