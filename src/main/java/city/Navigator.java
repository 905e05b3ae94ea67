/*
 * Keeps the undo and redo stacks of visited screens. push records a screen and clears redo, and
 * getUndo and getRedo pop from one stack while moving the screen that was current onto the other.
 * The remaining methods walk both stacks to clear cached layouts, collect record names, or remove
 * the screens of one book.
 */
package city;

import java.util.Hashtable;
import java.util.Vector;

// Навигатор: стеки отмены и возврата окон.
public class Navigator {
    /**
     * Index 0 is the undo stack and index 1 is the redo stack; each has its newest screen last.
     */
    private Vector[] m_av = {new Vector(), new Vector()};   // отмена, возврат
    public boolean m_bMQ = false;                           // читается почта

    public Navigator(Main app) {
    }

    public void push(S s) {
        m_av[0].addElement(s);
        m_av[1].removeAllElements();
    }

    /**
     * For example, with undo [A,B] and redo [], getUndo(C) returns B and leaves undo [A] and redo
     * [C]; getRedo(B) then returns C and leaves undo [A,B].
     */
    private S pop(int i, S s) {
        Vector v = m_av[i];
        if (v.isEmpty()) return null;
        S r = (S) v.lastElement();
        v.removeElementAt(v.size() - 1);
        if (s != null) m_av[1 - i].addElement(s);
        return r;
    }

    public void popUndo() {
        pop(0, null);
    }

    // Снять со стека отмены окно s, если оно сверху.
    public void drop(S s) {
        // The comparison is by identity. PageCanvas calls this for each screen it shows, so
        // returning to a screen does not leave that same screen on top of the undo stack.
        if (!m_av[0].isEmpty() && m_av[0].lastElement() == s) popUndo();
    }

    public S getUndo(S s) {
        return pop(0, s);
    }

    public S getRedo(S s) {
        return pop(1, s);
    }

    public S getFirst() {
        return m_av[0].isEmpty() ? null : (S) m_av[0].firstElement();
    }

    public boolean isMQ() {
        return m_bMQ;
    }

    /**
     * Clearing the cached rows makes each stacked screen reformat when it is shown again, for
     * example after a font change.
     */
    public void forgetFormat(boolean b) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < m_av[i].size(); j++) ((S) m_av[i].elementAt(j)).m_f = null;
        }
    }

    public void addRs(Hashtable h) {
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < m_av[i].size(); j++) ((S) m_av[i].elementAt(j)).page.addRs(h);
        }
    }

    public void purgeBook(String sBook) {
        for (int i = 0; sBook != null && i < 2; i++) {
            // Going backwards lets elements be removed without skipping any. A null book removes
            // nothing.
            for (int j = m_av[i].size(); --j >= 0;) {
                if (sBook.equals(((S) m_av[i].elementAt(j)).page.getBook())) m_av[i].removeElementAt(j);
            }
        }
    }
}
