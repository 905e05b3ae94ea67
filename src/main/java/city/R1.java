/*
 * Sends a hand-built HTTP/1.1 request over a plain socket to the site host and reads the reply.
 * exchange picks POST when getBody returns a non-empty array, otherwise GET, then writes the
 * request line, the headers and the body. It reads header lines until a blank line, keeping the
 * Content-Length value, and passes the body to readResponce only when that length is positive.
 * Along the way it sets m_bSend, m_bReceive, m_iLength and m_iReceive before each notifySR
 * progress call.
 */
package city;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

// Обмен с сервером.
//
public class R1 extends I {

    /**
     * writeProperty writes only to this stream, so it is set just before the headers and cleared
     * on every exit from exchange.
     */
    private OutputStream m_os = null;    // для записи свойств

    // Конструктор.
    public R1(Main app, String sCommand, S fcFrom, boolean bForget, boolean bCapture) {
        super(app, sCommand, fcFrom, bForget, bCapture);
    }

    // Обмен.
    protected boolean exchange() {
        SocketConnection sc = null;
        InputStream is = null;
        OutputStream os = null;
        boolean b = false;
        String sReff = app.getRegisterInfo();
        try {
            if (m_bStop) return false;                 // пользователь прервал соединение
            if (!notifyConnect()) return false;        // соединение не удалось
            sc = (SocketConnection) Connector.open("socket://" + app.site.getHost() + ":1993");
            os = sc.openOutputStream();
            is = sc.openInputStream();
            byte[] ab = getBody();
            boolean bPost = ab != null && ab.length > 0;
            if (bPost) write(os, "POST ");
            else write(os, "GET ");
            write(os,app.site.getUrl() + " HTTP/1.1");
            writeln(os);
            m_os = os;                               // временно, для writeProperty
            writeProperties(sReff);
            // A GET still sends the header, with the value "0".
            writeProperty("Content-length", ab == null ? "0" : String.valueOf(ab.length));
            writeln(os);
            if (bPost) {
                m_bSend = true;
                m_iLength = ab.length;
                if (!notifySR("...передача")) { closeAll(sc, is, os); m_os = null; return false; }  // пользователь прервал соединение
                // тело
                writeBytes(os, ab);
            }
            m_iLength = 0;
            // ответ
            while (true) {
                String sIn = readln(is);
                // readln returns an empty string at end of stream, so the loop also stops if the
                // server closes before the blank line.
                if (null == sIn || sIn.length() == 0) break;
                if (sIn.startsWith("Content-Length: ")) {
                    // The match is case-sensitive, and 16 is the length of the prefix. A value
                    // that is not a number throws, and the catch below handles it.
                    m_iLength = Integer.parseInt(sIn.substring(16));
                }
            }

            m_iReceive = 0;
            m_bSend = false;
            m_bReceive = true;
            // данные
            if (m_iLength > 0) {
                if (!notifySR("...прием(1-прервать)")) { closeAll(sc, is, os); m_os = null; return false; }  // пользователь прервал соединение
                b = readResponce(is);
            }
            closeAll(sc, is, os);
        } catch (Exception e) {
            closeAll(sc, is, os);
            // The error text goes on the calling page under "EE", and the result stays false.
            m_fcFrom.page.put("EE", e.toString());
        }
        m_os = null;
        return b;
    }

    // Записать заголовок.
    protected void writeProperty(String sName, String sValue) throws Exception {
        write(m_os, sName);
        m_os.write(':');
        m_os.write(' ');
        write(m_os, sValue);
        writeln(m_os);
    }

    // Записать строку.
    private void write(OutputStream os, String s) throws Exception {
        // getBytes uses the platform default encoding.
        byte[] ab = s.getBytes();
        os.write(ab, 0, ab.length);
    }

    // Записать строку разделителей.
    private void writeln(OutputStream os) throws Exception {
        os.write('\r');                                        // CR+LF
        os.write('\n');
    }

    // Прочитать строку.
    private String readln(InputStream is) throws Exception {
        StringBuffer sb = new StringBuffer();
        while (true) {
            int ch = is.read();
            if (-1 == ch) break;
            // A CR is dropped anywhere in a line, and only an LF ends it.
            if (ch == '\r') continue;
            if (ch == '\n') break;
            // длина строки не ограничена
            sb.append((char) ch);
        }
        return sb.toString();
    }
}
