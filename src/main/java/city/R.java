package city;

// Снимок (захват).
public class R {
    public String m_sName;
    public String m_sType;
    public byte[] m_abData;

    public R(String sName, String sType, byte[] abData) {
        m_sName = sName;
        m_sType = sType;
        m_abData = abData;
    }

    // Стереть признаки захвата на странице.
    public static void erase(C c) {
        c.put("FOTO", null);
        c.put("AUDIO", null);
        c.put("VIDEO", null);
    }
}
