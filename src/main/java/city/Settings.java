/*
 * Keeps the phone-side state in RMS record stores, each holding its data in record 1: options, the
 * sixteen SELECT lists, saved page names, trust keys and whole pages such as INFO, VIT and S_
 * entries. String tables go through saveA and loadA as length-prefixed UTF rows. The constructor
 * loads everything at start, also applying the stored registration, style and smile pages, and
 * each mutator writes its change back at once. Store, showcase and delete operations finish by
 * redrawing the calling screen through app.setDisplay.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

// Настройки и записи телефона (RMS).
public class Settings {
    private static final int[] AI_SIZE = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
    private Main app;
    /**
     * Index 0 holds option bits shown in hex by getOption, index 1 the font size index into
     * AI_SIZE (0 small, 1 medium, 2 large), index 2 the audio repeat flag.
     */
    public int[] m_aiOption = {0, 1, 0};          // опции, размер шрифта, повтор звука
    /**
     * Slots match SelectList's AS_NAME indices; a null slot means an empty list.
     */
    public String[][] m_list = new String[16][];  // списки SELECT
    public S m_sdir = new S(null, 0);             // имена сохраненных страниц
    private String[] m_asTrust = new String[0];   // ключи доверия
    private boolean m_bVit = false;

    public Settings(Main app) {
        this.app = app;
        String[][] a = loadA("OPTION", 1);
        // Without an OPTION record loadA returns null and the defaults stay.
        for (int i = 0; a != null && i < 3; i++) m_aiOption[i] = Integer.parseInt(a[0][i]);
        if ((a = loadA("LIST", 16)) != null) m_list = a;
        a = loadA("SDIR", 1);
        for (int i = 0; a != null && i < a[0].length; i++) m_sdir.m_v.addElement(a[0][i]);
        if ((a = loadA("TRUST", 1)) != null) m_asTrust = a[0];
        // info ignores a null page or one without UID.
        info(readQuest("INFO"));
        byte[] ab = load("STYLE");
        app.style = new Style(ab != null ? new String(ab) : Style.S_DEFAULT);
        Page c = readQuest("SMILE");
        TextDrawer.m_sm = c != null ? c.smiles() : null;
        TextDrawer.m_smKP = null;
    }

    public byte[] load(String sName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(sName, false);
            // Only record 1 is read; a missing store fails the open because create is false, and
            // any failure gives null.
            byte[] ab = rs.getRecord(1);
            rs.closeRecordStore();
            return ab;
        } catch (Exception e) {
            return null;
        }
    }

    public void save(String sName, byte[] ab) {
        try {
            RecordStore rs = RecordStore.openRecordStore(sName, true);
            // The first save adds record 1; later saves overwrite it.
            if (rs.getNumRecords() == 0) rs.addRecord(ab, 0, ab.length);
            else rs.setRecord(1, ab, 0, ab.length);
            rs.closeRecordStore();
        } catch (Exception ignore) {
        }
    }

    public void delete(String sName) {
        try {
            RecordStore.deleteRecordStore(sName);
        } catch (Exception ignore) {
        }
    }

    private void saveA(String sName, String[][] a) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bo);
            for (int i = 0; i < a.length; i++) {
                // Row format: an int count, -1 for a null row, then that many UTF strings;
                // {{"a","b"}, null} writes 2, a, b, -1.
                d.writeInt(a[i] == null ? -1 : a[i].length);
                for (int j = 0; a[i] != null && j < a[i].length; j++) d.writeUTF(a[i][j]);
            }
            save(sName, bo.toByteArray());
        } catch (Exception ignore) {
        }
    }

    private String[][] loadA(String sName, int n) {
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(load(sName)));
            String[][] a = new String[n][];
            // Reads exactly n rows; any exception, such as from a missing record or short data,
            // makes the whole result null.
            for (int i = 0; i < n; i++) {
                int k = d.readInt();
                if (k >= 0) a[i] = new String[k];
                for (int j = 0; j < k; j++) a[i][j] = d.readUTF();
            }
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    // Страница из записи.
    public Page readQuest(String sName) {
        try {
            Page c = new Page(app, load(sName));
            c.m_sRs = sName;
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    // Регистрация из страницы: в Main и в запись INFO.
    public void info(Page c) {
        if (c == null || c.get("UID") == null) return;
        app.m_sUid = c.getString("UID");
        app.m_sPassword = c.getString("PASSWORD");
        app.m_sNick = c.getString("NICK");
        app.m_sEmail = c.getString("EMAIL");
        // Persists the raw page bytes so the next start restores the same registration.
        save("INFO", c.m_ab);
    }

    public void saveOption() {
        saveA("OPTION", new String[][] {{"" + m_aiOption[0], "" + m_aiOption[1], "" + m_aiOption[2]}});
    }

    public void saveList() {
        saveA("LIST", m_list);
    }

    public String getOption() {
        return Integer.toHexString(m_aiOption[0]);
    }

    public int getRsSize() {
        String[] as = RecordStore.listRecordStores();
        return as == null ? 0 : as.length;
    }

    public Font getDefaultFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AI_SIZE[m_aiOption[1]]);
    }

    public boolean isSmall() {
        return m_aiOption[1] == 0;
    }

    public boolean isBig() {
        return m_aiOption[1] == 2;
    }

    private void setFont(int i) {
        m_aiOption[1] = i;
        saveOption();
    }

    public void setSmall() {
        setFont(0);
    }

    public void setNormal() {
        setFont(1);
    }

    public void setBig() {
        setFont(2);
    }

    public boolean isAudioRepeat() {
        return m_aiOption[2] != 0;
    }

    public void toggleAudioRepeat() {
        // XOR with 1 flips the flag between 0 and 1.
        m_aiOption[2] ^= 1;
        saveOption();
    }

    public String loadMessage() {
        // Index 4 is the MESSAGE list, whose first entry is returned.
        return m_list[4] == null ? null : m_list[4][0];
    }

    public void eraselist() {
        m_list = new String[16][];
        delete("LIST");
    }

    // Все настройки (опции, шрифт, повтор).
    public void erase() {
        m_aiOption = new int[] {0, 1, 0};
        delete("OPTION");
    }

    // Удалить записи с префиксом, кроме keep.
    private void delAll(String sPrefix, Hashtable keep) {
        String[] as = RecordStore.listRecordStores();
        for (int i = 0; as != null && i < as.length; i++) {
            // Deletes every store whose name starts with the prefix unless it is a key of keep.
            if (as[i].startsWith(sPrefix) && keep.get(as[i]) == null) delete(as[i]);
        }
    }

    public void eraseTemp(Hashtable keep) {
        delAll("Q_", keep);
    }

    // Хранилище.
    private void saveDir() {
        String[] as = new String[m_sdir.getSize()];
        m_sdir.m_v.copyInto(as);
        saveA("SDIR", new String[][] {as});
    }

    public void writeStoreNum(ByteArrayOutputStream os) {
        // Writes the count as decimal text, not as binary.
        Util.writeInt(m_sdir.getSize(), os);
    }

    public void makeStore(S s, boolean forget, Page o) {
        if (o == null) o = s.page;
        // The name comes from the page's STORE value, then o's TITLE, then the current date and
        // time.
        String n = s.page.getString("STORE");
        if (n == null) n = o.getString("TITLE");
        if (n == null) n = Util.getDateTime();
        // Saving under an existing name overwrites its record, and contains keeps the directory
        // free of duplicates.
        save("S_" + n, o.m_ab);
        if (!m_sdir.m_v.contains(n)) m_sdir.m_v.addElement(n);
        saveDir();
        app.canvas.notifyMessage("Сохранено: " + n);
        app.setDisplay(s, 0, true, forget, false);
    }

    public void selectStore(String sName, S s, boolean forget) {
        Page c = readQuest("S_" + sName);
        if (c == null) app.canvas.notifyError("Нет страницы");
        else app.setDisplay(c.getFirst());
    }

    public void deleteStore(String sName, S s, boolean forget) {
        delete("S_" + sName);
        m_sdir.m_v.removeElement(sName);
        saveDir();
        app.setDisplay(s, 0, true, forget, false);
    }

    private void dropStore() {
        delAll("S_", new Hashtable());
        m_sdir.m_v.removeAllElements();
        delete("SDIR");
    }

    public void eraseStore(S s, boolean forget) {
        dropStore();
        app.setDisplay(s, 0, true, forget, false);
    }

    public void delData() {
        dropStore();
        // Removes saved pages, their directory and all Q_ temporary pages.
        delAll("Q_", new Hashtable());
    }

    public void delModule() {
        delete("MODULE");
    }

    // Витрина.
    public void checkVit() {
        // Caches whether a VIT record exists so isVit need not open the store.
        m_bVit = load("VIT") != null;
    }

    public boolean isVit() {
        return m_bVit;
    }

    public S getVit() {
        Page c = readQuest("VIT");
        if (c == null) return null;
        c.m_bVit = true;
        return c.getFirst();
    }

    public void setVit(S s, boolean forget) {
        save("VIT", s.page.m_ab);
        // Marks both the page and the cached flag.
        s.page.m_bVit = m_bVit = true;
        app.setDisplay(s, 0, true, forget, false);
    }

    public void eraseVit(S s, boolean forget) {
        delete("VIT");
        s.page.m_bVit = m_bVit = false;
        app.setDisplay(s, 0, true, forget, false);
    }

    // Доверие.
    public boolean isTrust(String sKey) {
        for (int i = 0; i < m_asTrust.length; i++) {
            if (m_asTrust[i].equals(sKey)) return true;
        }
        return false;
    }

    public void addTrust(String sKey) {
        // Appends without checking for a duplicate and saves the keys as a single row.
        String[] as = new String[m_asTrust.length + 1];
        System.arraycopy(m_asTrust, 0, as, 0, m_asTrust.length);
        as[m_asTrust.length] = sKey;
        saveA("TRUST", new String[][] {m_asTrust = as});
    }

    public void delTrust() {
        m_asTrust = new String[0];
        delete("TRUST");
    }
}
