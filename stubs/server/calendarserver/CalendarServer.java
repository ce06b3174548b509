/*
 * Stand-in for the calendar data server, which can't be had here. Plain JDK Java: a TLS server
 * socket (the app's Socket always dials port 443) that computes what it serves from the indicators
 * in calendar-data.tsv and from each request. Releases follow each indicator's schedule; a release
 * in the past carries its actual value, every release a forecast and, once the release before it
 * is out, that one's value as "previous".
 *
 * Protocol. Every message is a frame: a 4-byte big-endian length, then that many bytes of UTF-8
 * text. The client sends one request frame and reads one reply frame. A request is a command and
 * its arguments separated by tabs. A reply is lines ending with '\n' and fields separated by tabs;
 * its first line is "OK", or "ERR" and a message. Absent values are "-". Times are UTC epoch
 * milliseconds, values fixed point times 1e6.
 *   PING                               -> OK
 *   HELLO <client info...> <language>  -> OK, STATE 2 (connected)
 *   EVENTS <from> <to> <language>      -> OK, the releases with from <= time < to as E lines, in time
 *                                         order, and a D line for each indicator among them
 *   EVENT <id>[,<id>...]               -> OK, E and D lines of those releases
 *   COUNTRIES                          -> OK, C lines
 *   HISTORY <indicator id>             -> OK, P lines of its last 36 releases that are out, then
 *                                         the E line of the last of them
 * E id parentId time noTime unit importance multiply country actual previous previousRv forecast
 *   impact timeMode digits title
 * D id type sector frequency country title titleFull source url webUrl html
 * C id currencyCode currencySymbol alpha2 name
 * P time actual forecast previous impactRevision period actualRv0
 */
package calendarserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CalendarServer {
    static final long NULL = Long.MIN_VALUE;
    static final long IDS_PER_INDICATOR = 100000L;
    static final LocalDate WEEK_ZERO = LocalDate.of(1970, 1, 5);  // a Monday

    /** One release of an indicator. */
    public static final class Release {
        public final Indicator indicator;
        public final int index;
        public final long id, time, actual, forecast, previous;

        Release(Indicator indicator, int index, long now) {
            this.indicator = indicator;
            this.index = index;
            this.id = indicator.id * IDS_PER_INDICATOR + index;
            this.time = indicator.timeOf(index);
            boolean out = time <= now;
            this.actual = out ? indicator.value(index, 0) : NULL;
            this.forecast = indicator.value(index, 0.35);
            this.previous = indicator.timeOf(index - 1) <= now ? indicator.value(index - 1, 0) : NULL;
        }

        int impact() {
            if (actual == NULL || forecast == NULL || actual == forecast) return 0;
            return actual > forecast ? 1 : 2;
        }

        String line() {
            Indicator i = indicator;
            return String.join("\t", "E", str(id), str(i.id), str(time), i.type == 2 ? "1" : "0", str(i.unit),
                    str(i.importance), str(i.multiply), str(i.country), str(actual), str(previous), "-",
                    str(forecast), str(impact()), i.type == 2 ? "1" : "0", str(i.digits), i.title);
        }
    }

    /** One indicator of calendar-data.tsv and its schedule. */
    public static final class Indicator {
        public final long id;
        public final int country, importance, type, sector, unit, multiply, digits;
        final char period;
        final int a, b;  // schedule numbers: day, weekday, or month and day
        final LocalTime at;
        final double base, swing;
        final boolean hasValues;
        public final String title;
        final String source, sourceUrl, slug, html;

        Indicator(String[] f) {
            id = Long.parseLong(f[1]);
            country = Integer.parseInt(f[2]);
            importance = Integer.parseInt(f[3]);
            type = Integer.parseInt(f[4]);
            sector = Integer.parseInt(f[5]);
            String[] s = f[6].split(" ");
            period = s[0].charAt(0);
            a = Integer.parseInt(s[1]);
            b = period == 'Q' || period == 'Y' ? Integer.parseInt(s[2]) : 0;
            at = period == 'Y' ? LocalTime.MIDNIGHT : LocalTime.parse(s[s.length - 1]);
            unit = Integer.parseInt(f[7]);
            multiply = Integer.parseInt(f[8]);
            digits = Integer.parseInt(f[9]);
            hasValues = !f[10].equals("-");
            base = hasValues ? Double.parseDouble(f[10]) : 0;
            swing = hasValues ? Double.parseDouble(f[11]) : 0;
            title = f[12];
            source = f[13];
            sourceUrl = f[14];
            slug = f[15];
            html = f[16];
        }

        int frequency() {
            switch (period) {
                case 'W': return 1;
                case 'M': return 2;
                case 'Q': return 3;
                default: return 4;
            }
        }

        /** The date of release index: months, weeks, quarters or years since 2000 (weeks: 1970). */
        LocalDate dateOf(int index) {
            switch (period) {
                case 'W':
                    return WEEK_ZERO.plusWeeks(index).plusDays(a - 1);
                case 'M': {
                    YearMonth month = YearMonth.of(2000, 1).plusMonths(index);
                    return month.atDay(Math.min(a, month.lengthOfMonth()));
                }
                case 'Q': {
                    YearMonth month = YearMonth.of(2000, 1).plusMonths(index * 3L + a - 1);
                    return month.atDay(Math.min(b, month.lengthOfMonth()));
                }
                default:
                    return LocalDate.of(2000 + index, a, b);
            }
        }

        long timeOf(int index) {
            return dateOf(index).atTime(at).toInstant(ZoneOffset.UTC).toEpochMilli();
        }

        /** The first release index at or after time. */
        int indexAtOrAfter(long time) {
            LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(time, 86400000L));
            int index;
            switch (period) {
                case 'W': index = (int) ChronoUnit.WEEKS.between(WEEK_ZERO, date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))); break;
                case 'M': index = (date.getYear() - 2000) * 12 + date.getMonthValue() - 1; break;
                case 'Q': index = (date.getYear() - 2000) * 4 + (date.getMonthValue() - 1) / 3; break;
                default: index = date.getYear() - 2000;
            }
            index -= 1;
            while (timeOf(index) < time) index++;
            return index;
        }

        /** The value of release index, fixed point, rounded to the indicator's digits. */
        long value(int index, double shift) {
            if (!hasValues) return NULL;
            double v = base + swing * Math.sin(index * 1.3 + id + shift);
            long scale = (long) Math.pow(10, digits);
            return Math.round(v * scale) * (1000000L / scale);
        }

        String descriptionLine() {
            String webUrl = "https://calendar.vendor.example/%s/economic-calendar/%s/" + slug;
            return String.join("\t", "D", str(id), str(type), str(sector), str(frequency()), str(country), title,
                    title, source, sourceUrl, webUrl, html);
        }
    }

    private final List<Indicator> indicators = new ArrayList<>();
    private final List<String> countryLines = new ArrayList<>();
    private final ServerSocket serverSocket;
    private volatile boolean running = true;

    private CalendarServer(Path data, ServerSocket serverSocket) throws IOException {
        this.serverSocket = serverSocket;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("country")) {
                countryLines.add("C\t" + String.join("\t", List.of(f).subList(1, 6)));
            } else if (f[0].equals("indicator")) {
                indicators.add(new Indicator(f));
            }
        }
    }

    /** Starts the server on 127.0.0.1:port with the key in the PKCS12 keystore, data from the file. */
    public static CalendarServer start(int port, Path keyStore, String password, Path data) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket socket = tls.getServerSocketFactory().createServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        CalendarServer server = new CalendarServer(data, socket);
        Thread acceptor = new Thread(server::acceptLoop, "calendar-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public void stop() throws IOException {
        running = false;
        serverSocket.close();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = serverSocket.accept();
                Thread thread = new Thread(() -> serve(client), "calendar-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (running) {
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                byte[] reply = answer(new String(request, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            // a broken connection ends only this client
        }
    }

    String answer(String request) {
        String[] f = request.split("\t", -1);
        StringBuilder reply = new StringBuilder("OK\n");
        try {
            switch (f[0]) {
                case "PING":
                    break;
                case "HELLO":
                    reply.append("STATE\t2\n");
                    break;
                case "EVENTS":
                    appendReleases(reply, releases(Long.parseLong(f[1]), Long.parseLong(f[2])));
                    break;
                case "EVENT": {
                    List<Release> found = new ArrayList<>();
                    for (String id : f[1].split(",")) {
                        Release release = release(Long.parseLong(id));
                        if (release != null) found.add(release);
                    }
                    appendReleases(reply, found);
                    break;
                }
                case "COUNTRIES":
                    for (String line : countryLines) reply.append(line).append('\n');
                    break;
                case "HISTORY": {
                    List<Release> history = history(Long.parseLong(f[1]));
                    for (Release r : history) {
                        reply.append(String.join("\t", "P", str(r.time), str(r.actual), str(r.forecast), str(r.previous),
                                "0", str(r.time), str(r.actual))).append('\n');
                    }
                    if (!history.isEmpty()) reply.append(history.get(history.size() - 1).line()).append('\n');
                    break;
                }
                default:
                    return "ERR\tunknown command " + f[0] + "\n";
            }
        } catch (RuntimeException e) {
            return "ERR\t" + e + "\n";
        }
        return reply.toString();
    }

    private static void appendReleases(StringBuilder reply, List<Release> releases) {
        Map<Long, Indicator> described = new LinkedHashMap<>();
        for (Release r : releases) {
            reply.append(r.line()).append('\n');
            described.put(r.indicator.id, r.indicator);
        }
        for (Indicator i : described.values()) reply.append(i.descriptionLine()).append('\n');
    }

    /** The releases with from <= time < to, in time order. */
    public List<Release> releases(long from, long to) {
        long now = System.currentTimeMillis();
        List<Release> found = new ArrayList<>();
        for (Indicator i : indicators) {
            for (int index = i.indexAtOrAfter(from); i.timeOf(index) < to; index++) {
                found.add(new Release(i, index, now));
            }
        }
        found.sort(Comparator.comparingLong((Release r) -> r.time).thenComparingLong(r -> r.id));
        return found;
    }

    Release release(long id) {
        for (Indicator i : indicators) {
            if (i.id == id / IDS_PER_INDICATOR) return new Release(i, (int) (id % IDS_PER_INDICATOR), System.currentTimeMillis());
        }
        return null;
    }

    /** The last 36 releases of the indicator that are out, oldest first. */
    List<Release> history(long indicatorId) {
        long now = System.currentTimeMillis();
        TreeMap<Long, Release> found = new TreeMap<>();
        for (Indicator i : indicators) {
            if (i.id != indicatorId || !i.hasValues) continue;
            int last = i.indexAtOrAfter(now + 1) - 1;
            for (int index = last - 35; index <= last; index++) found.put(i.timeOf(index), new Release(i, index, now));
        }
        return new ArrayList<>(found.values());
    }

    static String str(long value) {
        return value == NULL ? "-" : Long.toString(value);
    }

    /** Arguments: keystore, its password, data file, port (443 by default). */
    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        start(port, Path.of(args[0]), args[1], Path.of(args[2]));
        System.out.println("calendar server stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
