package city;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Отправка SMS через WMA.
public class SmsSender extends Thread {
    private Main app;
    private String m_sText;
    private String m_sNumber;

    public SmsSender(Main app, String sText, String sNumber) {
        this.app = app;
        m_sText = sText;
        m_sNumber = sNumber;
    }

    public void run() {
        String s = "SMS отправлено";
        try {
            MessageConnection c = (MessageConnection) Connector.open("sms://" + m_sNumber);
            TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
            m.setPayloadText(m_sText);
            c.send(m);
            c.close();
        } catch (Exception e) {
            s = "Ошибка SMS: " + e;
        }
        // The notice is shown from this thread once, after either outcome.
        app.canvas.notifyMessage(s);
    }
}
