package city;

import java.util.Vector;

// Окно (экран) страницы.
public class S {
    public Page page;                   // страница
    public int state = 0;               // состояние: младшие 16 бит - счетчик, старшие - маска
    public int m_iNum;                  // номер окна
    public Vector m_v = new Vector();   // строки
    public Object m_f = null;           // форматирование (кэш канвы)

    public S(Page c, int iNum) {
        page = c;
        m_iNum = iNum;
    }

    public int getSize() {
        return m_v.size();
    }
}
