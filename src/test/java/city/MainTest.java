package city;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainTest {
    static Main m;
    static A a;

    @BeforeClass
    public static void start() throws Exception {
        server.Server.start(1993);
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "city.Main"});
        m = (Main) MIDletBridge.getCurrentMIDlet();
        a = m.canvas;
    }

    static String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.m_v.size(); i++) sb.append(((String[]) a.m_v.elementAt(i))[0]).append('\n');
        return sb.toString();
    }

    @Test
    public void startShowsLogo() {
        System.out.println(text());
        assertSame(m.site.getLogo(), a._I);
    }
}
