/*
 * Runs the whole MIDlet end to end inside a headless MicroEmulator, talking over loopback to the
 * server that start launches on port 1993. Every test shares one Main, its PageCanvas and the
 * emulator's DisplayAccess. Each test first goes back through root0 and then acts as a user would,
 * picking link rows on the canvas, pressing keys or firing commands. After each action, settle
 * waits for any network exchange. Assertions read the canvas rows, its note, the current screen
 * number and saved settings.
 */
package city;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Tests share one MIDlet and its record stores, so name order fixes their sequence. z9Exit, which
 * shuts the MIDlet down, must sort last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {
    /**
     * Set once in start and reused by every test and helper.
     */
    static Main m;
    static PageCanvas a;
    static DisplayAccess da;

    @BeforeClass
    public static void start() throws Exception {
        server.Server.start(1993);
        // Set before the emulator starts, so the MMAPI snapshot-encodings property offers png and
        // jpeg while the MIDlet runs.
        System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
        // Record stores live in memory, so each run starts with empty settings. The system class
        // loader gives the MIDlet the test's own Main class; otherwise the cast on the next line
        // would throw ClassCastException.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "city.Main"});
        m = (Main) MIDletBridge.getCurrentMIDlet();
        a = m.canvas;
        da = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    @Before
    public void root() throws Exception {
        Thread.sleep(100);
        // A 100 ms pause comes first, and then root0 brings the MIDlet back to the root before
        // every test.
        m.root0();
    }

    /**
     * Joins element 0 of each row in m_v, adding a space after each row. Rows "A" and "B" give "A
     * B ", so has() can match across row boundaries.
     */
    static String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.m_v.size(); i++) sb.append(((String[]) a.m_v.elementAt(i))[0]).append(' ');
        return sb.toString();
    }

    static void has(String s) {
        // On failure the message shows the expected text and the whole current screen text.
        assertTrue(s + " not in\n" + text(), text().indexOf(s) >= 0);
    }

    /**
     * Waits up to 5000 ms for the exchange returned by getExchange, if there is one. It then
     * always sleeps 150 ms more so the screen can take the result.
     */
    static void settle() throws Exception {
        I e = m.getExchange();
        if (e != null) e.join(5000);
        Thread.sleep(150);
    }

    // Выбрать ссылку по тексту и нажать центр, как пользователь.
    static void click(String s) throws Exception {
        // Takes the first row whose text contains s and whose element 1 is non-null, so plain text
        // rows are skipped. The match is partial: in f1, click("Повтор") hits the first link
        // containing that word.
        for (int i = 0; i < a.m_v.size(); i++) {
            String[] r = (String[]) a.m_v.elementAt(i);
            if (r[1] != null && r[0].indexOf(s) >= 0) {
                // Moves the selection straight to the row, then sends the key code the canvas maps
                // to FIRE.
                a.m_iSel = i;
                key(a.getKeyCode(Canvas.FIRE));
                return;
            }
        }
        fail("no link " + s + " in\n" + text());
    }

    static void key(int k) throws Exception {
        a.keyPressed(k);
        settle();
    }

    static void cmd(Command c) throws Exception {
        // Delivers the command through the emulator with the current displayable as its source, as
        // a soft-key press would.
        da.commandAction(c, m.display.getCurrent());
        settle();
    }

    static void run(String s) throws Exception {
        // The current screen is pushed onto the navigator before s runs as a command against it.
        // settle then waits for any exchange the command starts.
        m.navigator.push(a.screen);
        m.elabCommand(s, a.screen, false);
        settle();
    }

    static S page(String t) throws Exception {
        // Parses the script from its UTF-8 bytes and shows its first screen. The screen is
        // returned so tests can read or change its page map.
        S s = new Page(m, t.getBytes("UTF-8")).getFirst();
        m.setDisplay(s);
        return s;
    }

    @Test
    public void a1StartPauseResume() throws Exception {
        // At start the site's logo screen is on the canvas. It must still be there, with the
        // canvas current, after pauseApp and startApp.
        assertSame(m.site.getLogo(), a.screen);
        has("Здравствуйте, Читатель!");
        m.pauseApp();
        m.startApp();
        settle();
        assertSame(m.site.getLogo(), a.screen);
        assertSame(a, m.display.getCurrent());
    }

    @Test
    public void a2SiteErrorRepeatAndFatal() throws Exception {
        Site site = m.site;
        // A MODULE record holding this script makes the freshly loaded Site report a Form as its
        // error. Once the record is deleted, repeatCommand must clear the error and show the first
        // screen.
        m.settings.save("MODULE", "%x 9\n".getBytes());
        m.site = new Site(m);
        m.site.load();
        Form f = (Form) m.site.getError();
        assertNotNull(f);
        m.settings.delModule();
        cmd(Main.repeatCommand);
        assertNull(m.site.getError());
        assertSame(m.site.getFirst(), a.screen);
        m.site = site;
        // With the original site restored, setDisplay(null) must leave a Form as the current
        // displayable.
        m.setDisplay(null);
        settle();
        assertTrue(m.display.getCurrent() instanceof Form);
    }

    @Test
    public void a3Browse() throws Exception {
        click("Настройки");
        // Screen numbers follow from the site script: Настройки opens 5, LEFT and RIGHT move back
        // and forward through history, and backCommand returns to 0.
        assertEquals(5, a.screen.m_iNum);
        key(a.getKeyCode(Canvas.LEFT));
        assertEquals(0, a.screen.m_iNum);
        key(a.getKeyCode(Canvas.RIGHT));
        assertEquals(5, a.screen.m_iNum);
        cmd(Main.backCommand);
        assertEquals(0, a.screen.m_iNum);
        int i = a.m_iSel;
        key(a.getKeyCode(Canvas.DOWN));
        assertTrue(a.m_iSel > i);
        click("Город");
        assertEquals(4, a.screen.m_iNum);
        cmd(Main.helpCommand);
        assertEquals(1, a.screen.m_iNum);
        cmd(Main.storeCommand);
        assertEquals(30, a.screen.m_iNum);
        cmd(Main.root0Command);
        assertEquals(0, a.screen.m_iNum);
        // HRAN followed by TOP must end on screen 0.
        run("HRAN");
        run("TOP");
        assertEquals(0, a.screen.m_iNum);
        // HELP on this page shows the help text the script itself carries ("своя помощь").
        page("x\n#1\nсвоя помощь\n");
        run("HELP");
        has("своя помощь");
    }

    @Test
    public void a4ConditionsVariablesState() throws Exception {
        // Each "?COND text" line shows its text only when the condition holds. The expected line
        // shows that SMALL, X:1 and REGISTER are false at first, and MIDP2 and H:0-23 are true;
        // $COUNTER and $MASK start at 0.
        page("?SMALL small\n?!SMALL notsmall\n?MIDP2 midp\n?H:0-23 hour\n?X:1 bit\n?!REGISTER anon\n"
                + "$COUNTER/$MASK/$NICK/$DATE\n[x|X 1]\n[c|C 5]\n[v|VSET]\n");
        has("notsmall midp hour anon 0/0/Читатель/");
        // Link x sets bit 1: "bit" now shows and $MASK goes from 0 to 2. Link c sets the counter
        // to 5 and keeps the mask, and VSET sets both back to 0.
        click("x");
        has("bit ");
        has("0/2/");
        click("c");
        has("5/2/");
        click("v");
        has("0/0/");
        // An unclosed bracket makes the page fail with the note "Ошибка скрипта".
        page("[bad\n");
        assertEquals("Ошибка скрипта", a.m_sNote);
        // isHour("H:23-22") must hold whatever the time is now. isBit("X:0", 0x20000) must not,
        // since 0x10000 << 1 = 0x20000 has bit 0 clear.
        assertTrue(Util.isHour("H:23-22") && !Util.isBit("X:0", 0x10000 << 1));
    }

    @Test
    public void a5FontSize() throws Exception {
        click("Настройки");
        // Each size link changes the font of the shared textDrawer and the screen label.
        click("Мелкий");
        assertEquals(Font.SIZE_SMALL, m.textDrawer.m_f.getSize());
        has("Шрифт мелкий");
        click("Крупный");
        assertEquals(Font.SIZE_LARGE, m.textDrawer.m_f.getSize());
        click("Обычный");
        assertEquals(Font.SIZE_MEDIUM, m.textDrawer.m_f.getSize());
    }

    @Test
    public void a6KeyLock() throws Exception {
        // While keys are locked, clicking Настройки leaves the screen at 0. After ulockCommand the
        // same click opens 5.
        cmd(Main.lockCommand);
        click("Настройки");
        assertEquals(0, a.screen.m_iNum);
        cmd(Main.ulockCommand);
        click("Настройки");
        assertEquals(5, a.screen.m_iNum);
    }

    @Test
    public void b1LoadAndSubmitOverHttpAndSocket() throws Exception {
        // The two passes differ only by OPTION 10, which toggles a bit of m_aiOption[0] as OPTION
        // 10000 toggles 0x10000 in d1. Two toggles give 0 ^ 0x10 ^ 0x10 = 0, as asserted below.
        for (int i = 0; i < 2; i++) {
            run("L info NAME=Ива");
            has("Имя: Ива");
            has("Info: ; screen=");
            run("L form");
            // Puts the field value straight into the page map instead of typing it.
            a.screen.page.put("NAME", "Петр Первый");
            click("Отправить все");
            has("Имя: Петр Первый");
            run("OPTION 10");
        }
        assertEquals(0, m.settings.m_aiOption[0]);
    }

    @Test
    public void b2ProgressAbortAndFailure() throws Exception {
        S s = page("p\n");
        // A hand-made exchange with 50 of 200 received must show 50 * 100 / 200 = 25 percent on
        // progress screen 2.
        I e = new I(m, "x", s, false, false);
        e.m_iLength = 200;
        e.m_iReceive = 50;
        m.setExchange(e);
        m.setDisplay(m.site.getScreen(2), 0, true, false, false);
        has("Прием: 50 из 200 (25%)");
        assertTrue(text().indexOf("00" + "-") > 0);
        // EXABORT is issued first, and run() is then called on this thread, so the aborted
        // exchange finishes before the asserts, back on s with note "Прервано".
        m.elabCommand("EXABORT", a.screen, false);
        e.run();
        assertSame(s, a.screen);
        assertEquals("Прервано", a.m_sNote);
        // Port 1 on loopback refuses the connection, giving "Ошибка обмена" and an EE entry in the
        // page. The URL is put back at once so later tests reach the test server.
        m.site.put("URL", "http://127.0.0.1:1/");
        run("L news");
        m.site.put("URL", "http://127.0.0.1:1993/");
        assertSame(s, a.screen);
        assertEquals("Ошибка обмена", a.m_sNote);
        assertNotNull(s.page.get("EE"));
        // A one-element array lets the anonymous subclass record that closeAll ran.
        final boolean[] c = {false};
        for (String x : new String[] {"x", null}) {
            c[0] = false;
            // For both a URL and null, aborting inside notifySR must make exchange() return false
            // and still call closeAll.
            I r = new R1(m, x, s, false, false) {
                protected boolean notifySR(String t) { abort(); return super.notifySR(t); }
                protected void closeAll(javax.microedition.io.Connection n, java.io.InputStream i, java.io.OutputStream o) { c[0] = true; super.closeAll(n, i, o); }
            };
            r.m_bLight = true;
            assertFalse(r.exchange());
            assertTrue(c[0]);
        }
    }

    @Test
    public void b3CachedQuestsAndWritetop() throws Exception {
        click("Новости");
        key(a.getKeyCode(Canvas.LEFT));
        // "~news" is served from the stored quest Q_news without starting an exchange, so
        // getExchange stays null.
        m.elabCommand("L news ~news", a.screen, false);
        assertNull(m.getExchange());
        assertEquals("Q_news", a.screen.page.m_sRs);
        click("Дальше");
        click("Дальше");
        click("С позиции");
        assertTrue(text().startsWith("Позиция"));
        run("ROOT");
        // After ROOT and L chat, the Q_news record must be gone from settings.
        run("L chat");
        assertNull(m.settings.load("Q_news"));
    }

    @Test
    public void b4Module() throws Exception {
        run("L module");
        // A new Site loaded from the saved MODULE record must carry the module's TITLE "Район".
        Site b = new Site(m);
        b.load();
        assertEquals("Район", b.getString("TITLE"));
        click("Удалить модуль");
        assertNull(m.settings.load("MODULE"));
    }

    @Test
    public void b5Registration() throws Exception {
        click("Регистрация");
        has("Вы зарегистрированы");
        String uid = m.m_sUid, pw = m.m_sPassword;
        m.m_sUid = null;
        // A new Settings reloads m_sUid from storage, putting back the value cleared just above.
        new Settings(m);
        assertEquals(uid, m.m_sUid);
        run("ROOT");
        has("UID: " + uid);
        click("Вход");
        // A wrong password must give the server's refusal, and the real one must give "Вход
        // выполнен".
        a.screen.page.put("UID", uid);
        a.screen.page.put("PASSWORD", "bad");
        click("Войти");
        has("Неверный UID или пароль");
        run("ROOT");
        click("Вход");
        a.screen.page.put("PASSWORD", pw);
        click("Войти");
        has("Вход выполнен");
        // KPERASER must clear both the in-memory UID and the stored INFO record.
        run("KPERASER");
        assertNull(m.m_sUid);
        assertNull(m.settings.load("INFO"));
    }

    static void post(String body) throws Exception {
        // The first line of the body is the command the server reads. Reading the response input
        // stream makes the request actually go out and finish.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:1993/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        c.getInputStream().close();
    }

    @Test
    public void c1InboxAndAuto() throws Exception {
        run("REGISTER");
        post("send TO=" + m.m_sUid + " TEXT=Привет");
        // AUTO=1 together with OPTION 800000 lets the app fetch mail on its own. The down key
        // below gives it a chance, and the loop polls for up to 50 × 100 ms.
        m.site.put("AUTO", "1");
        run("ROOT");
        run("OPTION 800000");
        key(a.getKeyCode(Canvas.DOWN));
        for (int i = 0; i < 50 && m.messages.getLength() == 0; i++) Thread.sleep(100);
        settle();
        // The second OPTION 800000 toggles the option back off.
        run("OPTION 800000");
        assertEquals("Сообщений: 1", a.m_sNote);
        has("Сообщений: 1");
        // A new Inbox must find the message, so it was stored and not only held in memory.
        assertEquals(1, new Inbox(m).getLength());
        click("Город");
        has("Привет");
        // CITY opens screen 4 and leaves m.messages empty.
        run("CITY");
        assertEquals(4, a.screen.m_iNum);
        assertEquals(0, m.messages.getLength());
        post("send TO=" + m.m_sUid + " TEXT=Еще");
        click("Проверить почту");
        assertEquals(1, m.messages.getLength());
        run("KPERASEINBOX");
        assertEquals(0, new Inbox(m).getLength());
        // Logs out so later tests start unregistered.
        run("KPERASER");
    }

    @Test
    public void c2StarKeepsHistory() throws Exception {
        // Toggled here and toggled back at the end, so the option does not carry into later tests.
        run("OPTION 100000");
        run("L news");
        // STAR moves to screen 4 and POUND returns to the news page, so the history survives the
        // jump.
        key(Canvas.KEY_STAR);
        assertEquals(4, a.screen.m_iNum);
        key(Canvas.KEY_POUND);
        has("Новости города");
        run("OPTION 100000");
    }

    @Test
    public void d1OptionsSetSelectAttach() throws Exception {
        run("OPTION 10000");
        // A new Settings reading 0x10000 shows the option was saved to storage, not only set in
        // memory.
        assertEquals(0x10000, new Settings(m).m_aiOption[0]);
        run("OPTION 10000");
        S s = page("[n: $NAME|SET NAME]\n?SELECTSUBJECT есть\n");
        click("n:");
        ((TextBox) m.display.getCurrent()).setString("Анна");
        cmd(Main.okCommand);
        click("n:");
        cmd(Main.cancelCommand);
        has("n: Анна");
        s.page.put("SUBJECT", "Тема");
        run("SELECT SUBJECT");
        // The subject is added to the list and then cleared from the page, so selectCommand must
        // bring "Тема" back from the list.
        cmd(Main.addCommand);
        s.page.put("SUBJECT", null);
        cmd(Main.selectCommand);
        assertEquals("Тема", s.page.get("SUBJECT"));
        has("есть");
        // Fills list 5 directly. The server reports 16 bytes, which is the UTF-8 size of
        // "вложение" (8 letters × 2 bytes).
        m.settings.m_list[5] = new String[] {"вложение"};
        run("SELECT ATTACH");
        cmd(Main.selectCommand);
        run("S info");
        has("Вложение: 16 байт");
        run("KPERASELIST");
        // KPERASELIST must leave list 3 empty in freshly loaded settings.
        assertNull(new Settings(m).m_list[3]);
    }

    @Test
    public void d2StoreVitrinaErase() throws Exception {
        run("L news");
        cmd(Main.storeCommand);
        click("Сохранить");
        has("Хранилище: 1");
        // STORE names the saved item that "Открыть" opens.
        m.site.put("STORE", "Новости");
        click("Открыть");
        has("Новости города");
        cmd(Main.storeCommand);
        click("Удалить");
        has("Хранилище: 0");
        page("p\n");
        // SETVITRINA is refused on a script page and allowed on the root page.
        run("SETVITRINA");
        assertEquals("Запрещено", a.m_sNote);
        run("ROOT");
        run("SETVITRINA");
        assertTrue(m.settings.getVit().page.m_bVit);
        run("VIT");
        assertNotSame(m.site, a.screen.page);
        run("ERASEVIT");
        assertFalse(m.settings.isVit());
        // KPERASE must bring stored options back to 0, even after OPTION 1 has just set one.
        run("OPTION 1");
        run("KPERASE");
        assertEquals(0, new Settings(m).m_aiOption[0]);
    }

    @Test
    public void e1TrustStylesSmiles() throws Exception {
        run("L style");
        // Loading a style source shows screen 45 until the source is trusted.
        assertEquals(45, a.screen.m_iNum);
        has("Источник: Студия оформления");
        click("Подробнее");
        has("стили и смайлы для телефона");
        key(a.getKeyCode(Canvas.LEFT));
        // Without trust, installing is refused with "Запрещено". After "Доверять всегда" it is
        // allowed.
        click("без доверия");
        click("Установить стиль 1");
        assertEquals("Запрещено", a.m_sNote);
        run("L style");
        click("Доверять всегда");
        run("L style");
        click("Стиль 1");
        // While a style is previewed, getStyle returns it instead of m.style. "Конец показа" ends
        // that.
        assertEquals(0, m.getStyle().m_ai[0]);
        click("Конец показа");
        assertSame(m.style, m.getStyle());
        click("Установить стиль 1");
        // A new Settings reload must still give the installed style's colours.
        new Settings(m);
        assertEquals(0xFFFFFF, m.style.m_ai[1]);
        click("Обычный стиль");
        assertEquals(0xFFFFFF, m.style.m_ai[0]);
        click("Смайлы");
        // Smiles change what draw returns for ":)" (12), both while previewed and after install
        // and reload. Deleting clears the shared m_sm.
        assertEquals(12, m.textDrawer.draw(null, ":)", 0, 0));
        click("Конец показа смайлов");
        click("Установить смайлы");
        new Settings(m);
        assertEquals(12, m.textDrawer.draw(null, ":)", 0, 0));
        click("Удалить смайлы");
        assertNull(TextDrawer.m_sm);
        // After EPROTECT, loading the style source shows screen 45 again.
        run("EPROTECT");
        run("L style");
        assertEquals(45, a.screen.m_iNum);
    }

    static void shown(Class c) throws Exception {
        // Polls for up to 50 × 100 ms and returns without failing; a later check fails instead if
        // the screen never changes.
        for (int i = 0; i < 50 && !c.isInstance(m.display.getCurrent()); i++) Thread.sleep(100);
    }

    @Test
    public void f1PlayAndPhoto() throws Exception {
        run("L media");
        click("Звук");
        // The media player starts at volume 50, and "Громче" raises it by 10.
        has("Играет 0 из 1 с, громкость 50");
        click("Громче");
        has("громкость 60");
        click("Стоп");
        // After "Стоп", the PLAY condition must no longer hold.
        assertFalse(m.checkCondition("PLAY", a.screen));
        click("Повтор: Нет");
        has("Повтор: Да");
        click("Повтор");
        click("Видео");
        shown(MediaCanvas.class);
        // NUM5 goes through the emulator to the media canvas, and the test then waits for the page
        // canvas to return.
        da.keyPressed(Canvas.KEY_NUM5);
        shown(PageCanvas.class);
        click("Кодировка снимка");
        cmd(Main.selectCommand);
        // Selecting the encoding stores "image/png" as element 1 of list 15.
        assertEquals("image/png", m.settings.m_list[15][1]);
        click("Снять");
        shown(MediaCanvas.class);
        da.keyPressed(Canvas.KEY_NUM5);
        shown(PageCanvas.class);
        has("Фотография");
        click("Показать");
        shown(MediaCanvas.class);
        da.keyPressed(Canvas.KEY_NUM5);
        shown(PageCanvas.class);
        click("Отправить");
        // The reported size must equal the length of the captured photo bytes.
        has("Вложение: " + m.capture.m_abData.length + " байт");
    }

    @Test
    public void g1SmsAndUrl() throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        // System.out is captured as UTF-8 to read the SMS lines printed on sending. It is put back
        // after a 300 ms wait for the sender.
        System.setOut(new java.io.PrintStream(bo, true, "UTF-8"));
        run("L sms");
        // The 21 is the length of "CITY Привет из города": 4 + 1 + 16 characters.
        has("Текст: CITY Привет из города (21)");
        click("Отправить");
        click("Другой текст");
        Thread.sleep(300);
        System.setOut(out);
        assertTrue(bo.toString("UTF-8").indexOf("SMS sms://5551234: CITY Привет из города") >= 0);
        assertTrue(bo.toString("UTF-8").indexOf("CITY Добрый_вечер") >= 0);
        assertEquals("SMS отправлено", a.m_sNote);
        // An SMS link with no number and a URL link with no URL each set their own note.
        page("[s|SMS]\n[u|AURL]\n");
        click("s");
        assertEquals("Нет номера", a.m_sNote);
        click("u");
        assertEquals("Нет URL", a.m_sNote);
    }

    @Test
    public void z9Exit() throws Exception {
        cmd(Main.exitCommand);
        // After exitCommand, the bridge must no longer report this Main as the current MIDlet.
        assertNotSame(m, MIDletBridge.getCurrentMIDlet());
    }
}
