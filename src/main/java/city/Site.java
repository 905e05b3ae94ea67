/*
 * Loads the site page from the MODULE record, or from the bundled /site.txt resource when that
 * record is absent, and takes the SMS prefix and the hex background colour from it. Any failure is
 * kept as an error form with exit and repeat commands, and getError reloads on each call while
 * that error remains.
 */
package city;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Сайт: страница из записи MODULE или из ресурса /site.txt.
public class Site extends Page {
    public String m_sSmsPrefix = "";
    public int m_iBg = 0;               // цвет фона
    private Form m_error = null;

    public Site(Main app) {
        super(app);
    }

    public void load() {
        m_error = null;
        try {
            byte[] ab = app.settings.load("MODULE");
            read(ab != null ? new ByteArrayInputStream(ab) : getClass().getResourceAsStream("/site.txt"));
            m_sSmsPrefix = getString("SMSPREFIX");
            // BG is hex text, so FFFFFF gives 16777215.
            m_iBg = Integer.parseInt(getString("BG"), 16);
        } catch (Exception e) {
            m_error = form("Ошибка чтения сайта: " + e);
        }
    }

    // Форма ошибки; пока она есть, чтение повторяется.
    public Displayable getError() {
        // A successful retry clears m_error, so the caller then gets null.
        if (m_error != null) load();
        return m_error;
    }

    public Displayable getFatal() {
        return form("Нет экрана");
    }

    private Form form(String s) {
        Form f = new Form("Ошибка");
        f.append(s);
        f.addCommand(Main.exitCommand);
        f.addCommand(Main.repeatCommand);
        f.setCommandListener(app);
        return f;
    }

    public S getRootContext() {
        return getFirst();
    }

    public boolean isCity(S s) {
        return s.page == this;
    }

    public String getUrl() {
        return getString("URL");
    }

    public String getHost() {
        return getString("HOST");
    }
}
