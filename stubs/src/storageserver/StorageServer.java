/*
 * Stand-in for the app's auth and storage services, which cannot be had here: a small HTTP server
 * on 127.0.0.1 that does their work over a folder on disk (a copy of stubs/sample/storage) with
 * the accounts of stubs/sample/accounts.properties. Replies are what the app's parsers read.
 * Start it with `java -cp target/classes storageserver.StorageServer [port] [data folder]`.
 */
package storageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class StorageServer {
    public static final String LOGIN_PATH = "/-/vo/public/login.authenticate";
    public static final String API = "/storage/bin/api/";
    /** Followed by the session, the options (such as -w64-j: 64 pixels wide, JPEG) and the path. */
    public static final String THUMBNAIL = "/storage/thumb/";

    private final HttpServer server;
    private final File root;
    private final Properties accounts = new Properties();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final File descriptions;
    private final File outbox;
    private long quota;

    /** Serves a copy of the sample data in a new temporary folder. */
    public StorageServer(int port) throws IOException {
        this(port, copySample());
    }

    public StorageServer(int port, File dataFolder) throws IOException {
        root = new File(dataFolder, "storage");
        descriptions = new File(dataFolder, "descriptions.properties");
        outbox = new File(dataFolder, "outbox.txt");
        try (InputStream in = new FileInputStream(new File(dataFolder, "accounts.properties"))) {
            accounts.load(in);
        }
        quota = Long.parseLong(accounts.getProperty("quota", "1000000000"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    static File copySample() throws IOException {
        Path sample = Paths.get(System.getProperty("storage.sample", "stubs/sample"));
        Path target = Files.createTempDirectory("storage-server");
        copy(sample, target);
        return target.toFile();
    }

    public StorageServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public File getRoot() {
        return root;
    }

    /** The drops sent so far, one JSON object a line. */
    public File getOutbox() {
        return outbox;
    }

    /** Bytes that the storage may hold; a put_file beyond it is refused. */
    public void setQuota(long bytes) {
        quota = bytes;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        StorageServer server = args.length > 1 ? new StorageServer(port, new File(args[1])) : new StorageServer(port);
        server.start();
        System.out.println("Storage server on 127.0.0.1:" + port + " over " + server.getRoot());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = Form.parse(exchange);
            String path = exchange.getRequestURI().getPath();
            Reply reply;
            if (path.equals(LOGIN_PATH)) {
                reply = login(params);
            } else if (path.startsWith(THUMBNAIL)) {
                reply = thumbnail(path.substring(THUMBNAIL.length()));
            } else if (path.startsWith(API)) {
                String user = sessions.get(String.valueOf(params.get("sid")));
                String api = path.substring(API.length());
                if (user == null) {
                    reply = "json".equals(params.get("ofmt"))
                            ? Reply.json("{\"status\":false,\"errmsg\":\"Invalid user profile\"}")
                            : Reply.text("false\tInvalid user profile\n");
                } else {
                    reply = api(api, params, user);
                }
            } else {
                reply = new Reply(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.code, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        } catch (Exception e) {
            byte[] body = ("false\t" + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Reply login(Map<String, String> params) {
        String name = params.get("name");
        String expected = name == null ? null : accounts.getProperty(name + ".password");
        if (expected == null || !expected.equals(params.get("pswd"))) {
            return Reply.json("{\"login\":{\"status\":\"error\",\"description\":\"Wrong user name or password.\"}}");
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, name);
        return Reply.json("{\"login\":{\"status\":\"ok\",\"fullname\":" + Form.quote(name)
                + ",\"email\":" + Form.quote(accounts.getProperty(name + ".email", ""))
                + ",\"session\":\"" + sid + "\",\"server\":\"127.0.0.1\"}}");
    }

    private File file(String remotePath) throws IOException {
        File file = new File(root, remotePath == null ? "" : remotePath);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) throw new IOException("Bad path");
        return file;
    }

    private Reply api(String api, Map<String, String> params, String user) throws IOException {
        boolean json = "json".equals(params.get("ofmt"));
        File file = file(params.get("path"));
        switch (api) {
            case "get_dir.cgi":
                return listing(file, json, "folder".equals(params.get("type")));
            case "get_file.cgi":
                if (!file.isFile()) return status(false, false, "File not found");
                byte[] data = Files.readAllBytes(file.toPath());
                if ("y".equals(params.get("pure_data"))) return new Reply(200, "application/octet-stream", data);
                return new Reply(200, "text/plain; charset=iso-8859-1",
                        ("true\t\n" + new String(data, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
            case "diskusage.cgi":
                return Reply.json("{\"status\":true,\"diskusage\":\"" + size(file) + "\",\"diskquota\":\"" + quota + "\"}");
            case "get_item_info.cgi":
                if (!file.exists()) return status(true, false, "Item not found");
                boolean system = file.getParentFile().equals(root);
                return Reply.json("{\"status\":true,\"item_info\":{\"name\":" + Form.quote(file.getName())
                        + ",\"date\":\"" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(file.lastModified()))
                        + "\",\"size\":\"" + size(file) + "\",\"owner\":" + Form.quote(system ? "system" : user)
                        + ",\"description\":" + Form.quote(loadDescriptions().getProperty(params.get("path"), "")) + "}}");
            case "set_item_info.cgi":
                if (!file.exists()) return status(json, false, "Item not found");
                Properties saved = loadDescriptions();
                saved.setProperty(params.get("path"), String.valueOf(params.get("description")));
                try (OutputStream out = new FileOutputStream(descriptions)) {
                    saved.store(out, "Item descriptions of the storage server stand-in");
                }
                return status(json, true, null);
            case "put_file.cgi":
                String content = params.get("data");
                if (content == null) return status(json, false, "No file was sent.");
                if (!file.getParentFile().isDirectory()) return status(json, false, "Folder not found");
                if (size(root) + content.length() > quota) return status(json, false, "Disk space quota exceeded.");
                Files.write(file.toPath(), content.getBytes(params.containsKey("data.filename")
                        ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                return status(json, true, null);
            case "dropto.cgi":
                String record = "{\"recipients\":" + params.get("email_list_json") + ",\"items\":" + params.get("item_list_json")
                        + ",\"subject\":" + Form.quote(String.valueOf(params.get("msg_subject")))
                        + ",\"message\":" + Form.quote(String.valueOf(params.get("addmsg")))
                        + ",\"days\":" + Form.quote(String.valueOf(params.get("days_valid")))
                        + ",\"pickup\":" + Form.quote(String.valueOf(params.get("ack_pickup"))) + "}\n";
                Files.write(outbox.toPath(), record.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return status(true, true, null);
            case "newfolder.cgi":
                if (file.exists()) return status(json, false, "The folder already exists.");
                return status(json, file.mkdirs(), null);
            case "delete.cgi":
                if (!file.exists() || file.equals(root)) return status(json, false, "Item not found");
                return status(json, delete(file), null);
            case "rename.cgi":
                File renamed = new File(file.getParentFile(), String.valueOf(params.get("newname")));
                if (!file.exists()) return status(json, false, "Item not found");
                if (renamed.exists()) return status(json, false, "An item named " + renamed.getName() + " already exists.");
                return status(json, file.renameTo(renamed), null);
            case "copymove.cgi":
                File target = new File(file(params.get("tpath")), file.getName());
                if (!file.exists()) return status(json, false, "Item not found");
                copy(file.toPath(), target.toPath());
                return status(json, true, null);
            default:
                return status(json, false, "Unknown request " + api);
        }
    }

    private Properties loadDescriptions() throws IOException {
        Properties saved = new Properties();
        if (descriptions.exists()) {
            try (InputStream in = new FileInputStream(descriptions)) {
                saved.load(in);
            }
        }
        return saved;
    }

    /** A scaled copy of a stored image, for example "abc-w64-j/Private/a.png" gives it 64 wide as JPEG. */
    private Reply thumbnail(String request) throws IOException {
        int slash = request.indexOf('/');
        String head = slash < 0 ? request : request.substring(0, slash);
        int dash = head.indexOf('-');
        String sid = dash < 0 ? head : head.substring(0, dash);
        String options = dash < 0 ? "" : head.substring(dash);
        if (slash < 0 || !sessions.containsKey(sid)) return new Reply(403, "text/plain", new byte[0]);
        BufferedImage image = ImageIO.read(file(request.substring(slash)));
        if (image == null) return new Reply(404, "text/plain", new byte[0]);
        Matcher width = Pattern.compile("-w(\\d+)").matcher(options);
        int w = width.find() ? Integer.parseInt(width.group(1)) : image.getWidth();
        int h = Math.max(1, image.getHeight() * w / image.getWidth());
        boolean jpeg = options.contains("-j");
        BufferedImage scaled = new BufferedImage(w, h, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, jpeg ? "jpg" : "png", out);
        return new Reply(200, jpeg ? "image/jpeg" : "image/png", out.toByteArray());
    }

    private static long size(File file) {
        if (file.isFile()) return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        return file.delete();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(copy);
                else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private Reply status(boolean json, boolean ok, String message) {
        if (json) {
            return Reply.json("{\"status\":" + ok + (message != null ? ",\"errmsg\":" + Form.quote(message) : "") + "}");
        }
        return Reply.text(ok + "\t" + (message != null ? message : "") + "\n");
    }

    private Reply listing(File folder, boolean json, boolean foldersOnly) {
        if (!folder.isDirectory()) return status(json, false, "Folder not found");
        File[] children = folder.listFiles();
        Arrays.sort(children);
        List<String[]> rows = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        for (File child : children) {
            if (child.getName().startsWith(".") || (foldersOnly && !child.isDirectory())) continue;
            rows.add(new String[]{child.getName(), format.format(new Date(child.lastModified())),
                    String.valueOf(child.isDirectory() ? 0 : child.length()), child.isDirectory() ? "folder" : "file"});
        }
        StringBuilder out = new StringBuilder();
        if (json) {
            out.append("{\"status\":true,\"num_of_items\":").append(rows.size()).append(",\"dir_list\":[");
            for (int i = 0; i < rows.size(); i++) {
                String[] r = rows.get(i);
                out.append(i > 0 ? "," : "").append("{\"name\":").append(Form.quote(r[0])).append(",\"date\":\"").append(r[1])
                        .append("\",\"size\":\"").append(r[2]).append("\",\"type\":\"").append(r[3]).append("\"}");
            }
            return Reply.json(out.append("]}").toString());
        }
        out.append("true\t").append(rows.size()).append('\n');
        for (String[] r : rows) out.append(String.join("\t", r)).append('\n');
        return Reply.text(out.toString());
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
