/*
 * Parses a line-based page text. "@NAME=value" lines set properties, "#N" switches the current
 * screen, and "%TYPE LENGTH" is followed by exactly LENGTH raw content bytes. A line "&" ends this
 * page and marks that another follows, and any other line is added to the current screen, which
 * starts as screen 0. The raw bytes are kept in m_ab so that the page can be saved and parsed
 * again. The smile and style methods install either a preview (the KP fields) or a persisted
 * choice into TextDrawer's statics and the app.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Страница: свойства (@NAME=value), окна (#N), содержимое (%TYPE LENGTH).
public class Page {
    public Main app;
    public Hashtable m_h = new Hashtable();     // свойства
    public Hashtable m_hs = new Hashtable();    // окна по номеру
    public Vector m_vc = new Vector();          // содержимое: {тип, байты}
    public byte[] m_ab = null;                  // исходный текст
    public boolean m_bMore = false;             // за страницей следует другая (строка "&")
    public String m_sRs = null;                 // запись, из которой прочитана
    public boolean m_bRead = false;             // прочитана
    public boolean m_bVit = false;              // витрина
    /**
     * Set from outside this class; isTrust and needTrust read it.
     */
    public int m_iProtect = -1;                 // доверие: -1 не спрошено, 0 нет, 1 да

    public Page(Main app) {
        this.app = app;
    }

    public Page(Main app, InputStream is) throws IOException {
        this(app);
        read(is);
    }

    public Page(Main app, byte[] ab) throws IOException {
        this(app, new ByteArrayInputStream(ab));
    }

    // Прочитать страницу до конца потока или до строки "&".
    public void read(InputStream is) throws IOException {
        // bo collects the raw bytes of this page. bl holds the current line without CR and LF.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(), bl = new ByteArrayOutputStream();
        // Screen 0 exists before any line is read, so text before the first "#N" goes there and
        // getFirst never returns null after a parse.
        S s = screen(0);
        int ch = 0;
        while (ch >= 0) {
            // iMark is where the current line begins in bo, so an "&" line can be cut off.
            int iMark = bo.size();
            bl.reset();
            while ((ch = is.read()) >= 0) {
                bo.write(ch);
                if (ch == '\n') break;
                if (ch != '\r') bl.write(ch);
            }
            // A final line without a newline is still processed; the loop stops only when nothing
            // was read.
            if (ch < 0 && bl.size() == 0) break;
            String l = new String(bl.toByteArray(), "UTF-8");
            // A line starting with '@' that has no '=' after position 0 falls through and becomes
            // screen text.
            int i = l.indexOf('=');
            if (l.equals("&")) {
                m_bMore = true;
                // For example, with text "A\n&\nB", m_ab keeps only "A\n" and the stream is left
                // at "B" for the next page.
                byte[] ab = bo.toByteArray();
                bo.reset();
                bo.write(ab, 0, iMark);
                break;
            } else if (l.startsWith("@") && i > 0) {
                m_h.put(l.substring(1, i), l.substring(i + 1));
            } else if (l.startsWith("#")) {
                // A repeated "#N" adds to the existing screen instead of replacing it.
                s = screen(Integer.parseInt(l.substring(1).trim()));
            } else if (l.startsWith("%")) {
                // The type is everything between '%' and the last space. For example, "%image/png
                // 1024" reads 1024 bytes directly after the line. Content indexes follow the order
                // in which content appears.
                i = l.lastIndexOf(' ');
                byte[] ab = new byte[Integer.parseInt(l.substring(i + 1).trim())];
                for (int n = 0, r; n < ab.length; n += r) {
                    // A stream that ends before LENGTH bytes throws IOException instead of storing
                    // short content.
                    if ((r = is.read(ab, n, ab.length - n)) < 0) throw new IOException("EOF");
                }
                // Content bytes are also copied into the raw text, so a page parsed again gets its
                // content back.
                bo.write(ab, 0, ab.length);
                m_vc.addElement(new Object[] {l.substring(1, i), ab});
            } else {
                s.m_v.addElement(l);
            }
        }
        m_ab = bo.toByteArray();
    }

    /**
     * Returns the screen numbered n, creating and registering it if it does not exist yet.
     */
    private S screen(int n) {
        S s = getScreen(n);
        if (s == null) m_hs.put(new Integer(n), s = new S(this, n));
        return s;
    }

    public S getScreen(int n) {
        return (S) m_hs.get(new Integer(n));
    }

    public S getFirst() {
        return getScreen(0);
    }

    public S getLogo() {
        return getFirst();
    }

    public Object get(String sName) {
        return m_h.get(sName);
    }

    /**
     * Non-String values, such as ATTACH byte arrays, read as null here.
     */
    public String getString(String sName) {
        Object o = m_h.get(sName);
        return o instanceof String ? (String) o : null;
    }

    /**
     * A Hashtable cannot hold null, so putting null removes the property.
     */
    public void put(String sName, Object o) {
        if (o == null) m_h.remove(sName);
        else m_h.put(sName, o);
    }

    public void setVarVal(VarVal[] avv) {
        for (int i = 0; avv != null && i < avv.length; i++) {
            if (avv[i] != null) put(avv[i].m_sVar, avv[i].m_sVal);
        }
    }

    // Все значения страницы для команды (S tag *).
    public void append(StringBuffer buf) {
        // Only String values are appended, each one in VarVal form.
        for (Enumeration e = m_h.keys(); e.hasMoreElements();) {
            String k = (String) e.nextElement();
            if (getString(k) != null) new VarVal(k, getString(k)).append(buf);
        }
    }

    /**
     * Numbered attributes are stored under their decimal name. A missing one reads as "" here and
     * as length -1 in getAttrLength.
     */
    public String getAttr(int n) {
        String s = getString(String.valueOf(n));
        return s == null ? "" : s;
    }

    public int getAttrLength(int n) {
        String s = getString(String.valueOf(n));
        return s == null ? -1 : s.length();
    }

    public String getBook() {
        return getString("BOOK");
    }

    // Текст SMS с префиксом сайта.
    public String getSmsText() {
        String s = getString("SMSTEXT");
        return app.getSmsPrefix() + (s == null ? "" : s);
    }

    public boolean isSmsLong() {
        // The prefix counts toward the 70-character limit.
        return getSmsText().length() > 70;
    }

    public int getSize() {
        // A page that was never parsed reports MAX_VALUE, so it never counts as empty in the size
        // > 0 checks.
        return m_ab == null ? Integer.MAX_VALUE : m_ab.length;
    }

    public void addRs(Hashtable h) {
        if (m_sRs != null) h.put(m_sRs, m_sRs);
    }

    public String getContentType(int n) {
        // An index out of range gives null instead of throwing.
        return n >= 0 && n < m_vc.size() ? (String) ((Object[]) m_vc.elementAt(n))[0] : null;
    }

    public InputStream getContentInputStream(int n) {
        // Unlike getContentType, this has no range check: n must be a valid content index.
        return new ByteArrayInputStream((byte[]) ((Object[]) m_vc.elementAt(n))[1]);
    }

    public boolean isTrust() {
        // The site page is always trusted. Other pages are trusted if the user accepted them or if
        // their attribute 176 is in the trusted list in settings.
        return this == app.site || m_iProtect == 1 || app.settings.isTrust(getAttr(176));
    }

    public boolean needTrust() {
        // Trust is asked about only for a page that has attribute 176, has not been asked about
        // yet, and is not already trusted.
        return get("176") != null && m_iProtect == -1 && !isTrust();
    }

    // Смайлы страницы: код -> картинка.
    public Hashtable smiles() {
        Hashtable h = new Hashtable();
        // SMILE is a list of pairs "code contentIndex". For example, ":) 0 :( 1" maps two codes to
        // content images 0 and 1, and an unpaired trailing word is ignored.
        String[] as = Util.split(getString("SMILE"), ' ');
        for (int i = 0; i + 1 < as.length; i += 2) {
            byte[] ab = (byte[]) ((Object[]) m_vc.elementAt(Integer.parseInt(as[i + 1])))[1];
            h.put(as[i], Image.createImage(ab, 0, ab.length));
        }
        return h;
    }

    /**
     * A preview goes into m_smKP only. setSmile also installs the smiles as the current set and
     * saves the whole page so they can be rebuilt later.
     */
    public void showSmile() {
        TextDrawer.m_smKP = smiles();
    }

    public void setSmile() {
        TextDrawer.m_sm = smiles();
        TextDrawer.m_smKP = null;
        app.settings.save("SMILE", m_ab);
    }

    // Закончить показ смайлов.
    public void resetSmile() {
        TextDrawer.m_smKP = null;
    }

    public void eraseSmile() {
        TextDrawer.m_sm = TextDrawer.m_smKP = null;
        app.settings.delete("SMILE");
    }

    public void showStyle(int n) {
        String s = getString("STYLE" + n);
        // Previews style N without saving it. setStyle makes it current and stores it under STYLE.
        if (s != null) app.m_styleKP = new Style(s);
    }

    public void setStyle(int n) {
        String s = getString("STYLE" + n);
        if (s == null) return;
        app.style = new Style(s);
        app.m_styleKP = null;
        // getBytes uses the platform's default encoding.
        app.settings.save("STYLE", s.getBytes());
    }

    // Закончить показ стиля.
    public void resetStyle() {
        app.m_styleKP = null;
    }

    // Стиль по умолчанию.
    public void eraseStyle() {
        app.style = new Style(Style.S_DEFAULT);
        app.m_styleKP = null;
        app.settings.delete("STYLE");
    }
}
