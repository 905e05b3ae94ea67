// Device stand-in for tests and tries: the camera's video control.
package javax.microedition.media.control;

import javax.microedition.media.*;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;
    Object initDisplayMode(int mode, Object arg);
    void setDisplayFullScreen(boolean b) throws MediaException;
    void setVisible(boolean b);
    byte[] getSnapshot(String imageType) throws MediaException;
}
