// Device stand-in for tests and tries: a camera, and a silent speaker that keeps time.
package javax.microedition.media;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import javax.imageio.ImageIO;
import javax.microedition.media.control.*;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {
    /**
     * Returns this fixed list whatever protocol is passed, where MMAPI lists only the types for
     * that protocol.
     */
    public static String[] getSupportedContentTypes(String p) {
        return new String[] {"audio/x-wav", "audio/mpeg", "video/mpeg", "image/png"};
    }
    public static String[] getSupportedProtocols(String t) { return new String[] {"capture", "http"}; }
    public static Player createPlayer(String l) throws IOException, MediaException {
        if (l.matches("capture://(video|devcam0)")) return new Device("video/mpeg", true);
        throw new MediaException(l);
    }
    /**
     * The stream is read fully but never played. Only a RIFF stream with a data chunk gets a
     * duration and a thread that reports end of media; any other stream keeps duration -1.
     */
    public static Player createPlayer(InputStream in, String t) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
        b = o.toByteArray();
        String s = new String(b, "ISO-8859-1");
        ByteBuffer w = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        Device p = new Device(t, false);
        int i = s.indexOf("data", 12);
        if (s.startsWith("RIFF") && i > 0) {
            p.d = (w.getInt(i + 4) & 0xffffffffL) * 1000000 / w.getInt(28);
            Thread h = new Thread(p);
            h.setDaemon(true);
            h.start();
        }
        return p;
    }
}

class Device extends BasicPlayer implements VolumeControl, VideoControl, Runnable {
    String t;
    boolean c, m;
    long d = -1, b, s;
    int v = 50;

    Device(String t, boolean c) { this.t = t; this.c = c; }
    void fire(String e, Object o) {
        for (Object l : getListenersVector().toArray()) ((PlayerListener) l).playerUpdate(this, e, o);
    }
    public void run() {
        while (getState() != CLOSED) try {
            Thread.sleep(20);
            if (end()) fire(PlayerListener.END_OF_MEDIA, d);
        } catch (Exception e) {}
    }
    synchronized boolean end() {
        if (getState() != STARTED || getMediaTime() < d) return false;
        int n = getLoopCount();
        if (n > 1) setLoopCount(n - 1);
        if (n < 0 || n > 1) return setMediaTime(0) < 0;
        stop();
        return true;
    }
    public synchronized long getMediaTime() {
        long n = b + (getState() == STARTED ? (System.currentTimeMillis() - s) * 1000 : 0);
        return d < 0 ? n : Math.min(n, d);
    }
    public synchronized long setMediaTime(long n) {
        s = System.currentTimeMillis();
        return b = Math.max(0, n);
    }
    public long getDuration() { return d; }
    public synchronized void start() {
        if (getState() == STARTED) return;
        s = System.currentTimeMillis();
        setState(STARTED);
    }
    public synchronized void stop() {
        if (getState() != STARTED) return;
        b = getMediaTime();
        setState(PREFETCHED);
    }
    public void close() {
        stop();
        setState(CLOSED);
        fire(PlayerListener.CLOSED, null);
    }
    public String getContentType() { return t; }
    public Control[] getControls() { return new Control[] {this}; }
    public Control getControl(String n) {
        return n.endsWith("VolumeControl") || c && n.endsWith("VideoControl") ? this : null;
    }
    public void setMute(boolean b) { m = b; }
    public boolean isMuted() { return m; }
    public int setLevel(int l) { return v = l < 0 ? 0 : l > 100 ? 100 : l; }
    public int getLevel() { return v; }
    public Object initDisplayMode(int i, Object o) { return null; }
    public void setDisplayFullScreen(boolean b) {}
    public void setVisible(boolean b) {}
    public byte[] getSnapshot(String e) throws MediaException {
        String f = ("encoding=png&" + e).replaceAll(".*encoding=([^&]*).*", "$1");
        long n = System.currentTimeMillis();
        BufferedImage i = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = i.createGraphics();
        g.setColor(Color.getHSBColor(n % 60000 / 6e4f, .5f, .9f));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.BLACK);
        g.drawString(String.format("%tT", n), 50, 64);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try {
            if (ImageIO.write(i, f, o)) return o.toByteArray();
        } catch (IOException x) {}
        throw new MediaException(f);
    }
}
