/*
 * Stand-in for the MDT web service (mdtservices.asmx) that com.selritia.services.Call talks to,
 * which cannot be reached from here. Plain JDK: run it as
 *
 *     java stubs/server/MdtService.java [port] [data file] [output folder]
 *
 * (defaults 8088, stubs/server/mdt-data.txt, target/mdt-service). It listens on 127.0.0.1 and
 * answers SOAP 1.1 POSTs at /msp/services/mdtservices.asmx from the data file: known app names,
 * the current app version, predefined messages and registered devices. Keys that getCredentials
 * issues are bound to the device; messages are appended to messages.txt and photos saved as
 * photo-<DeviceId>.jpg in the output folder.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the data file once at construction, then serves each request on its own: handle rejects
 * anything but POST with 405, parses the body with namespace-aware DOM, takes the first element
 * inside Body as the method and wraps answer's output in a MethodResponse/MethodResult envelope,
 * while any exception (bad XML, wrong namespace, unknown method) becomes a 500 SOAP Fault.
 * Refusals found inside answer, such as an unknown app or key, still go out with status 200,
 * carried in StatusCode and FaultReason. getCredentials and checkDeviceId need only a known
 * AppName, but syncAppSettings, setMessage, setVehicleInstallationPhoto and
 * checkDeviceInstallation go through checkKey, so a client must first call getCredentials for the
 * same DeviceId. The keys it issues exist only in the in-memory map and are lost when the process
 * ends.
 */
public class MdtService {
    static final String PATH = "/msp/services/mdtservices.asmx";
    static final String NS = "http://www.vendor.example/";
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String[] CHECKLIST = {"ConnectionChecked", "GPSChecked", "IgnitionOn", "HasTacho",
            "TachoChecked", "HasCanbus", "CanbusChecked"};

    final Set<String> apps = new HashSet<>();
    String version = "0";
    final List<String[]> messages = new ArrayList<>();
    /** DeviceId to {VehicleId, the seven checklist flags}. */
    final Map<String, String[]> devices = new LinkedHashMap<>();
    /** Issued key to the DeviceId it was issued for. */
    final Map<String, String> keys = new ConcurrentHashMap<>();
    final Path output;

    MdtService(Path data, Path output) throws IOException {
        this.output = Files.createDirectories(output);
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
            switch (key) {
                case "app": apps.add(value); break;
                case "version": version = value; break;
                case "message": messages.add(value.split("\\|", 2)); break;
                case "device":
                    String[] fields = value.split("\\|");
                    if (fields.length != 9) throw new IOException("A device needs 9 fields: " + line);
                    devices.put(fields[0], java.util.Arrays.copyOfRange(fields, 1, 9));
                    break;
                default: throw new IOException("Unknown entry: " + line);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/mdt-data.txt");
        Path output = Path.of(args.length > 2 ? args[2] : "target/mdt-service");
        MdtService service = new MdtService(data, output);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, service::handle);
        server.start();
        System.out.println("MDT service stand-in on http://127.0.0.1:" + port + PATH
                + " (data " + data + ", files in " + output.toAbsolutePath() + ")");
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                body = fault("Client", "Only POST is served");
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document doc = factory.newDocumentBuilder().parse(in);
                Element request = firstChild(firstChild(doc.getDocumentElement(), "Body"), null);
                if (request == null || !NS.equals(request.getNamespaceURI())) {
                    throw new IllegalArgumentException("No method in namespace " + NS);
                }
                String method = request.getLocalName();
                System.out.println("<- " + method + " " + summary(request));
                body = envelope("<" + method + "Response xmlns=\"" + NS + "\"><" + method + "Result>"
                        + answer(method, request) + "</" + method + "Result></" + method + "Response>");
            }
        } catch (Exception e) {
            status = 500;
            body = fault("Client", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The content of the method's Result element. */
    String answer(String method, Element request) throws IOException {
        String deviceId;
        String denied;
        switch (method) {
            case "getCredentials":
                deviceId = text(request, "User", "DeviceId");
                denied = checkApp(text(request, "AppName"));
                if (denied != null) return summary("AuthenticationError", denied);
                if (deviceId.isEmpty()) return summary("BadRequest", "User.DeviceId is missing");
                String key = UUID.randomUUID().toString();
                keys.put(key, deviceId);
                return summary("Success", "") + leaf("AppKey", key);

            case "syncAppSettings":
                deviceId = text(request, "User", "DeviceId");
                denied = checkKey(request, deviceId);
                if (denied != null) {
                    return summary("AuthenticationError", denied) + "<AppSettings>" + leaf("VehicleId", "") + leaf("AppVersion", "0") + "</AppSettings>";
                }
                StringBuilder settings = new StringBuilder("<PredefinedMessages>");
                for (String[] message : messages) {
                    settings.append("<MessageType>").append(leaf("Text", message[1]))
                            .append(leaf("Type", message[0])).append("</MessageType>");
                }
                settings.append("</PredefinedMessages>");
                return summary("Success", "") + "<AppSettings>" + leaf("VehicleId", vehicle(deviceId))
                        + leaf("AppVersion", version) + settings + "</AppSettings>";

            case "checkDeviceId":
                deviceId = text(request, "DeviceId");
                denied = checkApp(text(request, "AppName"));
                if (denied != null) return summary("AuthenticationError", denied);
                if (deviceId.isEmpty()) return summary("BadRequest", "DeviceId is missing");
                return summary("Success", "") + leaf("VehicleId", vehicle(deviceId));

            case "setMessage":
                deviceId = text(request, "User", "DeviceId");
                denied = checkKey(request, deviceId);
                if (denied != null) return status("AuthenticationError", denied);
                String message = text(request, "Message");
                if (message.isEmpty()) return status("BadRequest", "Message is empty");
                String line = text(request, "User", "SysDateTime") + " " + deviceId + " " + message;
                System.out.println("message: " + line);
                Files.writeString(output.resolve("messages.txt"), line + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return status("Success", "");

            case "setVehicleInstallationPhoto":
                deviceId = text(request, "DeviceId");
                denied = checkKey(request, deviceId);
                if (denied != null) return status("AuthenticationError", denied);
                if (!devices.containsKey(deviceId)) return status("BadRequest", "Unknown device: " + deviceId);
                byte[] photo;
                try {
                    photo = Base64.getDecoder().decode(text(request, "Photo"));
                } catch (IllegalArgumentException e) {
                    return status("BadRequest", "Photo is not Base64: " + e.getMessage());
                }
                if (photo.length == 0) return status("BadRequest", "Photo is empty");
                Path file = output.resolve("photo-" + deviceId + ".jpg");
                Files.write(file, photo);
                System.out.println("photo: " + photo.length + " bytes saved to " + file);
                return status("Success", "");

            case "checkDeviceInstallation":
                deviceId = text(request, "DeviceId");
                String[] device = devices.get(deviceId);
                denied = checkKey(request, deviceId);
                String refusal = denied != null ? summary("AuthenticationError", denied)
                        : device == null ? summary("BadRequest", "Unknown device: " + deviceId) : null;
                StringBuilder checklist = new StringBuilder("<InstallationChecklist>");
                for (int i = 0; i < CHECKLIST.length; i++) {
                    checklist.append(leaf(CHECKLIST[i], refusal == null ? device[i + 1] : "false"));
                }
                return (refusal == null ? summary("Success", "") : refusal) + checklist + "</InstallationChecklist>";

            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    /** Null when Credentials hold a known app name and a key issued for deviceId, else why not. */
    String checkKey(Element request, String deviceId) {
        String unknownApp = checkApp(text(request, "Credentials", "AppName"));
        if (unknownApp != null) return unknownApp;
        String key = text(request, "Credentials", "AppKey");
        if (deviceId.isEmpty() || !deviceId.equals(keys.get(key))) {
            return "The key was not issued for device " + deviceId;
        }
        return null;
    }

    /** Null when the data file knows the app name, else why not. */
    String checkApp(String appName) {
        return apps.contains(appName) ? null : "Unknown application: " + appName;
    }

    String vehicle(String deviceId) {
        String[] device = devices.get(deviceId);
        return device == null ? "" : device[0];
    }

    static String summary(String status, String reason) {
        return "<ResponseSummary>" + status(status, reason) + "</ResponseSummary>";
    }

    static String status(String status, String reason) {
        return leaf("StatusCode", status) + leaf("FaultReason", reason);
    }

    static String leaf(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + content + "</soap:Body></soap:Envelope>";
    }

    static String fault(String code, String reason) {
        return envelope("<soap:Fault>" + leaf("faultcode", "soap:" + code) + leaf("faultstring", reason) + "</soap:Fault>");
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text of the element reached by the path of child names, "" when it is missing. */
    static String text(Element element, String... path) {
        for (String name : path) {
            element = element == null ? null : firstChild(element, name);
        }
        return element == null ? "" : element.getTextContent().trim();
    }

    /** The first child element with that local name, or the first child element at all for null. */
    static Element firstChild(Element parent, String name) {
        if (parent == null) return null;
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The request's fields for the log, with the photo shown by its length only. */
    static String summary(Element request) {
        StringBuilder sb = new StringBuilder();
        for (Node node = request.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                String value = node.getTextContent().trim();
                sb.append(node.getLocalName()).append('=')
                        .append("Photo".equals(node.getLocalName()) ? value.length() + " chars" : value).append(' ');
            }
        }
        return sb.toString().trim();
    }
}
