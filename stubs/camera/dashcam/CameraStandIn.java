/*
 * Stand-in for the Wi-Fi dash camera, a device the test machines lack. Plain Java 17, JDK only: it runs inside the
 * test JVM next to Robolectric, or alone through main().
 *
 * How the app reaches it: the app writes http://192.168.1.254/... and a plain socket to 192.168.1.254:3333. Nothing
 * connects to that address. pointJvmAtIt() sets the JVM's standard proxy properties, so every HttpURLConnection (app
 * code, Glide, xUtils) goes to this program's HTTP port on 127.0.0.1 with the absolute URI in the request line, and
 * every plain Socket goes to its SOCKS5 port on 127.0.0.1, which ends a CONNECT to port 3333 itself and joins it to the
 * notification channel (other ports are refused; nothing is ever opened outwards).
 *
 * What it answers (the wire protocol shared with the app's device layer):
 * - GET /?custom=1&cmd=NNNN[&par=X][&str=Y] in absolute or origin form: a <Function> (or <LIST>) XML reply worked
 *   out from its own state: the card folders, mode, recording, settings (movie size 2002, photo size 1002, loop
 *   recording 2003, sound 2007, dual lens 3028, date/time 3005/3006), card status, free space, memory, copy progress.
 * - GET /CARDV/MOVIE/x.MP4, /CARDV/PHOTO/x.JPG: the file, with Range (bytes=a-b, bytes=a-; bytes=- = whole file, 200);
 *   that URL with ?custom=1&cmd=4001 gives a small JPEG thumbnail, with ?custom=1&cmd=9949&par=1 starts a copy to TF.
 * - Its own command GET /?custom=1&cmd=push&str=CODE pushes CODE on the notification connections (as push(CODE)).
 * Memories: the TF card is cardDir/CARDV, the built-in eMMC cardDir/EMMC/CARDV (9946 switches, 9949 copies to TF).
 * Locked files (ATTR 33) are the files without the owner-write permission bit.
 *
 * Notification codes it pushes when its own state changes (as the app's handlers read them):
 * pressRecordButton() "1" started / "2" stopped; loopSegment() "27" (a loop file closed, the timer restarts);
 * fillCard() "-11" (card full, recording stopped); pressSoundButton() "4" on / "5" off;
 * setCardInserted(false) "-8" (card gone, recording disabled) / setCardInserted(true) "9" (recording view back).
 *
 * Alone: java dashcam.CameraStandIn [httpPort [socksPort [cardDir]]] (defaults 8254 1080 and a temp folder); run the
 * client with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8254 -DsocksProxyHost=127.0.0.1 -DsocksProxyPort=1080.
 */
package dashcam;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class CameraStandIn {
    /** The marker ConnectionActivity looks for in the decoded handshake reply (kept only in escaped form). */
    static final String MARKER = "\u78ee\ue6de\ufffd\u0017\u9cf2";
    static final int NOTIFY_PORT = 3333;
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    private static final String[][] MOVIE_SIZES = {{"1080P30", "1920*1080", "30"}, {"720P60", "1280*720", "60"},
            {"720P30", "1280*720", "30"}};
    private static final long[] MOVIE_BYTES_PER_SEC = {1_500_000, 1_250_000, 750_000};
    private static final String[] PHOTO_SIZES = {"12M", "8M", "5M", "3M"};
    private static final long[] PHOTO_BYTES = {3_000_000, 2_000_000, 1_300_000, 800_000};
    private static final String[] LOOP_TIMES = {"1MIN", "2MIN", "3MIN", "5MIN", "10MIN"};
    private static final String[] LENSES = {"FRONT", "REAR", "PIP"};
    /** How many values par may take per command (0..n-1); others are refused with -5. */
    private static final Map<String, Integer> PAR_RANGE = Map.of("1002", PHOTO_SIZES.length,
            "2002", MOVIE_SIZES.length, "2003", LOOP_TIMES.length, "2007", 2, "3028", LENSES.length, "3001", 3,
            "2001", 2, "9946", 2);
    private static final long[] TOTAL_BYTES = {8L << 30, 32L << 30}; // eMMC, TF
    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss");
    private static final DateTimeFormatter LIST_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    private final Path cardDir;
    private final ServerSocket http, socks;
    private final List<Socket> notifySockets = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String lastCommand;

    // Camera state (guarded by this)
    private int mode = 1;                 // 0 photo, 1 movie, 2 playback
    private int memory = 1;               // 0 eMMC, 1 TF
    private boolean recording, full, cardInserted = true;
    private long recStartMillis;
    private LocalDateTime recStartTime;
    private final Map<String, String> settings = new TreeMap<>(
            Map.of("1002", "0", "2002", "0", "2003", "1", "2007", "1", "3028", "0"));
    private Duration clockOffset = Duration.ZERO;
    private int seq = 1;
    private Path copySource;              // file being copied to TF, null when no copy runs
    private int copyProgress, copyError;

    private CameraStandIn(Path cardDir, int httpPort, int socksPort) throws IOException {
        this.cardDir = cardDir;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(httpPort, 50, lo);
        socks = new ServerSocket(socksPort, 50, lo);
        String[] content = cardDir.toFile().list();
        if (content == null || content.length == 0) createCard();
        acceptLoop(http, this::serveHttp, "camera-http");
        acceptLoop(socks, this::serveSocks, "camera-socks");
    }

    /** Starts on ephemeral ports; cardDir null means a new temp folder. Creates the card content if it is empty. */
    public static CameraStandIn start(Path cardDir) throws IOException {
        return start(cardDir, 0, 0);
    }

    public static CameraStandIn start(Path cardDir, int httpPort, int socksPort) throws IOException {
        Path dir = cardDir != null ? cardDir : Files.createTempDirectory("cardv");
        return new CameraStandIn(dir, httpPort, socksPort);
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8254;
        int socksPort = args.length > 1 ? Integer.parseInt(args[1]) : 1080;
        CameraStandIn cam = start(args.length > 2 ? Paths.get(args[2]) : null, httpPort, socksPort);
        System.out.println("dash-camera stand-in: http 127.0.0.1:" + cam.httpPort() + ", socks 127.0.0.1:"
                + cam.socksPort() + ", card " + cam.cardDir() + "\nclient flags: -Dhttp.proxyHost=127.0.0.1"
                + " -Dhttp.proxyPort=" + cam.httpPort() + " -DsocksProxyHost=127.0.0.1"
                + " -DsocksProxyPort=" + cam.socksPort());
        Thread.currentThread().join();
    }

    public int httpPort() { return http.getLocalPort(); }
    public int socksPort() { return socks.getLocalPort(); }
    public Path cardDir() { return cardDir; }

    /** Routes this JVM's HTTP (Glide, xUtils, app) and plain sockets (notification) to this stand-in. */
    public void pointJvmAtIt() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort()));
        System.setProperty("http.nonProxyHosts", "");
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(socksPort()));
    }

    /** Closes the ports and the notification connections; the proxy properties stay (they then lead nowhere). */
    public void stop() {
        close(http);
        close(socks);
        dropNotifications();
    }

    // ---- state for tests ----

    public synchronized boolean isRecording() { return recording; }
    public synchronized int mode() { return mode; }
    public synchronized int memory() { return memory; }

    /** The 3014 status keys and values, e.g. "2002" movie size index, "2007" sound, "2016" recording. */
    public synchronized Map<String, String> status() {
        Map<String, String> m = new LinkedHashMap<>(settings);
        m.put("2016", recording ? "1" : "0");
        m.put("9950", copySource != null ? "1" : "0");
        m.put("9946", String.valueOf(memory));
        m.put("3017", "1");
        m.put("3024", String.valueOf(cardStatus()));
        return m;
    }

    /** The camera's clock (set by 3005/3006). */
    public synchronized LocalDateTime clock() { return LocalDateTime.now().plus(clockOffset); }
    public synchronized int cardStatus() { return !cardInserted ? 0 : full ? 3 : 1; }

    public synchronized long freeBytes(int mem) {
        return mem == 1 && full ? 0 : TOTAL_BYTES[mem] - list(mem).stream().mapToLong(f -> f.toFile().length()).sum();
    }

    /** Files of the current memory as "CARDV/MOVIE/x.MP4", sorted. */
    public List<String> files() { return files(memory()); }

    public synchronized List<String> files(int mem) {
        Path root = root(mem);
        return list(mem).stream().map(p -> root.relativize(p).toString().replace('\\', '/')).toList();
    }

    /** Every request target received, in origin form ("/?custom=1&cmd=3014", "/CARDV/PHOTO/x.JPG"). */
    public List<String> requests() { return new ArrayList<>(requests); }

    /** The cmd number of the last request that carried one. */
    public String lastCommand() { return lastCommand; }
    public int notificationCount() { return notifySockets.size(); }

    // ---- the camera's own buttons and events (each pushes its code) ----

    public synchronized void pressRecordButton() {
        if (recording) {
            stopRecording(true);
            push("2");
        } else if (canStore() == 0) {
            startRecording();
            push("1");
        }
    }

    /** Recording with loop recording on: one loop file is closed and a new one begins. */
    public synchronized void loopSegment() {
        if (recording) {
            stopRecording(true);
            startRecording();
            push("27");
        }
    }

    public synchronized void fillCard() {
        full = true;
        if (recording) stopRecording(true);
        push("-11");
    }

    public synchronized void pressSoundButton() {
        settings.put("2007", "1".equals(settings.get("2007")) ? "0" : "1");
        push("1".equals(settings.get("2007")) ? "4" : "5");
    }

    public synchronized void setCardInserted(boolean inserted) {
        cardInserted = inserted;
        if (!inserted && memory == 1) recording = false; // the open file is lost with the card
        push(inserted ? "9" : "-8");
    }

    // ---- notifications ----

    /** Writes one <Function> document with CODE to every open notification connection. */
    public void push(String code) {
        byte[] doc = (HEAD + "<Function>\n<Cmd>3020</Cmd>\n<Status>" + esc(code) + "</Status>\n</Function>\n")
                .getBytes(UTF_8);
        synchronized (notifySockets) {
            for (Socket s : notifySockets) {
                try {
                    s.getOutputStream().write(doc);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    notifySockets.remove(s);
                    close(s);
                }
            }
        }
    }

    /** Closes every notification connection (as if the camera's Wi-Fi went away); new ones are still accepted. */
    public void dropNotifications() {
        synchronized (notifySockets) {
            notifySockets.forEach(CameraStandIn::close);
            notifySockets.clear();
        }
    }

    // ---- commands ----

    synchronized String command(String cmd, Map<String, String> q) throws IOException {
        String par = q.get("par"), str = q.get("str");
        Integer p = par != null && par.matches("-?\\d{1,9}") ? Integer.valueOf(par) : null;
        if (PAR_RANGE.containsKey(cmd) && (p == null || p < 0 || p >= PAR_RANGE.get(cmd))) return fn(cmd, -5, null, "");
        switch (cmd) {
            case "9999":
                return fn(cmd, 0, null, "<String>" + handshake() + "</String>\n");
            case "3016": case "9983": case "9963":
                return fn(cmd, 0, null, "");
            case "3001":
                if (mode == 1 && p != 1 && recording) stopRecording(true);
                mode = p;
                return fn(cmd, 0, null, "");
            case "3014": {
                StringBuilder b = new StringBuilder(HEAD + "<Function>\n");
                status().forEach((k, v) -> b.append("<Cmd>").append(k).append("</Cmd>\n<Status>").append(v)
                        .append("</Status>\n"));
                return b.append("</Function>\n").toString();
            }
            case "2001":
                if (p == 1 && !recording) {
                    int refuse = canStore();
                    if (refuse != 0) return fn(cmd, refuse, null, "");
                    startRecording();
                } else if (p == 0 && recording) {
                    stopRecording(true);
                }
                return fn(cmd, 0, null, "");
            case "1002": case "2002": case "2003": case "2007": case "3028":
                settings.put(cmd, String.valueOf(p));
                return fn(cmd, 0, null, "");
            case "2009":
                return fn(cmd, 0, freeBytes(memory) / MOVIE_BYTES_PER_SEC[idx("2002")], "");
            case "2016":
                return fn(cmd, 0, recording ? (System.currentTimeMillis() - recStartMillis) / 1000 : 0, "");
            case "2017":
            case "1001": {
                int refuse = canStore();
                if (refuse == 0 && cmd.equals("2017") && !recording) refuse = -1;
                if (refuse != 0) return fn(cmd, refuse, null, "");
                Path photo = addFile(false, clock());
                if (cmd.equals("2017")) return fn(cmd, 0, null, "");
                return fn(cmd, 0, null, "<File>\n<NAME>" + photo.getFileName() + "</NAME>\n<FPATH>" + fpath(photo)
                        + "</FPATH>\n</File>\n<FREEPICNUM>" + freePhotos() + "</FREEPICNUM>\n");
            }
            case "2019":
                return fn(cmd, 0, null, "<MovieLiveViewLink>rtsp://192.168.1.254/xxx.mov</MovieLiveViewLink>\n"
                        + "<PhotoLiveViewLink>http://192.168.1.254:8192</PhotoLiveViewLink>\n");
            case "1003":
                return fn(cmd, 0, freePhotos(), "");
            case "3005":
            case "3006":
                try {
                    int[] f = Arrays.stream(str.split(cmd.equals("3005") ? "-" : ":")).mapToInt(Integer::parseInt)
                            .toArray();
                    LocalDateTime now = clock();
                    LocalDateTime set = cmd.equals("3005")
                            ? LocalDateTime.of(LocalDate.of(f[0], f[1], f[2]), now.toLocalTime())
                            : LocalDateTime.of(now.toLocalDate(), LocalTime.of(f[0], f[1], f[2]));
                    clockOffset = Duration.between(LocalDateTime.now(), set);
                    return fn(cmd, 0, null, "");
                } catch (RuntimeException e) {
                    return fn(cmd, -5, null, "");
                }
            case "3010": {
                int mem = p != null ? p : memory;
                for (Path f : list(mem)) Files.delete(f);
                if (mem == 1) full = false;
                return fn(cmd, 0, null, "");
            }
            case "3015": {
                StringBuilder b = new StringBuilder(HEAD + "<LIST>\n");
                for (Path f : list(memory)) {
                    LocalDateTime t = modified(f);
                    b.append(String.format("<ALLFile>\n<File>\n<NAME>%s</NAME>\n<FPATH>%s</FPATH>\n<SIZE>%d</SIZE>\n"
                            + "<TIMECODE>%d</TIMECODE>\n<TIME>%s</TIME>\n<ATTR>%d</ATTR>\n</File>\n</ALLFile>\n",
                            f.getFileName(), fpath(f), f.toFile().length(), t.atZone(ZoneId.systemDefault())
                                    .toEpochSecond(), LIST_TIME.format(t), locked(f) ? 33 : 32));
                }
                return b.append("</LIST>\n").toString();
            }
            case "3017": {
                int mem = p != null ? p : memory;
                return fn(cmd, 0, freeBytes(mem), "<Total>" + TOTAL_BYTES[mem] + "</Total>\n");
            }
            case "3019":
                return fn(cmd, 0, 5, ""); // 5 = charging: a dash camera runs on the car's power
            case "3024":
                return fn(cmd, 0, p != null && p == 0 ? 1 : cardStatus(), "");
            case "3030": {
                StringBuilder b = new StringBuilder(HEAD + "<LIST>\n");
                for (int i = 0; i < MOVIE_SIZES.length; i++) {
                    String[] m = MOVIE_SIZES[i];
                    b.append(String.format("<Item>\n<Name>%s</Name>\n<Index>%d</Index>\n<Size>%s</Size>\n<FrameRate>"
                            + "%s</FrameRate>\n<Type>1</Type>\n</Item>\n", m[0], i, m[1], m[2]));
                }
                return b.append("</LIST>\n").toString();
            }
            case "3031":
                return HEAD + "<LIST>\n" + menu("1002", "Photo Size", PHOTO_SIZES) + menu("2003", "Loop Recording",
                        LOOP_TIMES) + menu("3028", "Dual Lens", LENSES) + "</LIST>\n";
            case "4003": {
                Path f = cardFile(str);
                if (f == null || !Files.isRegularFile(f)) return fn(cmd, -1, null, "");
                if (locked(f)) return fn(cmd, -21, null, "");
                Files.delete(f);
                if (memory == 1) full = false;
                return fn(cmd, 0, null, "");
            }
            case "9946":
                memory = p;
                return fn(cmd, 0, null, "");
            case "9947":
                return fn(cmd, 0, memory, "");
            case "9948":
                return fn(cmd, 0, copyPoll(), "");
            case "push":
                push(str);
                return fn(cmd, 0, null, "");
            default:
                return fn(cmd, -256, null, "");
        }
    }

    /** 9949 on a file URL: starts copying that file of the current memory to the TF card. */
    synchronized String startCopy(String path) {
        Path f = cardFile(path);
        copySource = f;
        copyProgress = 0;
        copyError = f == null || !Files.isRegularFile(f) ? 9949 : !cardInserted ? 9950 : full ? 9952 : 0;
        return fn("9949", 0, null, "");
    }

    /** 9948: +25 per poll; at 100 the file lands on TF and the copy ends. Errors are reported once. */
    private int copyPoll() throws IOException {
        if (copySource == null) return 100;
        if (copyError != 0) {
            copySource = null;
            return copyError;
        }
        copyProgress = Math.min(100, copyProgress + 25);
        if (copyProgress == 100) {
            int n = copySource.getNameCount();
            Path dest = root(1).resolve(copySource.subpath(n - 3, n).toString()); // CARDV/MOVIE/x.MP4 on TF
            if (!dest.equals(copySource)) {
                Files.createDirectories(dest.getParent());
                Files.copy(copySource, dest, StandardCopyOption.REPLACE_EXISTING);
            }
            copySource = null;
        }
        return copyProgress;
    }

    private int canStore() {
        if (memory == 1 && !cardInserted) return -1;
        return freeBytes(memory) <= 0 ? -11 : 0;
    }

    private void startRecording() {
        recording = true;
        recStartMillis = System.currentTimeMillis();
        recStartTime = clock();
    }

    private void stopRecording(boolean save) {
        recording = false;
        if (save) addFile(true, recStartTime);
    }

    private long freePhotos() { return freeBytes(memory) / PHOTO_BYTES[idx("1002")]; }
    private int idx(String key) { return Integer.parseInt(settings.get(key)); }

    private static String menu(String cmd, String name, String[] ids) {
        StringBuilder b = new StringBuilder("<Item>\n<Cmd>" + cmd + "</Cmd>\n<Name>" + name + "</Name>\n<MenuList>\n");
        for (int i = 0; i < ids.length; i++) {
            b.append("<Option>\n<Index>").append(i).append("</Index>\n<Id>").append(ids[i])
                    .append("</Id>\n</Option>\n");
        }
        return b.append("</MenuList>\n</Item>\n").toString();
    }

    private static String fn(String cmd, int status, Object value, String extra) {
        return HEAD + "<Function>\n<Cmd>" + esc(cmd) + "</Cmd>\n<Status>" + status + "</Status>\n"
                + (value == null ? "" : "<Value>" + value + "</Value>\n") + extra + "</Function>\n";
    }

    /** Base64 of GBK bytes that decode to the marker; U+FFFD is produced by a byte GBK cannot decode (0xFF). */
    static String handshake() {
        Charset gbk = Charset.forName("GBK");
        CharsetEncoder enc = gbk.newEncoder();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (char c : MARKER.toCharArray()) {
            if (c == '\ufffd') {
                b.write(0xFF);
            } else if (enc.canEncode(c)) {
                b.writeBytes(String.valueOf(c).getBytes(gbk));
            } else {
                throw new IllegalStateException("GBK cannot encode U+" + Integer.toHexString(c));
            }
        }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    // ---- the card ----

    private Path root(int mem) { return mem == 1 ? cardDir : cardDir.resolve("EMMC"); }

    /** MOVIE then PHOTO files of a memory (none while the TF card is out). */
    private List<Path> list(int mem) {
        Path dir = root(mem).resolve("CARDV");
        if ((mem == 1 && !cardInserted) || !Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir, 2)) {
            return s.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A card file of the current memory from "A:\CARDV\MOVIE\x.MP4" (URL-encoded or not) or "/CARDV/MOVIE/x.MP4". */
    private synchronized Path cardFile(String ref) {
        if (ref == null) return null;
        while (ref.contains("%")) ref = URLDecoder.decode(ref, ISO_8859_1);
        ref = ref.replace('\\', '/');
        int i = ref.indexOf("CARDV/");
        if (i < 0 || (memory == 1 && !cardInserted)) return null;
        Path root = root(memory), f = root.resolve(ref.substring(i)).normalize();
        return f.startsWith(root.resolve("CARDV")) ? f : null;
    }

    /** Writes a new movie or photo named after its time into the current memory. */
    private Path addFile(boolean movie, LocalDateTime time) {
        try {
            Path dir = root(memory).resolve("CARDV").resolve(movie ? "MOVIE" : "PHOTO");
            Files.createDirectories(dir);
            Path f;
            do {
                f = dir.resolve(NAME_TIME.format(time) + String.format("_%03d", seq++) + (movie ? ".MP4" : ".JPG"));
            } while (Files.exists(f));
            Files.write(f, movie ? movieBytes() : jpeg(640, 480, colour(f)));
            Files.setLastModifiedTime(f, FileTime.from(time.atZone(ZoneId.systemDefault()).toInstant()));
            return f;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void createCard() throws IOException {
        LocalDateTime t = clock().withNano(0).minusHours(2);
        for (int mem = 1; mem >= 0; mem--) {
            memory = mem;
            int movies = mem == 1 ? 3 : 2, photos = mem == 1 ? 3 : 1;
            for (int i = 0; i < movies + photos; i++) {
                Path f = addFile(i < movies, t = t.plusMinutes(3));
                if (mem == 1 && (i == 0 || i == movies)) { // one locked movie and one locked photo on the card
                    Set<PosixFilePermission> perms = Files.getPosixFilePermissions(f);
                    perms.remove(PosixFilePermission.OWNER_WRITE);
                    Files.setPosixFilePermissions(f, perms);
                }
            }
        }
        memory = 1;
    }

    private static boolean locked(Path f) throws IOException {
        return !Files.getPosixFilePermissions(f).contains(PosixFilePermission.OWNER_WRITE);
    }

    private static String fpath(Path f) { return "A:\\CARDV\\" + f.getParent().getFileName() + "\\" + f.getFileName(); }

    private static LocalDateTime modified(Path f) throws IOException {
        return LocalDateTime.ofInstant(Files.getLastModifiedTime(f).toInstant(), ZoneId.systemDefault()).withNano(0);
    }

    private static int colour(Path f) { return f.getFileName().toString().hashCode() & 0xFFFFFF; }

    /** A few KB standing for a video: an ftyp box, then filler. */
    private static byte[] movieBytes() {
        byte[] b = Arrays.copyOf("\0\0\0\020ftypisom\0\0\2\0".getBytes(ISO_8859_1), 6 * 1024);
        for (int i = 16; i < b.length; i++) b[i] = (byte) (i * 31);
        return b;
    }

    /** A real JPEG of one solid colour. */
    static byte[] jpeg(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- HTTP ----

    private void serveHttp(Socket s) {
        try (s) {
            s.setSoTimeout(30_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) return;
            String[] rl = line.split(" ");
            String target = rl.length > 1 ? rl[1] : "/", range = null;
            for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                if (h.regionMatches(true, 0, "Range:", 0, 6)) range = h.substring(6).trim();
            }
            int scheme = target.indexOf("://");  // absolute form (through the proxy setting) -> origin form
            if (scheme >= 0 && target.matches("[a-z]+://[^/]*:8192(/.*)?")) {  // photo-mode live view: one frame
                byte[] frame = jpeg(320, 180, 0x336699);
                send(s.getOutputStream(), 200, "image/jpeg", frame, 0, frame.length, "");
                return;
            }
            if (scheme >= 0) {
                int slash = target.indexOf('/', scheme + 3);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            requests.add(target);
            int qm = target.indexOf('?');
            String path = URLDecoder.decode(qm < 0 ? target : target.substring(0, qm), UTF_8);
            Map<String, String> q = new HashMap<>();
            if (qm >= 0) {
                for (String kv : target.substring(qm + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), ISO_8859_1));
                }
            }
            String cmd = q.get("cmd");
            if (cmd != null) lastCommand = cmd;
            OutputStream out = s.getOutputStream();
            boolean isFile = path.startsWith("/CARDV/");
            if (cmd != null && (!isFile || cmd.equals("9949"))) {
                byte[] b = (isFile ? startCopy(path) : command(cmd, q)).getBytes(UTF_8);
                send(out, 200, "text/xml", b, 0, b.length, "");
            } else {
                Path f = isFile ? cardFile(path) : null;
                if (f == null || !Files.isRegularFile(f)) {
                    send(out, 404, "text/plain", new byte[0], 0, 0, "");
                } else if ("4001".equals(cmd)) {
                    byte[] thumb = jpeg(160, 120, colour(f));
                    send(out, 200, "image/jpeg", thumb, 0, thumb.length, "");
                } else {
                    sendFile(out, f, range);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or a closed stand-in
        }
    }

    private static void sendFile(OutputStream out, Path f, String range) throws IOException {
        byte[] data = Files.readAllBytes(f);
        int len = data.length, from = 0, to = len - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String r = range.substring(6);
            int dash = r.indexOf('-');
            String a = r.substring(0, Math.max(dash, 0)).trim(), b = r.substring(dash + 1).trim();
            if (!a.isEmpty()) {
                from = Integer.parseInt(a);
                if (!b.isEmpty()) to = Math.min(to, Integer.parseInt(b));
                partial = true;
            } else if (!b.isEmpty()) {  // bytes=-N: the last N bytes; bytes=- (the app's form): the whole file
                from = Math.max(0, len - Integer.parseInt(b));
                partial = true;
            }
        }
        String type = f.toString().toUpperCase().endsWith(".JPG") ? "image/jpeg" : "video/mp4";
        if (partial && (from >= len || from > to)) {
            send(out, 416, type, data, 0, 0, "Content-Range: bytes */" + len + "\r\n");
        } else if (partial) {
            send(out, 206, type, data, from, to - from + 1,
                    "Accept-Ranges: bytes\r\nContent-Range: bytes " + from + "-" + to + "/" + len + "\r\n");
        } else {
            send(out, 200, type, data, 0, len, "Accept-Ranges: bytes\r\n");
        }
    }

    private static void send(OutputStream out, int code, String type, byte[] body, int off, int len, String extra)
            throws IOException {
        String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 404 ? "Not Found"
                : "Range Not Satisfiable";
        String h = "HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: " + len
                + "\r\n" + extra + "Connection: close\r\n\r\n";
        out.write(h.getBytes(ISO_8859_1));
        out.write(body, off, len);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    // ---- SOCKS5 (no auth, CONNECT); a CONNECT to port 3333 becomes a notification connection ----

    private void serveSocks(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (in.readUnsignedByte() != 5) return;
            in.skipNBytes(in.readUnsignedByte());        // offered methods; "no authentication" is chosen
            out.write(new byte[]{5, 0});
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            in.skipNBytes(atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte());
            int port = in.readUnsignedShort();
            boolean ok = command == 1 && port == NOTIFY_PORT;
            out.write(new byte[]{5, (byte) (ok ? 0 : 2), 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            if (!ok) return;
            notifySockets.add(s);
            while (in.read() >= 0) continue; // the app sends nothing the camera answers on this channel
        } catch (IOException e) {
            // connection closed
        } finally {
            notifySockets.remove(s);
            close(s);
        }
    }

    /** A thread per connection, each a daemon so that the test JVM can end. */
    private static void acceptLoop(ServerSocket server, Consumer<Socket> handler, String name) {
        daemon(name, () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    if (server.isClosed()) {
                        close(s); // accepted while stop() was closing the port: the camera is gone
                        continue;
                    }
                    daemon(name + "-conn", () -> handler.accept(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
