/*
 * Edits the page value named by the command tag in a TextBox of up to 500 characters, starting
 * from its current text. OK stores the text, as bytes for ATTACH to match how SelectList stores
 * it; OK and cancel both return through updateCommand.
 */
package city;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// SET NAME: ввод значения страницы.
public class ValueBox implements CommandListener {
    private Main app;
    private S m_s;
    private boolean m_bForget;
    private String m_sName;
    private TextBox m_tb;

    public ValueBox(Main app, CommandLine t, S s, boolean forget) {
        this.app = app;
        m_s = s;
        m_bForget = forget;
        m_sName = t.m_sTag;
        m_tb = new TextBox(m_sName, s.page.getString(m_sName), 500, TextField.ANY);
        m_tb.addCommand(Main.okCommand);
        m_tb.addCommand(Main.cancelCommand);
        m_tb.setCommandListener(this);
    }

    public Displayable getDisplayable() {
        return m_tb;
    }

    public void commandAction(Command c, Displayable d) {
        // Вложение хранится байтами.
        if (c == Main.okCommand) {
            m_s.page.put(m_sName, "ATTACH".equals(m_sName) ? m_tb.getString().getBytes() : m_tb.getString());
        }
        // Runs for cancel too, so the screen is restored either way.
        app.updateCommand(m_s, m_bForget, true);
    }
}
