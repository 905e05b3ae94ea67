/*
 * Holds one captured item as a name, a content type and raw bytes; erase removes the FOTO, AUDIO
 * and VIDEO properties from a page.
 */
package city;

// Снимок (захват).
public class Capture {
    public String m_sName;
    public String m_sType;
    public byte[] m_abData;

    public Capture(String sName, String sType, byte[] abData) {
        m_sName = sName;
        m_sType = sType;
        m_abData = abData;
    }

    // Стереть признаки захвата на странице.
    public static void erase(Page c) {
        c.put("FOTO", null);
        c.put("AUDIO", null);
        c.put("VIDEO", null);
    }
}
