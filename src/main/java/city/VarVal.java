/*
 * Holds one NAME=VALUE pair, which append writes to a buffer as " NAME=VALUE" with a leading
 * space.
 */
package city;

// Переменная команды NAME=VALUE.
public class VarVal {
    public String m_sVar;
    public String m_sVal;

    public VarVal(String sVar, String sVal) {
        m_sVar = sVar;
        m_sVal = sVal;
    }

    public void append(StringBuffer buf) {
        buf.append(' ').append(m_sVar).append('=').append(m_sVal);
    }
}
