/*
 * Main canvas that shows one screen as rows of {text, command}. setContext formats the screen
 * (cached in s.m_f), selects the first visible link, and shows only those of the exit, help and
 * store commands that lead somewhere. Keys and soft commands move the selection, scroll, step
 * through undo and redo, or run a link after pushing the current screen onto the undo stack. A
 * notice is drawn on the bottom row until it expires, and a short thread repaints once when that
 * happens. While locked, every key and command is ignored except unlock.
 */
package city;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Канва: окно страницы, ссылки, команды, уведомления.
public class PageCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * The order matches the bits of m_iLeads: bit 0 is exit, bit 1 is help, and bit 2 is store.
     */
    private static final Command[] AC = {Main.exitCommand, Main.helpCommand, Main.storeCommand};
    private Main app;
    public S screen = null;              // текущее окно
    public int m_iLeads = 0;             // биты AC, что ведут куда-то
    public Vector m_v = new Vector();    // строки {текст, команда}
    public int m_iTop = 0;               // первая видимая строка
    public int m_iSel = -1;              // выбранная строка ссылки
    public boolean m_bLock = false;
    private boolean m_bReady = false;
    public String m_sNote = null;        // уведомление
    private long m_lNote = 0;

    public PageCanvas(Main app) {
        this.app = app;
        Command[] ac = {Main.backCommand, Main.root0Command, Main.lockCommand, Main.prevCommand,
            Main.nextCommand, Main.starCommand, Main.hashCommand};
        for (int i = 0; i < ac.length; i++) addCommand(ac[i]);
        setCommandListener(this);
    }

    public void setContext(S s, int iLine, boolean f, boolean v, boolean subscribe) {
        // f resets the font to the default and forces the screen to be formatted again.
        if (f) {
            app.textDrawer.m_f = app.settings.getDefaultFont();
            s.m_f = null;
        }
        // The screen about to be shown is removed from the top of the undo stack, so going back to
        // it does not leave a duplicate entry.
        app.navigator.drop(s);
        screen = s;
        Formatter.m_bScriptError = false;
        try {
            // The width leaves a 2-pixel margin on each side, matching the x=2 used when drawing.
            // If formatting throws, m_v keeps the previous rows and isReady() returns false.
            if (s.m_f == null) s.m_f = Formatter.format(app, s, getWidth() - 4);
            m_v = (Vector) s.m_f;
            m_bReady = true;
        } catch (Exception e) {
            m_bReady = false;
        }
        m_iTop = iLine;
        m_iSel = -1;
        // The first row with a command among the visible rows is selected; if there is none, the
        // selection stays at -1.
        for (int i = iLine; i < iLine + rows() && i < m_v.size() && m_iSel < 0; i++) {
            if (cmd(i) != null) m_iSel = i;
        }
        // For example, a site-page screen with a reachable screen 30 but no screen 1 gives 5,
        // which shows exit and store and hides help.
        m_iLeads = (s.page == app.site ? 1 : 0) | (leads(s, 1) ? 2 : 0) | (leads(s, 30) ? 4 : 0);
        for (int i = 0; i < 3; i++) {
            if ((m_iLeads >> i & 1) != 0) addCommand(AC[i]);
            else removeCommand(AC[i]);
        }
        app.notifyScriptError();
        repaint();
    }

    /**
     * A command leads somewhere when screen n exists on this page or on the site page and is not
     * the screen itself.
     */
    private boolean leads(S s, int n) {
        S t = s.page.getScreen(n);
        if (t == null) t = app.site.getScreen(n);
        return t != null && t != s;
    }

    public boolean isReady() {
        return m_bReady;
    }

    private int rows() {
        // There is always at least one row, even when the font is taller than the canvas.
        return Math.max(1, getHeight() / app.textDrawer.getHeight());
    }

    private String cmd(int i) {
        return ((String[]) m_v.elementAt(i))[1];
    }

    public void notifyMessage(String s, int iTime) {
        m_sNote = s;
        m_lNote = System.currentTimeMillis() + iTime;
        repaint();
        // Each notice starts its own thread, which repaints once after the expiry time. paint()
        // also checks the time, so an expired notice is not drawn.
        new Thread(this).start();
    }

    public void notifyMessage(String s) {
        notifyMessage(s, 3000);
    }

    public void notifyError(String s) {
        notifyMessage(s, 3000);
    }

    public void notifyOK(String s) {
        notifyMessage(s, 3000);
    }

    // Убрать уведомление, когда выйдет его время.
    public void run() {
        try {
            Thread.sleep(Math.max(0, m_lNote - System.currentTimeMillis()));
        } catch (InterruptedException ignore) {
        }
        repaint();
    }

    protected void paint(Graphics g) {
        int[] st = app.getStyle().m_ai;
        int w = getWidth(), h = app.textDrawer.getHeight(), y = 0;
        g.setColor(st[0]);
        g.fillRect(0, 0, w, getHeight());
        String c = m_iSel >= 0 ? cmd(m_iSel) : null;
        for (int i = m_iTop; i < m_v.size() && y < getHeight(); i++, y += h) {
            String[] as = (String[]) m_v.elementAt(i);
            // Commands are compared by identity. All rows wrapped from one line share one command
            // String, so a multi-row link is highlighted as a whole.
            if (as[1] != null && as[1] == c) {
                g.setColor(st[3]);
                g.fillRect(0, y, w, h);
            }
            // Style slots: 0 is background, 1 is text, 2 is link text, and 3 is the selection and
            // notice bar.
            g.setColor(st[as[1] != null ? 2 : 1]);
            app.textDrawer.draw(g, as[0], 2, y);
        }
        if (m_sNote != null && System.currentTimeMillis() < m_lNote) {
            g.setColor(st[3]);
            g.fillRect(0, getHeight() - h, w, h);
            g.setColor(st[1]);
            app.textDrawer.draw(g, m_sNote, 2, getHeight() - h);
        }
    }

    // Выбрать следующую ссылку в направлении d или прокрутить.
    private void move(int d) {
        int n = rows();
        String c = m_iSel >= 0 ? cmd(m_iSel) : null;
        // The search starts at the row after the selection, or at the top or bottom visible row
        // when nothing is selected. It may reach one row beyond either edge of the view, and it
        // skips rows of the current link, so a multi-row link counts once.
        for (int j = m_iSel >= 0 ? m_iSel + d : d > 0 ? m_iTop : m_iTop + n - 1;
                j >= Math.max(m_iTop - 1, 0) && j <= m_iTop + n && j < m_v.size(); j += d) {
            if (cmd(j) != null && cmd(j) != c) {
                m_iSel = j;
                // This keeps the new selection in view. For example, with top 0, 5 rows and j 6,
                // top becomes 2; with top 3 and j 2, top becomes 2.
                m_iTop = Math.min(j, Math.max(m_iTop, j - n + 1));
                repaint();
                return;
            }
        }
        // With no other link nearby, the view scrolls by one row.
        scroll(d);
    }

    private void scroll(int d) {
        // The top row is clamped to 0..size-rows. For example, with 12 rows and 5 visible, top
        // stops at 7, and content shorter than the screen stays at 0.
        m_iTop = Math.max(0, Math.min(m_iTop + d, m_v.size() - rows()));
        repaint();
    }

    // Страница вверх или вниз.
    public void playUpDown(boolean bUp) {
        m_iSel = -1;
        scroll(bUp ? -rows() : rows());
    }

    private void run(String sCommand) {
        // The current screen is pushed before the command runs, so undo returns here.
        app.navigator.push(screen);
        app.elabCommand(sCommand, screen, false);
    }

    protected void keyPressed(int k) {
        if (m_bLock) return;
        app.skipAuto();
        // The '*' and '#' keys are matched by key code first, so any game action they map to is
        // not used.
        int a = k == KEY_STAR || k == KEY_POUND ? 0 : getGameAction(k);
        if (k == KEY_STAR) run("CITY");
        else if (k == KEY_POUND) run("TOP");
        else if (a == UP || a == DOWN) move(a == DOWN ? 1 : -1);
        else if (a == LEFT) app.undo(screen, 0);
        else if (a == RIGHT) app.redo(screen);
        else if (a == FIRE && m_iSel >= 0) run(cmd(m_iSel));
    }

    public void commandAction(Command c, Displayable d) {
        // Lock and unlock swap the soft command and set the flag. While locked, every other
        // command is ignored.
        if (c == Main.lockCommand || c == Main.ulockCommand) {
            m_bLock = c == Main.lockCommand;
            removeCommand(c);
            addCommand(m_bLock ? Main.ulockCommand : Main.lockCommand);
        } else if (!m_bLock) {
            // Commands not handled here are passed on to the application.
            if (c == Main.backCommand || c == Main.prevCommand) app.undo(screen, 0);
            else if (c == Main.nextCommand) app.redo(screen);
            else if (c == Main.root0Command) app.root0();
            else if (c == Main.starCommand) run("CITY");
            else if (c == Main.hashCommand) run("TOP");
            else if (c == Main.helpCommand) run("HELP");
            else if (c == Main.storeCommand) run("HRAN");
            else app.commandAction(c, d);
        }
    }
}
