/*
 * Background thread that calls app.auto(this) after each quiet period of AUTO seconds, read from
 * the site page at the start of every wait. skipAuto wakes the wait without calling auto, so the
 * full interval starts over, and abort ends the loop. The constructor starts the thread at once.
 */
package city;

// Автоматический обмен каждые AUTO секунд.
public class Auto extends Thread {
    private Main app;
    private boolean m_bStop = false;
    private boolean m_bSkip = false;

    public Auto(Main app) {
        this.app = app;
        start();
    }

    public void run() {
        while (!m_bStop) {
            synchronized (this) {
                m_bSkip = false;
                try {
                    // A missing or non-numeric AUTO value throws here, which stops the thread for
                    // good.
                    wait(1000L * Integer.parseInt(app.site.getString("AUTO")));
                } catch (Exception e) {
                    m_bStop = true;
                }
            }
            if (!m_bStop && !m_bSkip) app.auto(this);
        }
    }

    public synchronized void abort() {
        m_bStop = true;
        notify();
    }

    // Начать ожидание заново.
    public synchronized void skipAuto() {
        m_bSkip = true;
        notify();
    }
}
