/*
 * Performs one exchange with the site URL over HTTP on its own thread. exchange() builds the body
 * from the command plus capture or ATTACH bytes, sends POST if the body is non-empty and GET
 * otherwise, and reads exactly the reported content length. done() then parses the bytes as one
 * response page followed by message pages and shows the result. The progress fields are updated
 * during the transfer and are read by the write* methods for the exchange screen. abort() only
 * sets a flag, which is checked at each notify step, so it takes effect between chunks rather than
 * inside a blocking read.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Обмен с сервером по HTTP.
public class I extends Thread {
    public Main app;                     // программа
    public S m_fcFrom;                   // с какого окна вызван
    private String m_sCommand;
    private boolean m_bForget;
    private boolean m_bCapture;          // добавить снимок
    public boolean m_bLight = false;     // без окна обмена
    public boolean m_bVibro = false;     // вибрация при сообщениях
    public boolean m_bStop = false;
    public boolean m_bFmt = false;
    public boolean m_bSend = false;
    public boolean m_bReceive = false;
    public VarVal[] m_avvL = null;
    public String m_sRs = null;
    /**
     * First the number of bytes to send, then the content length reported by the server.
     */
    public int m_iLength = 0;
    public int m_iReceive = 0;
    private int m_iMess = 0;
    private byte[] m_ab = null;          // ответ
    private HttpConnection m_c = null;

    public I(Main app, String sCommand, S fcFrom, boolean bForget, boolean bCapture) {
        this.app = app;
        m_sCommand = sCommand;
        m_fcFrom = fcFrom;
        m_bForget = bForget;
        m_bCapture = bCapture;
    }

    public void run() {
        try {
            if (exchange()) {
                done();
                return;
            }
        } catch (Exception e) {
            // The exception text is kept under EE on the calling page, so that page can display
            // it.
            m_fcFrom.page.put("EE", e.toString());
        }
        app.exitExchange(m_fcFrom, m_bForget, false, false);
        app.canvas.notifyError(m_bStop ? "Прервано" : "Ошибка обмена");
    }

    // Разбор ответа: страница, затем сообщения.
    private void done() throws IOException {
        m_bFmt = true;
        notifyConnect();
        InputStream is = new ByteArrayInputStream(m_ab);
        Response u = new Response(app, is);
        // The response consumes the first page. Each later page reads up to the next "&" line or
        // the end of the data, and the m_bMore flag of the page just read decides whether to
        // continue. Empty pages are not stored as messages.
        for (Page c = u; c.m_bMore;) {
            c = new Page(app, is);
            if (c.getSize() > 0) {
                app.messages.add(c);
                m_iMess++;
            }
        }
        if (m_bVibro && m_iMess > 0) app.display.vibrate(500);
        // An empty response has nothing to show, so the caller is told only whether messages
        // arrived.
        if (u.getSize() == 0) {
            app.exitExchange(m_fcFrom, m_bForget, m_iMess == 0, m_iMess > 0);
            return;
        }
        app.settings.info(u);
        // A response that carries MODULE is stored whole, as raw bytes.
        if (u.get("MODULE") != null) app.settings.save("MODULE", u.m_ab);
        // "~NAME" saves the response under record "Q_NAME" and remembers that name on the page.
        if (m_sRs != null) app.settings.save(u.m_sRs = "Q_" + m_sRs, u.m_ab);
        // The L-list variables from the command are applied to the response page before it is
        // shown.
        u.setVarVal(m_avvL);
        app.setResponceDisplay(u, false, m_iMess > 0);
    }

    protected boolean exchange() throws Exception {
        InputStream is = null;
        OutputStream os = null;
        String sReff = app.getRegisterInfo();
        try {
            // An abort before the request starts returns false without opening a connection.
            if (!notifyConnect()) return false;
            m_c = (HttpConnection) Connector.open(app.site.getUrl());
            byte[] ab = getBody();
            // For example, a null command with no capture or attachment gives an empty body and so
            // a GET.
            boolean bPost = ab.length > 0;
            m_c.setRequestMethod(bPost ? HttpConnection.POST : HttpConnection.GET);
            writeProperties(sReff);
            if (bPost) {
                writeProperty("Content-Length", String.valueOf(ab.length));
                m_bSend = true;
                m_iLength = ab.length;
                if (!notifySR("...передача")) return false;
                writeBytes(os = m_c.openOutputStream(), ab);
            }
            is = m_c.openInputStream();
            // readResponce allocates exactly this many bytes, so it depends on the server sending
            // a content length.
            m_iLength = (int) m_c.getLength();
            m_iReceive = 0;
            m_bSend = false;
            m_bReceive = true;
            // The response is read only if the exchange was not stopped while the receive notice
            // was shown.
            return notifySR("...прием(1-прервать)") && readResponce(is);
        } finally {
            // This runs on early returns and on exceptions as well, so the connection and both
            // streams are closed in every case.
            closeAll(m_c, is, os);
        }
    }

    // Тело запроса: команда, затем снимок или вложение.
    public byte[] getBody() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (m_sCommand != null) Util.write(m_sCommand, os);
        // Capture data takes precedence over the page's ATTACH bytes when capture was requested
        // and a capture exists. Either one follows the command after a newline.
        byte[] ab = m_bCapture && app.capture != null ? app.capture.m_abData : (byte[]) m_fcFrom.page.get("ATTACH");
        if (ab != null) {
            os.write('\n');
            os.write(ab, 0, ab.length);
        }
        return os.toByteArray();
    }

    protected void writeProperties(String sReff) throws Exception {
        if (sReff != null) writeProperty("Reff", sReff);
        writeProperty("Info", app.getInfo(true));
    }

    protected void writeProperty(String sName, String sValue) throws Exception {
        m_c.setRequestProperty(sName, sValue);
    }

    protected void writeBytes(OutputStream os, byte[] ab) throws IOException {
        os.write(ab);
        os.flush();
    }

    protected boolean readResponce(InputStream is) throws IOException {
        byte[] ab = new byte[m_iLength];
        while (m_iReceive < ab.length) {
            // Reading in chunks of at most 1024 bytes updates m_iReceive for the progress bar and
            // checks for abort after each chunk.
            int n = is.read(ab, m_iReceive, Math.min(1024, ab.length - m_iReceive));
            // If the stream ends before the reported length, EOFException is thrown, which run()
            // reports as an exchange error.
            if (n < 0) throw new EOFException();
            m_iReceive += n;
            if (!notifyConnect()) return false;
        }
        m_ab = ab;
        return true;
    }

    protected void closeAll(Connection c, InputStream is, OutputStream os) {
        try {
            if (is != null) is.close();
            if (os != null) os.close();
            if (c != null) c.close();
        } catch (Exception ignore) {
        }
    }

    // Показать окно обмена (кроме легкого обмена).
    protected boolean notifyConnect() {
        // Screen #2 of the site page serves as the exchange screen. In a light exchange it is not
        // shown, and only the stop flag is returned.
        if (!m_bLight && !m_bStop) app.setDisplay(app.site.getScreen(2), 0, true, false, false);
        return !m_bStop;
    }

    protected boolean notifySR(String s) {
        boolean b = notifyConnect();
        if (!m_bLight) app.canvas.notifyMessage(s);
        return b;
    }

    public void abort() {
        m_bStop = true;
    }

    public void writeBar(ByteArrayOutputStream os) {
        // The bar is as many characters wide as fit on the screen. For example, a 120-pixel width
        // with 6-pixel characters gives 20 characters, and 300 of 1000 bytes fills 6 of them with
        // '0'.
        int w = app.getMaxWidth() / app.getCharWidth(), n = m_iLength > 0 ? w * m_iReceive / m_iLength : 0;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < w; i++) sb.append(i < n ? '0' : '-');
        Util.write(sb.toString(), os);
    }

    public void writeTotal(ByteArrayOutputStream os) {
        Util.writeInt(m_iLength, os);
    }

    public void writeReceive(ByteArrayOutputStream os) {
        Util.writeInt(m_iReceive, os);
    }

    public void writePercent(ByteArrayOutputStream os) {
        // For example, 300 of 1000 bytes gives 30. An unknown or zero length gives 0.
        Util.writeInt(m_iLength > 0 ? 100 * m_iReceive / m_iLength : 0, os);
    }

    public void writeMessageCount(ByteArrayOutputStream os) {
        Util.writeInt(m_iMess, os);
    }
}
