/*
 * Splits a command string on spaces into a verb and words, and sorts each word into a public field
 * by its form: name=value pairs, #N target screen, ~NAME record, "!", "-", a content number, or a
 * tag. The verbs X, C and OPTION change only phone-side state, so they run here and set m_bDone.
 * For any other verb, the caller uses the parsed fields to carry out the command.
 */
package city;

import java.util.Vector;

// Разбор команды: VERB слово...
public class CommandLine {
    public boolean m_bDone = false;     // команда выполнена здесь
    public String m_sVerb;
    public String m_sTag = null;
    public S m_fcGo = null;             // #N: окно текущей страницы
    public String m_sRs = null;         // ~NAME: запись ответа
    public boolean m_bUpdate = false;   // !: запросить заново
    public boolean m_bLight = false;    // -: без окна обмена
    public int m_iParam = 0;
    public int m_iContent = 0;
    public String m_sType = null;       // тип содержимого m_iContent
    public VarVal[] m_avvL = null;
    public VarVal[] m_avvS = null;

    public CommandLine(Main app, String sCommand, S s) {
        String[] as = Util.split(sCommand, ' ');
        Vector vL = new Vector(), vS = new Vector();
        // An empty command gives an empty verb and no words.
        m_sVerb = as.length > 0 ? as[0] : "";
        boolean bS = "S".equals(m_sVerb);
        for (int i = 1; i < as.length; i++) {
            String w = as[i];
            int j = w.indexOf('=');
            // The check j > 0 means a word that starts with '=' is not read as a pair. Under verb
            // S, pairs go to the S list, otherwise to the L list.
            if (j > 0) (bS ? vS : vL).addElement(new VarVal(w.substring(0, j), w.substring(j + 1)));
            else if (w.startsWith("#")) m_fcGo = s.page.getScreen(Integer.parseInt(w.substring(1)));
            else if (w.startsWith("~")) m_sRs = w.substring(1);
            else if (w.equals("!")) m_bUpdate = true;
            else if (w.equals("-")) m_bLight = true;
            else {
                try {
                    // A numeric word sets both the parameter and the content index, and continue
                    // skips tag handling. An index with no content gives a null type.
                    m_iParam = m_iContent = Integer.parseInt(w);
                    m_sType = s.page.getContentType(m_iContent);
                    continue;
                } catch (NumberFormatException e) {
                }
                // The first plain word is the tag. Under S, each later word becomes a variable
                // whose value is looked up like $NAME, and "*" stores a null value.
                if (m_sTag == null) m_sTag = w;
                else if (bS) vS.addElement(new VarVal(w, "*".equals(w) ? null : Formatter.value(app, w, s)));
            }
        }
        m_avvL = new VarVal[vL.size()];
        vL.copyInto(m_avvL);
        // m_avvS stays null when there is no tag.
        if (m_sTag != null) {
            m_avvS = new VarVal[vS.size()];
            vS.copyInto(m_avvS);
        }
        // Команды, меняющие только состояние телефона.
        if ("X".equals(m_sVerb)) {
            // X toggles bit 16+param of the screen state; for example, param 2 flips 0x40000.
            s.state ^= 1 << (16 + m_iParam);
        } else if ("C".equals(m_sVerb)) {
            // C adds param only to the low 16 bits and keeps the high half; for example,
            // 0x0003FFFF plus 1 gives 0x00030000.
            s.state = s.state & 0xFFFF0000 | (s.state + m_iParam) & 0xFFFF;
        } else if ("OPTION".equals(m_sVerb)) {
            // The word after OPTION is parsed as hex and XORed into the option mask; for example,
            // "10" toggles bit 4.
            app.settings.m_aiOption[0] ^= Integer.parseInt(as[1], 16);
            app.settings.saveOption();
            app.updateCommand(null, false, false);
            app.updateAuto();
        } else {
            // Other verbs leave m_bDone false so the caller carries them out.
            return;
        }
        m_bDone = true;
        app.setDisplay(s, 0, true, false, false);
    }
}
