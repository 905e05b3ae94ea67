// Stand-in for the city portal server: a replacement for tests and tries, not the real server.
package server;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class Server {
    static String dir = System.getProperty("pages", "stubs/server/pages");
    static Map<String, User> users = new HashMap<>();
    static List<String> posts = new ArrayList<>();
    static int next = 1001;
    static Random rnd = new Random();

    static class User {
        String password = String.format("%06d", rnd.nextInt(1000000)), nick;
        List<byte[]> inbox = new ArrayList<>();
    }

    public static ServerSocket start(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        run(() -> {
            try {
                for (;;) {
                    Socket s = ss.accept();
                    run(() -> serve(s));
                }
            } catch (IOException e) {}
        });
        return ss;
    }

    public static void main(String[] a) throws Exception {
        start(a.length > 0 ? Integer.parseInt(a[0]) : 1993);
        Thread.sleep(Long.MAX_VALUE);
    }

    static void run(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != 10; ) b.write(c);
        return b.toString("UTF-8").trim();
    }

    static void serve(Socket s) {
        try (Socket k = s) {
            InputStream in = new BufferedInputStream(k.getInputStream());
            line(in);
            Map<String, String> h = new HashMap<>();
            for (String l; !(l = line(in)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) h.put(l.substring(0, i).toLowerCase(), l.substring(i + 1).trim());
            }
            int n = Integer.parseInt(h.getOrDefault("content-length", "0")), i = 0;
            byte[] b = new byte[n], r;
            new DataInputStream(in).readFully(b);
            while (i < n && b[i] != '\n') i++;
            synchronized (users) {
                r = answer(new String(b, 0, i, "UTF-8").trim(), Math.max(n - i - 1, 0),
                        h.get("reff"), h.getOrDefault("info", ""));
            }
            OutputStream o = k.getOutputStream();
            o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + r.length
                    + "\r\nConnection: close\r\n\r\n").getBytes());
            o.write(r);
        } catch (Exception e) {}
    }

    static String reg(String id) {
        return "@UID=" + id + "\n@PASSWORD=" + users.get(id).password + "\n@NICK=" + users.get(id).nick + "\n";
    }

    static String[] lines(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8").split("(?<=\n)");
    }

    static byte[] answer(String cmd, int att, String reff, String info) throws IOException {
        String me = null, last = null;
        for (String id : users.keySet())
            if ((id + users.get(id).password).equals(reff)) me = id;
        String nick = me == null ? "Читатель" : users.get(me).nick;
        Map<String, String> v = new LinkedHashMap<>();
        List<String> pos = new ArrayList<>();
        String[] w = cmd.split(" ");
        String tag = w[0];
        for (int j = 1; j < w.length; j++) {
            int q = w[j].indexOf('=');
            if (q > 0) v.put(last = w[j].substring(0, q), w[j].substring(q + 1));
            else if (last != null) v.put(last, v.get(last) + " " + w[j]);
            else if (!w[j].isEmpty()) pos.add(w[j]);
        }
        int skip = 0;
        if (tag.equals("WRITETOP") && pos.size() > 0) {
            tag = pos.get(0);
            skip = pos.size() > 1 && pos.get(1).matches("\\d+") ? Integer.parseInt(pos.get(1)) : 0;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream p = new PrintStream(o, true, "UTF-8");
        File f = new File(dir, tag + ".txt");
        if (tag.equals("REGISTER")) {
            users.put(me = "u" + next, new User());
            users.get(me).nick = "Гость" + next++;
            p.print(reg(me) + "Вы зарегистрированы: UID " + me + "\n");
        } else if (tag.equals("SETREGISTERINFO")) {
            p.print(me != null ? reg(me) + "Вход выполнен\n" : "Неверный UID или пароль\n");
        } else if (tag.equals("send")) {
            String to = v.get("TO");
            User u = users.get(to);
            if (u != null) {
                u.inbox.add(("@TITLE=Сообщение\nОт " + nick + ":\n" + v.getOrDefault("TEXT", "")
                        + "\n[Ответить|L sendform TO=" + (me == null ? "" : me) + "]\n").getBytes("UTF-8"));
                p.print("Сообщение отправлено\n");
            } else p.print("Нет пользователя " + to + "\n");
        } else if (!f.isFile()) {
            if (!tag.isEmpty()) p.print("Нет страницы " + tag + "\n");
        } else if (tag.equals("chat")) {
            if (v.containsKey("TEXT")) posts.add(nick + ": " + v.get("TEXT"));
            for (String l : lines(f))
                if (!l.trim().equals("{POSTS}")) p.print(l);
                else for (int j = skip; j < posts.size(); j++) p.print(posts.get(j) + "\n");
        } else {
            for (String k : v.keySet()) p.print("@" + k + "=" + v.get(k) + "\n");
            p.print("@INFO=" + info + "\n@ATTACHSIZE=" + att + "\n");
            for (String l : lines(f)) {
                String t = l.trim(), x[] = t.split(" ", 2);
                File c = new File(dir, x.length > 1 ? x[1] : "");
                if (t.startsWith("%") && c.isFile()) {
                    byte[] d = Files.readAllBytes(c.toPath());
                    p.print(x[0] + " " + d.length + "\n");
                    p.write(d);
                } else if (t.startsWith("@") || t.startsWith("%") || skip-- <= 0) p.print(l);
            }
        }
        byte[] r = o.toByteArray();
        p.print(r.length == 0 ? "&\n" : r[r.length - 1] != 10 ? "\n" : "");
        User u = users.get(me);
        if (u != null) {
            for (byte[] m : u.inbox) {
                p.print("&\n");
                p.write(m);
            }
            u.inbox.clear();
        }
        return o.toByteArray();
    }
}
