/*
 * Keeps server messages as Pages in arrival order and stores them in record INBOX as a count
 * followed by, for each page, its read flag, its length and its raw bytes. Every addition and
 * every read-mark rewrites the whole record, and erase deletes it. A load or save error is
 * ignored; on load, the pages read before the error are kept.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

// Почта: сообщения сервера, запись INBOX.
public class Inbox {
    private Main app;
    private Vector m_v = new Vector();

    public Inbox(Main app) {
        this.app = app;
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(app.settings.load("INBOX")));
            for (int n = d.readInt(); n-- > 0;) {
                boolean b = d.readBoolean();
                byte[] ab = new byte[d.readInt()];
                d.readFully(ab);
                // The page is parsed again from its raw bytes. The read flag is restored
                // afterwards because a new page starts unread.
                Page c = new Page(app, ab);
                c.m_bRead = b;
                m_v.addElement(c);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * The whole list is written each time, so the record always matches memory after a successful
     * save.
     */
    private void save() {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            d.writeInt(m_v.size());
            for (int i = 0; i < m_v.size(); i++) {
                Page c = (Page) m_v.elementAt(i);
                d.writeBoolean(c.m_bRead);
                d.writeInt(c.m_ab.length);
                d.write(c.m_ab);
            }
            app.settings.save("INBOX", bo.toByteArray());
        } catch (Exception ignore) {
        }
    }

    public void add(Page c) {
        m_v.addElement(c);
        save();
    }

    // Число непрочитанных.
    public int getLength() {
        int n = 0;
        for (int i = 0; i < m_v.size(); i++) {
            if (!((Page) m_v.elementAt(i)).m_bRead) n++;
        }
        return n;
    }

    // Первое непрочитанное.
    public S getFirst(boolean forget) {
        for (int i = 0; i < m_v.size(); i++) {
            Page c = (Page) m_v.elementAt(i);
            if (!c.m_bRead) {
                // The message is marked read, and the navigator is told that mail is being read,
                // before the record is saved.
                c.m_bRead = app.navigator.m_bMQ = true;
                save();
                // Screen 0 is created by every parse, so this returns a screen for any stored
                // page.
                return c.getFirst();
            }
        }
        return null;
    }

    public void notifyLength() {
        if (getLength() > 0) app.canvas.notifyMessage("Сообщений: " + getLength());
    }

    /**
     * Adds the record names of the stored pages to h, which is used as a set.
     */
    public void addRs(Hashtable h) {
        for (int i = 0; i < m_v.size(); i++) ((Page) m_v.elementAt(i)).addRs(h);
    }

    public void erase() {
        m_v.removeAllElements();
        app.settings.delete("INBOX");
    }
}
