/*
 * Plays one item of page content on its own thread through the MIDP media Manager and, for video,
 * shows it full screen on a MediaCanvas. run() creates, realizes and starts the player, then
 * blocks on this object's monitor until abort() sets the stop flag. playerUpdate calls abort() at
 * end of media. After the player closes, run reports back through app.exitAVP whether playback
 * succeeded or failed, and only then shows any error text. The volume and time writers use the
 * live player, so they do nothing until run has created it.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

// Проигрыватель содержимого страницы.
public class AVPlayer extends Thread implements PlayerListener {
    private Main app;
    private String m_sType;
    private InputStream m_is;
    private boolean m_bVideo;
    private S m_s;
    private boolean m_bForget;
    private Player m_p = null;
    private boolean m_bStop = false;

    public AVPlayer(Main app, String sType, InputStream is, boolean bVideo, S s, boolean forget) {
        this.app = app;
        m_sType = sType;
        m_is = is;
        m_bVideo = bVideo;
        m_s = s;
        m_bForget = forget;
    }

    public void run() {
        String sError = null;
        try {
            m_p = Manager.createPlayer(m_is, m_sType);
            m_p.addPlayerListener(this);
            m_p.realize();
            if (m_bVideo) {
                MediaCanvas o = new MediaCanvas();
                o.app = app;
                o.setBackground(new Background(app.site.m_iBg, 0, 0, 0));
                // getControl returns null when the player has no video control; the canvas is
                // still shown, with only its background.
                VideoControl vc = (VideoControl) m_p.getControl("VideoControl");
                if (vc != null) {
                    vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, o);
                    vc.setVisible(true);
                }
                o.setFullScreenMode(true);
                app.display.setCurrent(o);
            }
            // In the media API a loop count of -1 repeats without end, so with repeat on only
            // abort() stops playback.
            m_p.setLoopCount(app.settings.isAudioRepeat() ? -1 : 1);
            m_p.start();
            // For audio, the current screen is shown again so its volume and time variables can be
            // displayed while playing.
            if (!m_bVideo) app.setDisplay(m_s, 0, true, false, false);
            // The flag is tested before each wait, so an abort() that comes before this point is
            // not lost and a spurious wakeup just waits again.
            synchronized (this) {
                while (!m_bStop) wait();
            }
            m_p.close();
        } catch (Exception e) {
            sError = "Ошибка проигрывания: " + e;
        }
        // This runs on both the normal path and the error path, so the application always leaves
        // the playing state before the error notice appears.
        app.exitAVP(m_s, m_bForget);
        if (sError != null) app.canvas.notifyError(sError);
    }

    public void playerUpdate(Player p, String sEvent, Object data) {
        if (END_OF_MEDIA.equals(sEvent)) abort();
    }

    public synchronized void abort() {
        m_bStop = true;
        notify();
    }

    public boolean isVideo() {
        return m_bVideo;
    }

    private VolumeControl volume() {
        return (VolumeControl) m_p.getControl("VolumeControl");
    }

    // Громкость +-10.
    public void playUpDown(boolean bUp) {
        if (m_p == null) return;
        // The media API clamps the level to 0..100, so at 95 one step up gives 100. The screen is
        // redrawn so that the displayed level follows the change.
        volume().setLevel(volume().getLevel() + (bUp ? 10 : -10));
        app.setDisplay(m_s, 0, true, false, false);
    }

    public void writePlayLevel(ByteArrayOutputStream os) {
        if (m_p != null) Util.writeInt(volume().getLevel(), os);
    }

    public void writePlayTime(ByteArrayOutputStream os) {
        // Media time is in microseconds, so 2,500,000 is written as 2 seconds.
        if (m_p != null) Util.writeInt((int) (m_p.getMediaTime() / 1000000), os);
    }

    public void writePlayDuration(ByteArrayOutputStream os) {
        // An unknown duration is -1 microseconds, which integer division turns into 0.
        if (m_p != null) Util.writeInt((int) (m_p.getDuration() / 1000000), os);
    }
}
