/*
 * Full-screen canvas for video playback and a photo viewfinder. It paints the background colour
 * and an optional centred image. A key press takes a snapshot when a Photo is attached, and
 * otherwise calls app.abort().
 */
package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Полноэкранная канва фото и видео.
public class MediaCanvas extends Canvas {
    public Main app = null;
    private Photo m_foto = null;
    private Background m_bg = null;
    private Image m_image = null;

    public void setFoto(Photo foto) {
        m_foto = foto;
    }

    public void setBackground(Background bg) {
        m_bg = bg;
    }

    public void setImage(Image image) {
        m_image = image;
        repaint();
    }

    protected void paint(Graphics g) {
        // Black is used when no background has been set.
        g.setColor(m_bg != null ? m_bg.m_ai[0] : 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (m_image != null) g.drawImage(m_image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Любая клавиша: снимок, либо конец видео.
    protected void keyPressed(int k) {
        // An attached Photo takes precedence, so any key takes a picture instead of ending
        // playback.
        if (m_foto != null) m_foto.snapshot();
        else if (app != null) app.abort();
    }
}
