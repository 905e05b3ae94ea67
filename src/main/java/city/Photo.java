package city;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// Фотоподсистема. Делает новую или показывает существующую фотографию.
//
public class Photo extends Thread {
    /**
     * Polling period in milliseconds for the wait loops. They end only after snapshot() sets the
     * flag from another thread.
     */
    private static final int I_CHECK_DELAY = 100;                 // период задержки при опросе флага

    private static final String S_ERROR = "Ошибка фото: ";

    // Кандидаты на устройства получения фотографии. При открытии устройства, в случае неудачи, будет пробоваться следующее.
    private static final String[] AS_DEVICE = {
        "video",
        "devcam0",
        "image",
    };

    private Main app = null;                             // программа
    private S m_fcFrom = null;                     // с какого окна была вызвана
    private boolean m_bUndo = false;                              // признак, что вызвана в режиме "отменить изменения"
    private Capture photo = null;              // существующая фотография, если есть
    private volatile boolean m_bSnapshot = false;                 // флаг, что можно отдавать изображение

    // Конструктор.
    public Photo(Main app, S fcFrom, boolean bUndo, Capture photo) {
        super();
        this.app = app;                    // программа
        this.m_fcFrom = fcFrom;  // с какого окна была вызвана
        this.m_bUndo = bUndo;                // признак, что вызвана в режиме "отменить изменения"
        this.photo = photo;                 // существующая фотография, если есть
    }

    // Сообщение о нажатии на "snapshot".
    public synchronized void snapshot() {
        m_bSnapshot = true;
    }

    // Старт.
    public void run() {
        // показать существующую фотографию либо сделать снимок
        if (photo == null) {
            makePhoto();                          // сделать новый снимок
        } else {
            // Просто показать существующую.
            try {
                // If decoding or showing the image throws, the wait is skipped and the existing
                // photo is passed back to exitFoto unchanged.
                byte[] abData = photo.m_abData;
                Image image = Image.createImage(abData, 0, abData.length);
                MediaCanvas caFoto = new MediaCanvas();
                Background bc = new Background(app.site.m_iBg, 0, 0, 0);
                caFoto.setFoto(this);
                caFoto.app = app;
                caFoto.setBackground(bc);
                caFoto.setImage(image);
                caFoto.setFullScreenMode(true);
                app.display.setCurrent(caFoto);
                // ждать команды пользователя
                while (!m_bSnapshot) {
                    Thread.sleep(I_CHECK_DELAY);
                }
            } catch (Exception ignore) {
            }
            // выход из фото
            app.exitFoto(m_fcFrom, m_bUndo, photo);
        }
    }

    // Сделать фото.
    private void makePhoto() {
        Page c = m_fcFrom.page;
        Capture.erase(c);       // стереть признак наличия фото на всякий случай
        String sError = null;
        Player player = null;
        VideoControl vc = null;
        MediaCanvas caVideo = null;
        try {
            StringBuffer sbDevice = new StringBuffer();
            player = createPlayer(sbDevice);
            if (player == null) {
                // Holds one "device: exception" line for every candidate that failed.
                sError = sbDevice.toString();
            } else {
                player.realize();
                vc = (VideoControl) player.getControl("VideoControl");
                if (vc == null) {
                    // control not exists
                    sError = S_ERROR + "video";
                } else {
                    caVideo = new MediaCanvas();
                    vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, caVideo);
                    player.realize();
                    setFullScreen(vc, caVideo);
                    vc.setVisible(true);
                    player.start();
                    caVideo.setFoto(this);
                    app.display.setCurrent(caVideo);
                    while (!m_bSnapshot) {
                        Thread.sleep(I_CHECK_DELAY);                        // ожидать команды пользователя
                    }
                    // получить изображение
                    String sType = app.settings.m_list[15][1];
                    byte[] abData = vc.getSnapshot(app.settings.m_list[15][2]);
                    // The camera is closed before the image is decoded. Setting player to null
                    // stops the cleanup below from closing it a second time.
                    player.close();
                    player = null;
                    if (abData != null) {
                        Image image = Image.createImage(abData, 0, abData.length);
                        // Always rounds up by at least one: 1000 bytes gives 1K and 2048 bytes
                        // gives 3K.
                        int iLengthK = abData.length / 1024 + 1;
                        c.put("FOTO", sType + ' ' + image.getWidth() + '*' + image.getHeight() + ", " + iLengthK + "K");
                        // подготовить
                        String sName = "Фотография " + Util.getDateTime();
                        Capture ef = new Capture(sName, sType, abData);
                        // выход из фото
                        app.exitFoto(m_fcFrom, m_bUndo, ef);
                        // Skips the error logging and the exit with no photo below.
                        return;
                    }
                    // getSnapshot returned null.
                    sError = S_ERROR + "snapshot";
                }
            }
        } catch (Exception e) {
            sError = e.toString();
        }
        // ошибки
        if (null != player) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        m_fcFrom.page.put("FE", sError);
        // выход из фото
        app.exitFoto(m_fcFrom, m_bUndo, null);
    }

    // Создать подходящий плейер.
    public Player createPlayer(StringBuffer sbError) {
        String sURL = "capture://";
        for (int i = 0; i < AS_DEVICE.length; i++) {
            String sDevice = AS_DEVICE[i];
            try {
                return Manager.createPlayer(sURL + sDevice);
            } catch (Exception e) {
                sbError.append(sDevice);
                sbError.append(": ");
                sbError.append(e.toString());
                sbError.append('\n');
            }
        }
        return null;
    }

    // Перевести в полноэкранный режим.
    public void setFullScreen(VideoControl vc, MediaCanvas caVideo) {
        try {
            vc.setDisplayFullScreen(true);
        } catch (Exception ignore) {
        }
        // всегда
        caVideo.setFullScreenMode(true);
    }
}
