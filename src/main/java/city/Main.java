/*
 * Acts as the MIDlet that owns the application's shared objects (settings, site, inbox, navigator,
 * canvas) and routes every screen change and script command. The first startApp call builds these
 * objects in init, and later calls only restart the Auto helper and show the canvas again. Screens
 * reach the display through setDisplay. It may first park a page that needs trust behind site
 * screen 45, while updateCommand rebuilds OK/Cancel from option bits before showing a screen.
 * elabCommand sends a parsed CommandLine verb to a local action or, by default, to exchange, which
 * starts a new exchange object only when none is running. checkCondition and writeVariable answer
 * named conditions and variables for pages.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class
	Main
	extends MIDlet
	implements CommandListener
{
private static final String S_SMS = "Отправляю SMS";
private static final String S_SMSNONUM = "Нет номера";
/**
 * The commands are static, so every screen shares the same instances and commandAction can match
 * them by identity.
 */
public static Command repeatCommand = new Command ("Повтор", Command.SCREEN, 1);
public static Command addCommand = new Command ("Добавить", Command.SCREEN, 1);
public static Command viewCommand = new Command ("Просмотреть", Command.SCREEN, 1);
public static Command clearCommand = new Command ("Очистить", Command.SCREEN, 1);
public static Command selectCommand = new Command ("Выбрать", Command.SCREEN, 1);
public static Command removeCommand = new Command ("Удалить", Command.SCREEN, 1);
public static Command exitCommand = new Command ("Выход", Command.SCREEN, 1);
public static Command root0Command = new Command ("Главное меню", Command.SCREEN, 1);
public static Command helpCommand = new Command ("Help", Command.SCREEN, 1);
public static Command storeCommand = new Command ("Хранилище", Command.SCREEN, 1);
public static Command lockCommand = new Command ("Блк.клавиш", Command.SCREEN, 1);
public static Command ulockCommand = new Command ("Разблокировать", Command.SCREEN, 1);
public static Command backCommand = new Command ("Назад", Command.BACK, 1);
//
public static Command prevCommand = new Command ("<", Command.SCREEN, 1);
public static Command nextCommand = new Command (">", Command.SCREEN, 1);
public static Command hashCommand = new Command ("#", Command.SCREEN, 1);
public static Command starCommand = new Command ("*", Command.SCREEN, 1);
/**
 * okCommand and cancelCommand stay null until updateCommand runs, and they are rebuilt on each
 * call so their type follows option bit 1.
 */
public static Command okCommand = null;
public static Command cancelCommand = null;
public static String tempString = null;
public Settings settings = null;
public Site site = null;
public Inbox messages = null;
/**
 * Holds the navigator that star sets aside when option bit 0x100000 is on; root restores it once
 * and then clears it.
 */
public Navigator m_fqStar = null;
public Navigator navigator = null;
public PageCanvas canvas = null;
public Display display = null;
private Random random = null;
/**
 * A non-null value means an exchange is running. It is read and written under the instance lock,
 * and exchange refuses to start another while it is set.
 */
private I currentExchange = null;
private Auto m_auto = null;
private AVPlayer player = null;
public Capture capture = null;
private Photo photoTask = null;
public TextDrawer textDrawer = null;
/**
 * All nine entries are set to the same startup time in init.
 */
public long[] timestamps = new long[9];
//;
public Style style = null;
public Style m_styleKP = null;
public W1 unusedStyle = null;
public String m_sUid = null;
public String m_sPassword = null;
public String m_sNick = null;
public String m_sEmail = null;
/**
 * One-shot flag: getRegisterInfo returns the m_sUidR/m_sPasswordR pair once and then clears it.
 */
public boolean m_bRegister = false;
public String m_sUidR = null;
public String m_sPasswordR = null;
/**
 * Holds the screen that setDisplay parked because its page needs trust. pset shows it again and
 * clears it, while PINFO, PSRC and PNAM read its page attributes.
 */
private S checkScreen = null;
public
	Main
	()
	{
	// Only the Display is taken here; every other shared object waits for init in the first
	// startApp call.
	display = Display.getDisplay (this);
	}
//;
public Style
	getStyle
	()
	{
	// A non-null m_styleKP overrides the default style.
	if (m_styleKP != null)
		return m_styleKP;
	return style;
	}
//;
public void
	notifyScriptError
	()
	{
	// Nothing is shown unless the static Formatter.m_bScriptError flag is set and a canvas exists.
	if (canvas != null && Formatter.m_bScriptError)
		canvas.notifyError ("Ошибка скрипта");
	}
//; Префикс SMS
public String
	getSmsPrefix
	()
	{
	return site.m_sSmsPrefix;
	}
//; Обновление меню
public void
	updateCommand
	(S s, boolean forget, boolean popUndo)
	{
	boolean fs;
	// With a screen, the exit, help and store commands are removed and m_iLeads is reset before
	// the screen is shown. With null, as init passes, only the OK/Cancel pair and full-screen mode
	// are refreshed.
	if (s != null)
		{
		canvas.removeCommand (exitCommand);
		canvas.removeCommand (helpCommand);
		canvas.removeCommand (storeCommand);
		canvas.m_iLeads = 0;
		} // if s != null
	//
	int i = settings.m_aiOption[0];
	//; полноэкранный режим
	fs = (i & 0x10000) != 0;
	// Удобный правый верхний OK
	boolean ro = (i & 1) != 0;
	// Option bit 1 makes OK and Cancel SCREEN commands instead of OK/CANCEL types, and bit 0x10000
	// selects full-screen. For example, option 0x10001 gives full-screen with SCREEN-type OK and
	// Cancel.
	okCommand = new Command ("OK", ro ? Command.SCREEN : Command.OK, 1);
	cancelCommand = new Command ("Отмена", ro ? Command.SCREEN : Command.CANCEL, 1);
	if (canvas != null)
		canvas.setFullScreenMode (fs);
	// The screen is shown with f set, so the navigator format is forgotten and memory is collected
	// first.
	if (s != null)
		setDisplay (s, 0, true, forget, popUndo);
	} // updateCommand
//;
public static void
	gc
	()
	{
	try
		{
		// The thread is raised to maximum priority only around System.gc and then set back. Any
		// Throwable is swallowed, so gc never fails for its caller.
		int pri = Thread.currentThread ().getPriority ();
		Thread.currentThread ().setPriority (Thread.MAX_PRIORITY);
		System.gc ();
		Thread.currentThread ().setPriority (pri);
		}
	catch (Throwable e) {}
	} // gc
//;
public int
	getRandom
	(int iRange)
	{
	if (random == null)
		random = new Random ();
	int i = random.nextInt ();
	// Clearing the sign bit keeps the remainder non-negative. For example, nextInt -7 becomes
	// 2147483641, and modulo 10 gives 1, so results run from 0 to iRange-1. An iRange of 0 throws
	// ArithmeticException.
	i &= 0x7FFFFFFF;
	i %= iRange;
	return i;
	} // getRandom
//; Регистрационная информация для обмена
public String
	getRegisterInfo
	()
	{
	// While a registration is pending, the pair set by SETREGISTERINFO is returned once, or null
	// after REGISTER cleared m_sUidR. Otherwise the stored uid and password are joined with no
	// separator, or a fixed placeholder is returned when no uid is known.
	if (m_bRegister)
		{
		m_bRegister = false;
		if (m_sUidR != null)
			return m_sUidR + m_sPasswordR;
		return null;
		} // if m_bRegister
	if (m_sUid != null)
		return m_sUid + m_sPassword;
	return "UID_AND_PASSWORD";
	} // getRegisterInfo
//;
public String
	getInfo0
	()
	{
	StringBuffer buf = new StringBuffer ();
	// Any exception is swallowed, and the text built so far is returned.
	try
		{
		buf.append ("info0");
		addInfo0 (buf);
		} // try
	catch (Exception e)
		{
		} // catch
	return buf.toString ();
	}
//;
private void
	addInfo0
	(StringBuffer buf)
	{
	// Each value is written as "; key=value", and unk turns a missing system property into
	// UNKNOWN.
	buf.append ("; model=");
	//; model
	buf.append (unk (System.getProperty ("microedition.platform")));
	buf.append ("; profile=");
	//; profile
	buf.append (unk (System.getProperty ("microedition.profiles")));
	buf.append ("; play=");
	//; play
	buf.append (getManagerInfo (false));
	buf.append ("; protocol=");
	//; protocol
	buf.append (getManagerInfo (true));
	}
//;
public String
	getInfo
	(boolean bInfo0)
	{
	// The text starts with "; screen=", so it can follow other info. The screen shows as
	// width*height, for example "240*320", or UNKNOWN before the canvas exists.
	StringBuffer buf = new StringBuffer ();
	try
		{
		buf.append ("; screen=");
		//; screen
		if (canvas == null)
			buf.append ("UNKNOWN");
		else
			{
			buf.append (canvas.getWidth ());
			buf.append ('*');
			buf.append (canvas.getHeight ());
			} // else
		buf.append ("; rs=");
		//; rs
		buf.append (settings.getRsSize ());
		buf.append ("; option=");
		//; option
		buf.append (settings.getOption ());
		buf.append ("; memTotal=");
		//; memTotal
		buf.append (getMemTotal ());
		buf.append ("; memFree=");
		//; memFree
		buf.append (getMemFree ());
		buf.append ("; time=");
		//; Time
		buf.append (Util.getTime ());
		// When bInfo0 is set, model, profile and media support are added after the time.
		if (bInfo0)
			addInfo0 (buf);
		} // try
	catch (Exception e)
		{
		} // catch
	return buf.toString ();
	} // getInfo
//;
public static String
	unk
	(String s)
	{
	if (s == null)
		return "UNKNOWN";
	return s;
	} // unk
//;
public static byte[]
	getProperty
	(String sName)
	{
	// Returns the property in the platform default encoding, or null when the property is absent.
	String s = System.getProperty (sName);
	if (s != null)
		return s.getBytes ();
	return null;
	} // getProperty
//;
public static long
	getMemTotal
	()
	{
	return Runtime.getRuntime ().totalMemory ();
	} // getMemTotal
//;
public static long
	getMemFree
	()
	{
	return Runtime.getRuntime ().freeMemory ();
	} // getMemFree
//;
public int
	getCharWidth
	()
	{
	Font f = settings.getDefaultFont ();
	// Averages the widths of '0' and '-', rounding down: widths 7 and 4 give 5.
	return (f.charWidth ('0') + f.charWidth ('-'))/2;
	}
//;
public int
	getMaxWidth
	()
	{
	// One third of the canvas width, so a 240-pixel canvas gives 80.
	return canvas.getWidth ()/3;
	}
//;
public void
	setDisplay
	(S s, int iLine, boolean f, boolean u, boolean v)
	{
	setDisplay (s, iLine, f, u, v, false);
	} // setDisplay
//;
public synchronized void
	setDisplay
	(S s, int iLine, boolean f, boolean u, boolean v, boolean subscribe)
	{
	// A null screen shows the site's fatal screen and skips the navigator and canvas entirely.
	if (s == null)
		{
		display.setCurrent (site.getFatal ());
		return;
		} // if s == null
	// A page that needs trust is parked in checkScreen while site screen 45 is shown instead. If
	// the site has no screen 45, the page is shown directly and nothing is parked.
	if (s.page.needTrust ())
		{
		checkScreen = s;
		s = site.getScreen (45);
		if (s == null)
			{
			s = checkScreen;
			checkScreen = null;
			} //
		} // needTrust
	// f forgets the navigator format and u pops one undo entry; both happen before the canvas
	// takes the new context.
	if (f)
		{
		navigator.forgetFormat (false);
		gc ();
		} // if f
	if (u)
		navigator.popUndo ();
	canvas.setContext (s, iLine, f, v, subscribe);
	// m_bRead is set on whatever page setContext installed on the canvas, which is read back
	// through canvas.screen.
	canvas.screen.page.m_bRead = true;
	// A canvas that is not ready gives way to the fatal screen, and setCurrent is only called when
	// the canvas is not already current.
	if (!canvas.isReady ())
		display.setCurrent (site.getFatal ());
	else if (display.getCurrent () != canvas)
		display.setCurrent (canvas);
	gc ();
	} // setDisplay
//;
public void
	setDisplay
	(S s)
	{
	setDisplay (s, 0, false, false, false);
	}
//;
public void
	setDisplay
	(S s, int iLine)
	{
	setDisplay (s, iLine, false, false, false);
	}
//;
public boolean
	isCurrent
	(Page o)
	{
	// True only when the canvas shows a screen whose page is the very same object as o.
	if (canvas == null)
		return false;
	S s = canvas.screen;
	if (s == null)
		return false;
	if (s.page != o)
		return false;
	return true;
	} // isCurrent
//;
public synchronized I
	getExchange
	()
	{
	return currentExchange;
	}
//;
public synchronized void
	setExchange
	(I o)
	{
	currentExchange = o;
	}
//;
public void
	exitExchange
	(S s, boolean forget, boolean f, boolean subscribe)
	{
	// The exchange is cleared first so a new one can start. A null screen falls back to the root
	// menu, and the "no changes" notice takes precedence over the inbox notice.
	setExchange (null);
	gc ();
	//
	if (s == null)
		root0 ();
	else
		updateCommand (s, forget, false);
	//
	if (f)
		{
		canvas.notifyOK ("Нет изменений");
		}
	else if (subscribe)
		messages.notifyLength ();
	} // exitExchange
//;
public void
	setResponceDisplay
	(Response o, boolean rfa, boolean subscribe)
	{
	// The response's book is purged from the navigator, and its logo screen is reset with
	// Util.reset before being shown.
	setExchange (null);
	navigator.purgeBook (o.getBook ());
	gc ();
	//
	if (subscribe)
		messages.notifyLength ();
	//
	S s = o.getLogo ();
	Util.reset (s);
	updateCommand (s, false, false);
	} // setResponceDisplay
//;
public void
	abort
	()
	{
	playAVStop ();
	}
//;
public void
	exitAVP
	(S s, boolean forget)
	{
	// Clearing the player lets playAV start a new one; the screen is shown with one undo entry
	// popped.
	player = null;
	updateCommand (s, forget, true);
	} // exitAVP
//;
public void
	exitFoto
	(S s, boolean forget, Capture captureRes)
	{
	photoTask = null;
	// The photo result replaces any earlier capture and may be null.
	capture = captureRes;
	updateCommand (s, forget, true);
	} // exitFoto
//;
public String
	getCaptureName
	()
	{
	if (capture != null)
		return capture.m_sName;
	return null;
	} // getCaptureName
//;
public void
	setCaptureName
	(String s)
	{
	if (capture != null)
		capture.m_sName = s;
	} // setCaptureName
//;
public String
	getManagerInfo
	(boolean bProto)
	{
	try
		{
		// A null argument asks the Manager for every protocol or content type. The list is
		// comma-joined and lowercased, so ["audio/x-wav","audio/MIDI"] gives
		// "audio/x-wav,audio/midi". An empty list gives "no", and an exception gives its own text.
		String[] as = bProto ? Manager.getSupportedProtocols (null) : Manager.getSupportedContentTypes (null);
		if (as == null || as.length <= 0)
			return "no";
		StringBuffer sb = new StringBuffer ();
		sb.append (as [0]);
		for (int i = 1; i < as.length; i++)
			{
			sb.append (',');
			sb.append (as [i]);
			} // for
		return sb.toString ().toLowerCase ();
		} // try
	catch (Exception e)
		{
		return e.toString ();
		} // catch
	} // getManagerInfo
//;
public void
	root
	()
	{
	// The first navigator screen wins unless it belongs to the site page. Next comes the last undo
	// screen of the navigator that star set aside, and the fresh root menu comes last.
	S s = navigator.getFirst ();
	if (s != null && s.page != site)
		{
		setDisplay (s, 0, true, false, false);
		return;
		} // if s
	if (m_fqStar != null)
		{
		navigator = m_fqStar;
		m_fqStar = null;
		S result = navigator.getUndo (null);
		if (result != null)
			{
			setDisplay (result, 0, true, false, false);
			return;
			} // if result
		} // if m_fqStar
	root0 ();
	} // root
//;
public void
	root0
	()
	{
	// Temp data is erased without keeping any current screen's entries, and the navigator is
	// replaced, so all history is lost.
	eraseTemp (null);
	navigator = new Navigator (this);
	gc ();
	//
	updateCommand (site.getFirst(), false, false);
	} // root0
//;
public void
	auto
	(Auto o)
	{
	S s = null;
	synchronized (this)
		{
		// Under the lock, a switched-off auto option (bit 0x800000) aborts o and drops it if it is
		// the current helper. A run is also skipped while an exchange runs, before init, with
		// unread messages, or off a city screen.
		int i = settings.m_aiOption[0];
		if ((i & 0x800000) == 0)
			{
			o.abort ();
			if (o == m_auto)
				m_auto = null;
			} // if auto option off
		if ((i & 0x800000) == 0 || currentExchange != null || canvas == null || site == null || messages.getLength () > 0)
			return;
		s = canvas.screen;
		if (s == null || !site.isCity (s))
			return;
		} // synchronized
	// Called outside the lock, but exchange is synchronized and checks again for a running
	// exchange. bMess true turns on m_bVibro for this automatic run.
	exchange (null, s, false, false, true, true, null);
	} // auto
//;
public synchronized void
	updateAuto
	()
	{
	if ((settings.m_aiOption[0] & 0x800000) == 0)
		return;
	// At most one Auto helper is created while the option bit stays on.
	if (m_auto == null)
		m_auto = new Auto (this);
	} // updateAuto
//;
public synchronized void
	skipAuto
	()
	{
	if (m_auto != null)
		m_auto.skipAuto ();
	} // skipAuto
//;
public void
	star
	(boolean forget)
	{
	// With option bit 0x100000 and a navigator for which isMQ is false, the old navigator is kept
	// for root. It then gets a fresh one either way.
	boolean ff = (settings.m_aiOption[0] & 0x100000) != 0;
	if (ff && !navigator.isMQ ())
		{
		m_fqStar = navigator;
		m_fqStar.forgetFormat (false);
		} // ff
	navigator = new Navigator (this);
	gc ();
	//
	if (messages.getLength () > 0)
		setDisplay (messages.getFirst (forget));
	else
		redirect (site.getRootContext (), 4);
	} // star
//;
public void
	undo
	(S s, int iLine)
	{
	// Nothing changes when the navigator has no undo target; redo behaves the same way.
	S result = navigator.getUndo (s);
	if (result != null)
		setDisplay (result, iLine);
	} // undo
//;
public void
	redo
	(S s)
	{
	S result = navigator.getRedo (s);
	if (result != null)
		setDisplay (result);
	} // redo
//;
public boolean
	checkCondition
	(String sCond, S s)
	{
	// Names are matched in order, and anything unrecognised is false. sCond must not be null,
	// since the H: and X: checks call startsWith on it. ATTACH, VITRINA, SMSLONG and X: read s, so
	// s must be non-null for them.
	if ("SMALL".equals (sCond))
		return settings.isSmall ();
	if ("BIG".equals (sCond))
		return settings.isBig ();
	if ("REGISTER".equals (sCond))
		return m_sUid != null;
	if ("PINFO".equals (sCond))
		{
		if (checkScreen != null)
			return checkScreen.page.getAttrLength (179) != -1;
		return false;
		}
	// Each SELECT* name is true when the matching settings.m_list slot holds a list, for example
	// slot 7 for SELECTCHAT and slot 12 for SELECTSITE.
	if ("SELECTCHAT".equals (sCond))
		return settings.m_list [7] != null;
	if ("SELECTFORUM".equals (sCond))
		return settings.m_list [8] != null;
	if ("SELECTSITE".equals (sCond))
		return settings.m_list [12] != null;
	if ("SELECTMESSAGE".equals (sCond))
		return settings.m_list [4] != null;
	if ("SELECTUID".equals (sCond))
		return settings.m_list [1] != null;
	if ("SELECTEMAIL".equals (sCond))
		return settings.m_list [2] != null;
	if ("SELECTSUBJECT".equals (sCond))
		return settings.m_list [3] != null;
	if ("SELECTATTACH".equals (sCond))
		return settings.m_list [5] != null;
	if ("ATTACH".equals (sCond))
		{
		// True when the page carries a non-empty ATTACH byte array, or else when the attach list
		// in slot 5 exists.
		byte[] b = (byte[])s.page.get ("ATTACH");
		if (b != null && b.length > 0)
			return true;
		return settings.m_list [5] != null;
		} // ATTACH
	if ("SELECTSTORE".equals (sCond))
		return settings.m_sdir.getSize () > 0;
	if ("SELECTSS".equals (sCond))
		return settings.m_list [9] != null;
	if ("SELECTTEMP".equals (sCond))
		return settings.m_list [11] != null;
	if ("VIT".equals (sCond))
		return settings.isVit ();
	if ("VITRINA".equals (sCond))
		return s.page.m_bVit;
	if ("SMS".equals (sCond))
		return true;
	if ("SMSLONG".equals (sCond))
		return s.page.isSmsLong ();
	if ("PLAY".equals (sCond))
		return player != null && !player.isVideo ();
	if ("PLAYLOOP".equals (sCond))
		return settings.isAudioRepeat ();
	if ("AUDIO".equals (sCond))
		return isAudio ();
	if ("VIDEO".equals (sCond))
		return isVideo ();
	if ("FOTO".equals (sCond))
		return isFoto ();
	if ("CA".equals (sCond))
		return settings.m_list [13] != null;
	if ("CV".equals (sCond))
		return settings.m_list [14] != null;
	if ("CF".equals (sCond))
		return settings.m_list [15] != null;
	if ("CAPTURE".equals (sCond))
		return capture != null;
	// H: conditions depend only on the text, while X: conditions are tested against the screen's
	// state bits.
	if (sCond.startsWith ("H:"))
		return Util.isHour (sCond);
	if (sCond.startsWith ("X:"))
		return Util.isBit (sCond, s.state);
	if ("MESSAGECOUNT".equals (sCond))
		return messages.getLength () > 0;
	if ("FMT".equals (sCond))
		{
		// FMT and SEND are false when no exchange is running.
		I e = getExchange ();
		return e != null && e.m_bFmt;
		} // FMT
	if ("SEND".equals (sCond))
		{
		I e = getExchange ();
		return e != null && e.m_bSend;
		} // SEND
	// EXCHANGE and MIDP2, like SMS, are always true.
	if ("EXCHANGE".equals (sCond))
		return true;
	if ("MIDP2".equals (sCond))
		return true;
	return false;
	} // checkCondition
//;
public void
	writeVariable
	(String sName, S s, ByteArrayOutputStream os)
	{
	//; set DATE
	if ("DATE".equals (sName))
		Util.writeDate (os);
	//; $EXBAR
	else if ("EXBAR".equals (sName))
		{
		// Exchange variables write nothing when no exchange is running, and names not matched by
		// any branch write nothing at all.
		I e = getExchange ();
		if (e != null)
			e.writeBar (os);
		} //
	//; $EXTOTALBYTE
	else if ("EXTOTALBYTE".equals (sName))
		{
		I e = getExchange ();
		if (e != null)
			e.writeTotal (os);
		} //
	//; $EXRECEIVEBYTE
	else if ("EXRECEIVEBYTE".equals (sName))
		{
		I e = getExchange ();
		if (e != null)
			e.writeReceive (os);
		} //
	//; $EXRECEIVEPERCENT
	else if ("EXRECEIVEPERCENT".equals (sName))
		{
		I e = getExchange ();
		if (e != null)
			e.writePercent (os);
		} //
	//; $EXMESSAGECOUNT
	else if ("EXMESSAGECOUNT".equals (sName))
		{
		I e = getExchange ();
		if (e != null)
			e.writeMessageCount (os);
		} //
	//; $PSRC
	else if ("PSRC".equals (sName))
		{
		// PSRC and PNAM read attributes 177 and 178 from the parked screen, and write nothing when
		// no screen is parked.
		if (checkScreen != null)
			Util.write (checkScreen.page.getAttr (177), os);
		} // if PSRC
	//; $PNAM
	else if ("PNAM".equals (sName))
		{
		if (checkScreen != null)
			Util.write (checkScreen.page.getAttr (178), os);
		} // if PNAM
	//; $COUNTER
	else if ("COUNTER".equals (sName))
		Util.writeInt (s.state & 0xFFFF, os);
	//; $MASK
	else if ("MASK".equals (sName))
		Util.writeHex ((s.state >> 16)&0xFFFF, os);
	//; $NICK
	else if ("NICK".equals (sName))
		{
		// Without a stored nick, a default reader name is written instead.
		if (m_sNick != null)
			Util.write (m_sNick, os);
		else
			Util.write ("Читатель", os);
		} // if NICK
	//; $UID
	else if ("UID".equals (sName))
		{
		if (m_sUid != null)
			Util.write (m_sUid, os);
		} // if UID
	//; $EMAIL
	else if ("EMAIL".equals (sName))
		{
		if (m_sEmail != null)
			Util.write (m_sEmail, os);
		} // if EMAIL
	//; $MESSAGECOUNT
	else if ("MESSAGECOUNT".equals (sName))
		Util.writeInt (messages.getLength (), os);
	else if ("STORENUM".equals (sName))
		{
		settings.writeStoreNum (os);
		}
	else if ("SMSLEN".equals (sName))
		Util.writeInt (s.page.getSmsText ().length (), os);
	else if ("SMSMES".equals (sName))
		Util.write (s.page.getSmsText (), os);
	//
	else if ("PLAYLEVEL".equals (sName))
		{
		if (player != null)
			player.writePlayLevel (os);
		} // PLAYLEVEL
	//
	else if ("PLAYTIME".equals (sName))
		{
		if (player != null)
			player.writePlayTime (os);
		} // PLAYTIME
	//
	else if ("PLAYDURATION".equals (sName))
		{
		if (player != null)
			player.writePlayDuration (os);
		} // PLAYDURATION
	//
	else if ("PLAYLOOP".equals (sName))
		{
		// Writes a yes or no word for the audio repeat setting.
		if (settings.isAudioRepeat ())
			Util.write ("Да", os);
		else
			Util.write ("Нет", os);
		} // PLAYLOOP
	//
	else if ("CAPTURE".equals (sName))
		{
		if (capture != null)
			Util.write (capture.m_sName, os);
		} // CAPTURE
	else if ("CA".equals (sName))
		{
		// CA, CV and CF write only the first entry of lists 13, 14 and 15.
		String[] as = settings.m_list [13];
		if (as != null)
			Util.write (as [0], os);
		} // CA
	else if ("CV".equals (sName))
		{
		String[] as = settings.m_list [14];
		if (as != null)
			Util.write (as [0], os);
		} // CV
	else if ("CF".equals (sName))
		{
		String[] as = settings.m_list [15];
		if (as != null)
			Util.write (as [0], os);
		} // CF
	else if ("SIZE".equals (sName))
		{
		// Size is rounded up to kilobytes, so 1500 bytes gives (1500+1023)/1024 = 2.
		// Integer.MAX_VALUE is skipped and writes nothing.
		int size = s.page.getSize ();
		if (size != Integer.MAX_VALUE)
			Util.writeInt ((size + 1023)/1024, os);
		} // SIZE
	} // writeVariable
//;
public void
	elabCommand
	(String sCommand, S s, boolean forget)
	{
	// The CommandLine parses the command in its constructor; m_bDone means parsing already handled
	// it.
	CommandLine t = new CommandLine (this, sCommand, s);
	if (t.m_bDone)
		return;
	// Verbs are tested in order, and any verb not matched falls through to exchange with the whole
	// command text. A PLAY with no m_sType also falls through to exchange.
	String sVerb = t.m_sVerb;
	//; L
	if ("L".equals (sVerb))
		elabLoad (t, s, forget);
	//; S
	else if ("S".equals (sVerb))
		elabSet (t, s, forget);
	//; ROOT
	else if ("ROOT".equals (sVerb))
		root0 ();
	//; CITY
	else if ("CITY".equals (sVerb))
		star (false);
	else if ("TOP".equals (sVerb))
		{
		navigator.forgetFormat (false);
		gc ();
		root ();
		} // if TOP
	//; SMS
	else if ("SMS".equals (sVerb))
		{
		// The screen is refreshed and a 7-second notice shown before the SMS sender starts.
		updateCommand (s, forget, false);
		canvas.notifyMessage (S_SMS, 7000);
		sms (t, s);
		} // if SMS
	//; AURL
	else if ("AURL".equals (sVerb))
		request (t, s, forget);
	//; PLAY
	else if ("PLAY".equals (sVerb) && t.m_sType != null)
		playAV (t, false, s, forget);
	//; PLAYSTOP
	else if ("PLAYSTOP".equals (sVerb))
		playAVStop ();
	//; PLAYLOOP
	else if ("PLAYLOOP".equals (sVerb))
		{
		settings.toggleAudioRepeat ();
		setDisplay (s, 0, true, forget, false);
		} // PLAYLOOP
	else if ("PLAYDOWN".equals (sVerb))
		{
		// PLAYDOWN and PLAYUP pop the undo entry first. With no player, the canvas takes the level
		// change.
		navigator.popUndo ();
		playAVDown ();
		} // PLAYDOWN
	else if ("PLAYUP".equals (sVerb))
		{
		navigator.popUndo ();
		playAVUp ();
		} // PLAYUP
	else if ("PINFO".equals (sCommand))
		{
		if (checkScreen != null)
			{
			// Attribute 179 of the parked page is sent as an exchange command only when it is
			// non-empty.
			String sInfo = checkScreen.page.getAttr (179);
			if (sInfo.length () > 0)
				exchange (sInfo, s, forget, false, true, false, t);
			} // if
		} // if PINFO
	else if ("PNO".equals (sCommand))
		{
		pset (0, false);
		} //
	else if ("PYES".equals (sCommand))
		{
		pset (1, false);
		} //
	else if ("PALL".equals (sCommand))
		{
		pset (1, true);
		} //
	//; VIDEO
	else if ("VIDEO".equals (sVerb))
		playAV (t, true, s, forget);
	//; CFOTO
	else if ("CFOTO".equals (sVerb))
		foto (s, forget);
	//; CSHOW
	else if ("CSHOW".equals (sVerb))
		captureShow (s, forget);
	//; CERASE
	else if ("CERASE".equals (sVerb))
		{
		capture = null;
		Capture.erase (s.page);
		setDisplay (s, 0, true, forget, false);
		} // CERASE
	//; EXABORT
	else if ("EXABORT".equals (sVerb))
		{
		I i = getExchange ();
		if (i != null)
			i.abort ();
		} // EXABORT
	//; REGISTER
	else if ("REGISTER".equals (sVerb))
		{
		// Clearing m_sUidR makes getRegisterInfo return null once for this exchange. Both
		// registration exchanges run from the site's root context.
		m_sUidR = null;
		m_bRegister = true;
		exchange ("REGISTER", site.getRootContext (), false, false, false, false, null);
		} // REGISTER
	//; SETREGISTERINFO
	else if ("SETREGISTERINFO".equals (sVerb))
		{
		Page o = s.page;
		m_sUidR = o.getString ("UID");
		m_sPasswordR = o.getString ("PASSWORD");
		m_bRegister = true;
		exchange ("SETREGISTERINFO", site.getRootContext (), false, false, false, false, null);
		} // SETREGISTERINFO
	//;
	else if ("STOREM".equals (sVerb))
		{
		settings.makeStore (s, forget, (Page)s.page.get ("STOREQUEST"));
		} // if STOREM
	//;
	else if ("ERASESTORE".equals (sVerb))
		settings.eraseStore (s, forget);
	//; VIT
	else if ("VIT".equals (sVerb))
		{
		S target = settings.getVit ();
		if (target != null)
			updateCommand (target, forget, false);
		} // if VIT
	//;
	else if ("SETVITRINA".equals (sVerb))
		{
		// SETVITRINA and SETKPSTYLE act only on trusted pages; other pages get an error notice.
		if (s.page.isTrust ())
			settings.setVit (s, forget);
		else
			{
			canvas.notifyError ("Запрещено");
			} // else
		} // if SETVITRINA
	//;
	else if ("ERASEVIT".equals (sVerb))
		settings.eraseVit (s, forget);
	else if ("SELECT".equals (sVerb))
		{
		// Full-screen mode is turned off before the list or value box takes over the display.
		canvas.setFullScreenMode (false);
		SelectList q = new SelectList (this, t, s, forget);
		display.setCurrent (q.getDisplayable ());
		} // if SELECT
	else if ("SET".equals (sVerb))
		{
		canvas.setFullScreenMode (false);
		ValueBox g = new ValueBox (this, t, s, forget);
		display.setCurrent (g.getDisplayable ());
		} // if SET
	//;
	else if ("SELECTSTORE_".equals (sVerb))
		{
		settings.selectStore (s.page.getString ("STORE"), s, forget);
		} // SELECTSTORE_
	//;
	else if ("DELETESTORE_".equals (sVerb))
		{
		settings.deleteStore (s.page.getString ("STORE"), s, forget);
		} // DELETESTORE_
	//;
	else if ("KPERASE".equals (sVerb))
		{
		s.page.eraseSmile ();
		s.page.eraseStyle ();
		settings.erase ();
		root0 ();
		} // if KPERASE
	//;
	else if ("KPERASER".equals (sVerb))
		{
		// Deletes the INFO record and clears uid and nick; the password and email fields stay as
		// they are.
		settings.delete ("INFO");
		m_bRegister = false;
		m_sUid = null;
		m_sNick = null;
		root0 ();
		} // if KPERASER
	else if ("EDATA".equals (sVerb))
		{
		settings.delData ();
		canvas.notifyMessage ("Данные удалены");
		setDisplay (s, 0, true, forget, false);
		} // EDATA
	else if ("EMODULE".equals (sVerb))
		{
		settings.delModule ();
		canvas.notifyMessage ("Очищено");
		setDisplay (s, 0, true, forget, false);
		} // EMODULE
	//;
	else if ("EPROTECT".equals (sVerb))
		{
		settings.delTrust ();
		canvas.notifyMessage ("Разрешения удалены");
		setDisplay (s, 0, true, forget, false);
		} // EPROTECT
	//;
	else if ("KPERASELIST".equals (sVerb))
		{
		settings.eraselist ();
		root0 ();
		} // if KPERASELIST
	//;
	else if ("KPERASEINBOX".equals (sVerb))
		{
		messages.erase ();
		root0 ();
		} // if KPERASEINBOX
	//;
	else if ("ERASEATTACH".equals (sVerb))
		{
		s.page.put ("ATTACH", null);
		setDisplay (s, 0, true, forget, false);
		} // if ERASEATTACH
	//;
	else if ("WRITETOP".equals (sVerb))
		{
		// The low 16 bits of s.state are appended to the full command after a space.
		exchange (sCommand + ' ' + (s.state&0xFFFF), s, forget, false, t.m_bLight, false, null);
		}
	else if ("SMALL".equals (sVerb))
		{
		settings.setSmall ();
		setDisplay (s, 0, true, forget, false);
		} // if SMALL
	else if ("NORMAL".equals (sVerb))
		{
		settings.setNormal ();
		setDisplay (s, 0, true, forget, false);
		} // if NORMAL
	else if ("BIG".equals (sVerb))
		{
		settings.setBig ();
		setDisplay (s, 0, true, forget, false);
		} // if BIG
	else if ("SHOWSMILE".equals (sVerb))
		{
		s.page.showSmile ();
		setDisplay (s, 0, true, forget, false);
		} // if SHOWSMILE
	else if ("SETSMILE".equals (sVerb))
		{
		s.page.setSmile ();
		setDisplay (s, 0, true, forget, false);
		} // if SETSMILE
	else if ("RESETSMILE".equals (sVerb))
		{
		s.page.resetSmile ();
		setDisplay (s, 0, true, forget, false);
		} // if RESETSMILE
	else if ("ERASESMILE".equals (sVerb))
		{
		s.page.eraseSmile ();
		canvas.notifyMessage ("Удалено", 2000);
		setDisplay (s, 0, true, forget, false);
		} // if ERASESMILE
	else if ("SHOWKPSTYLE".equals (sVerb))
		{
		s.page.showStyle (t.m_iParam);
		setDisplay (s, 0, true, forget, false);
		} // if SHOWKPSTYLE
	else if ("SETKPSTYLE".equals (sVerb))
		{
		if (s.page.isTrust ())
			{
			s.page.setStyle (t.m_iParam);
			setDisplay (s, 0, true, forget, false);
			} // if trust
		else
			{
			canvas.notifyError ("Запрещено");
			} // else
		} // if SETKPSTYLE
	else if ("RESETKPSTYLE".equals (sVerb))
		{
		s.page.resetStyle ();
		setDisplay (s, 0, true, forget, false);
		} // if RESETKPSTYLE
	else if ("ERASEKPSTYLE".equals (sVerb))
		{
		s.page.eraseStyle ();
		canvas.notifyMessage ("Удалено", 2000);
		setDisplay (s, 0, true, forget, false);
		} // if ERASEKPSTYLE
	else if ("VSET".equals (sVerb))
		{
		// VSET resets the screen with Util.reset and shows it again.
		Util.reset (s);
		setDisplay (s, 0, true, forget, false);
		} // if VSET
	else if ("HELP".equals (sVerb))
		help (s);
	else if ("HRAN".equals (sVerb))
		hran (s);
	else
		exchange (sCommand, s, forget, false, t.m_bLight, false, t);
	} // elabCommand
//;
private void
	pset
	(int iProtect, boolean bTrust)
	{
	// iProtect is 0 for no and 1 for yes. With bTrust the value from getAttr(176) is added to the trust
	// list. The parked screen is shown with popUndo set, and checkScreen is cleared afterwards.
	if (checkScreen != null)
		{
		// The trust entry comes from attribute 176 of the parked page.
		if (bTrust)
			settings.addTrust (checkScreen.page.getAttr (176));
		checkScreen.page.m_iProtect = iProtect;
		setDisplay (checkScreen, 0, false, true, false);
		checkScreen = null;
		} // if
	} // pset
//;
private void
	elabLoad
	(CommandLine t, S s, boolean forget)
	{
	// Load order: the parsed target screen gets the L variables and is shown first. An SMS or AURL
	// tag comes next, then a cached quest record named "Q_" plus m_sRs (for example "Q_news")
	// unless an update is forced. Otherwise elabSet sends an exchange.
	S result = t.m_fcGo;
	if (result != null)
		{
		result.page.setVarVal (t.m_avvL);
		setDisplay (result);
		return;
		} // if result
	else if ("SMS".equals (t.m_sTag))
		{
		updateCommand (s, forget, false);
		canvas.notifyMessage (S_SMS, 7000);
		sms (t, s);
		return;
		} // if SMS
	else if ("AURL".equals (t.m_sTag))
		{
		request (t, s, forget);
		return;
		} // if AURL
	if (!t.m_bUpdate && t.m_sRs != null)
		{
		Page o = settings.readQuest ("Q_" + t.m_sRs);
		if (o != null)
			{
			o.setVarVal (t.m_avvL);
			setDisplay (o.getFirst ());
			return;
			} // if o != null
		} // if Q
	elabSet (t, s, forget);
	} // elabLoad
//;
private void
	elabSet
	(CommandLine t, S s, boolean forget)
	{
	VarVal[] x = t.m_avvS;
	if (x != null)
		{
		// The command is the tag followed by each non-null variable that VarVal.append adds. Null
		// entries are skipped.
		Page c = s.page;
		StringBuffer buf = new StringBuffer ();
		buf.append (t.m_sTag);
		// A CAPTURE variable makes exchange add the capture to the request.
		boolean capture = false;
		for (int i = 0; i < x.length; i++)
			{
			VarVal w = x [i];
			if (w != null)
				{
				// "*" hands the rest of the command line to c.append and ends the loop, so later
				// variables are ignored.
				if ("*".equals (w.m_sVar))
					{
					c.append (buf);
					break;
					} //"*".equals (w.m_sVar))
				//; add ATTACH ?
				if ("CAPTURE".equals (w.m_sVar))
					capture = true;
				w.append (buf);
				} //
			} // for
		exchange (buf.toString (), s, forget, capture, t.m_bLight, false, t);
		} // x != null
	else
		exchange (null, s, forget, false, t.m_bLight, false, t);
	} // elabSet
//;
private synchronized void
	exchange
	(String sCommand, S s, boolean forget, boolean captureAdd, boolean bLight, boolean bMess, CommandLine t)
	{
	// While an exchange runs, a new request only repaints the canvas and is dropped.
	if (getExchange () != null)
		canvas.repaint ();
	else
		{
		navigator.forgetFormat (false);
		// Before the exchange starts, temp data is erased except entries still referenced by s,
		// the navigator or the inbox.
		eraseTemp (s);
		gc ();
		boolean ri = (settings.m_aiOption[0] & 0x10) != 0;
		currentExchange = ri ? new R1 (this, sCommand, s, forget, captureAdd) : new I (this, sCommand, s, forget, captureAdd);
		// OR keeps a light flag the constructor may already have set.
		currentExchange.m_bLight |= bLight;
		// The CommandLine's L variables and record name travel with the exchange.
		if (t != null)
			{
			currentExchange.m_avvL = t.m_avvL;
			currentExchange.m_sRs = t.m_sRs;
			} // t != null
		currentExchange.m_bVibro = bMess;
		currentExchange.start ();
		} // else
	} // exchange
//;
public void
	help
	(S s)
	{
	redirect (s, 1);
	} // help
//;
private void
	redirect
	(S s, int iType)
	{
	// The page's own screen of the given type wins over the site's. Nothing happens when neither
	// exists; the types used here are 1 for help, 4 for star and 30 for the store.
	S target = s.page.getScreen (iType);
	if (target == null)
		target = site.getScreen (iType);
	if (target != null)
		setDisplay (target);
	} // redirect
//;
public void
	hran
	(S s)
	{
	// The store screen saves the page that asked for it.
	site.put ("STOREQUEST", s.page);
	redirect (s, 30);
	} // hran
//;
public void
	exit
	(boolean subscribe)
	{
	// subscribe is not used; exit always destroys and notifies.
	destroyApp (false);
	notifyDestroyed ();
	} // exit
//;
public void
	commandAction
	(Command c, Displayable d)
	{
	//; EXIT
	if (c == exitCommand)
		exit (true);
	else if (c == repeatCommand)
		{
		// Only exit and repeat are handled. Repeat shows the site error screen if one exists,
		// otherwise the site's first screen.
		Displayable dd = site.getError ();
		if (dd != null)
			display.setCurrent (dd);
		else
			setDisplay (site.getFirst ());
		}
	} // commandAction
//;
public void
	startApp
	()
	{
	if (settings != null) // pause / resume
		{
		// On resume init is skipped; a new Auto helper starts and the canvas is shown again.
		m_auto = new Auto (this);
		display.setCurrent (canvas);
		return;
		} // if
	init ();
	Displayable dd = null;
	if (site != null)
		dd = site.getError ();
	// A site error screen takes precedence. Next comes the screen from settings.getVit. Only the logo
	// path starts Auto on first launch.
	if (dd != null)
		display.setCurrent (dd);
	else
		{
		S target = settings.getVit ();
		if (target != null)
			setDisplay (target);
		else
			{
			setDisplay (site.getLogo ());
			m_auto = new Auto (this);
			} // else
		} // else dd
	} // startApp
//;
public void
	pauseApp
	()
	{
	// Pausing stops the Auto helper and clears the display, and startApp recreates both.
	if (m_auto != null)
		m_auto.abort ();
	display.setCurrent (null);
	} // pauseApp
//;
public void
	destroyApp
	(boolean u)
	{
	} // destroyApp
//;
private void
	init
	()
	{
	// All nine timestamps start at the same moment.
	long now = System.currentTimeMillis ();
	for (int i = 0; i < timestamps.length; i++)
		timestamps [i] = now;
	//;
	canvas = new PageCanvas (this);
	// Settings must exist before the font-based TextDrawer and before updateCommand reads the option bits.
	// Canvas must exist before updateCommand applies full-screen mode.
	settings = new Settings (this);
	site = new Site (this);
	site.load ();
	messages = new Inbox (this);
	navigator = new Navigator (this);
	textDrawer = new TextDrawer (settings.getDefaultFont ());
	// The stored message is put on the site under MESSAGE before the vitrina check and the first
	// updateCommand.
	site.put ("MESSAGE", settings.loadMessage ());
	settings.checkVit ();
	updateCommand (null, false, false);
	} // init
//;
private void
	eraseTemp
	(S s)
	{
	// Collects into one table what the screen's page, the navigator and the inbox add through
	// addRs, then hands the table to settings.eraseTemp. A null navigator or inbox is tolerated,
	// but settings must exist.
	Hashtable rs = new Hashtable ();
	if (s != null)
		s.page.addRs (rs);
	if (navigator != null)
		navigator.addRs (rs);
	if (messages != null)
		messages.addRs (rs);
	settings.eraseTemp (rs);
	} // eraseTemp
//;
private synchronized void
	sms
	(CommandLine t, S s)
	{
	// The L variables are applied to the page before its SMS number and text are read.
	Page c = s.page;
	c.setVarVal (t.m_avvL);
	String n = c.getString ("SMS");
	String m = c.getSmsText ();
	// A number is required, while the message text may be anything. Sending runs on its own SmsSender
	// thread.
	if (n == null)
		{
		canvas.notifyError (S_SMSNONUM);
		return;
		} // if (n == null)
	new SmsSender (this, m, n).start ();
	} // SMS
//;
private void
	request
	(CommandLine t, S s, boolean forget)
	{
	try {
		Page c = s.page;
		c.setVarVal (t.m_avvL);
		// The URL comes from the page after its L variables are set. With no URL, an error is
		// shown and the screen redisplayed.
		String u = c.getString ("URL");
		if (u == null)
			{
			canvas.notifyError ("Нет URL");
			setDisplay (s, 0, true, forget, false);
			return;
			} // u == null
		// Under MIDP, platformRequest returns true when the MIDlet must exit before the request
		// can be served, so the MIDlet exits.
		if (platformRequest (u))
			exit (true);
		else
			setDisplay (s, 0, true, forget, false);
		} // try
	catch (Exception e)
		{
		// Any exception, such as an unsupported URL, shows a call error notice instead.
		canvas.notifyError ("Ошибка вызова");
		}
	} // request
//;
private synchronized void
	foto
	(S s, boolean forget)
	{
	// Only one photo task starts at a time, and the previous capture is cleared before it starts.
	if (photoTask == null)
		{
		capture = null;
		photoTask = new Photo (this, s, forget, null);
		photoTask.start ();
		} // if photoTask
	} // foto
//;
private synchronized void
	captureShow
	(S s, boolean forget)
	{
	Page c = s.page;
	// Audio, video or missing content redisplays the screen with subscribe set. Photo content
	// starts a Photo task that shows the current capture.
	if (c.get ("AUDIO") != null)
		setDisplay (s, 0, true, forget, true);
	else if (c.get ("VIDEO") != null)
		setDisplay (s, 0, true, forget, true);
	else if (c.get ("FOTO") != null)
		{
		photoTask = new Photo (this, s, forget, capture);
		photoTask.start ();
		} // FOTO != null
	else
		setDisplay (s, 0, true, forget, true);
	} // captureShow
//;
private synchronized void
	playAV
	(CommandLine t, boolean bVideo, S s, boolean forget)
	{
	// While a player exists a new request only repaints; the stream is the page content at index
	// m_iContent.
	if (player != null)
		canvas.repaint ();
	else
		{
		Page c = s.page;
		player = new AVPlayer (this, t.m_sType, c.getContentInputStream (t.m_iContent), bVideo, s, forget);
		player.start ();
		} // else player
	} // playAV
//;
private void
	playAVStop
	()
	{
	if (player != null)
		player.abort ();
	} // playAVStop
//;
private void
	playAVDown
	()
	{
	if (player != null)
		player.playUpDown (false);
	else
		canvas.playUpDown (false);
	} // playAVDown
//;
private void
	playAVUp
	()
	{
	if (player != null)
		player.playUpDown (true);
	else
		canvas.playUpDown (true);
	} // playAVUp
//;
private boolean
	isAudio
	()
	{
	// Audio needs the platform capture property, recording support and a non-empty encodings list;
	// video checks the same three with "video".
	return
		isCapture ("audio")
			&& isRecording ()
			&& isEncoding ("audio");
	} // isAudio
//;
private boolean
	isVideo
	()
	{
	return
		isCapture ("video")
		 && isRecording ()
		 && isEncoding ("video");
	} // isVideo
//;
private boolean
	isFoto
	()
	{
	// Photo support depends only on a non-empty video.snapshot.encodings property.
	return isEncoding ("video.snapshot");
	} // isFoto
//;
private boolean
	isCapture
	(String ct)
	{
	// Only the exact text "true" counts; a missing property gives false.
	return "true".equals (System.getProperty ("supports." + ct + ".capture"));
	} // isCapture
//;
private boolean
	isRecording
	()
	{
	return "true".equals (System.getProperty ("supports.recording"));
	} // isRecording
//;
private boolean
	isEncoding
	(String t)
	{
	// A property that is missing or only whitespace counts as no encodings.
	String s = System.getProperty (t + ".encodings");
	return s != null && s.trim ().length () > 0;
	} // isEncoding
//;

} // Main
