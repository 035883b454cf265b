/*
 * Stand-in for the app's servers, on loopback at AppConfig's addresses: the OTP back end (HTTP), the
 * opcode server (UDP, on the main and the retry address) and the SIP registrar (UDP). Every answer is
 * computed from what it has received: the OTPs it issued, the opcodes it knows, the users it issued.
 */
package backend;

import com.selsafen.ui2.generic.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackEnd {
    public static final String REGISTRAR = "127.0.0.1:5060";

    private final SecureRandom random = new SecureRandom();
    private final Set<String> opcodes;
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    private final Map<String, String> smsSent = new ConcurrentHashMap<>();
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    public BackEnd(String... knownOpcodes) throws IOException {
        opcodes = Set.copyOf(Arrays.asList(knownOpcodes));
        URL base = new URL(AppConfig.baseUrl);
        HttpServer http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext("/subscriber/otprequest", exchange -> reply(exchange, () -> otpRequest(form(exchange))));
        http.createContext("/subscriber/otpverify", exchange -> reply(exchange, () -> otpVerify(form(exchange))));
        http.start();
        udp(AppConfig.opcodeServer, this::opcode);
        udp(AppConfig.opcodeRetryServer, this::opcode);
        udp(REGISTRAR, this::register);
    }

    /** The last SMS "sent" to a number, as the phone would receive it. */
    public String sms(String number) {
        return smsSent.get(number);
    }

    private JSONObject otpRequest(Map<String, String> form) throws JSONException {
        String number = form.get("mobileNo");
        if (number == null || number.isEmpty()) {
            return answer("400", "Mobile number missing");
        }
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(number, otp);
        smsSent.put(number, "Your OTP is R-" + otp);
        System.out.println("SMS to " + number + ": " + smsSent.get(number));
        return answer("200", "OTP sent to " + number);
    }

    private JSONObject otpVerify(Map<String, String> form) throws JSONException {
        String number = form.get("mobileNo");
        String otp = form.get("otpValue");
        if (number == null || otp == null || !otp.equals(otps.get(number))) {
            return answer("401", "Invalid OTP");
        }
        otps.remove(number);
        users.add(number);
        JSONObject account = new JSONObject().put("username", number).put("password", Long.toHexString(random.nextLong()));
        return answer("200", "OTP verified").put("data", account);
    }

    private String opcode(String code) {
        try {
            if (!opcodes.contains(code.trim())) {
                return new JSONObject().put("status", "500").toString();
            }
            return new JSONObject().put("status", "200").put("sip", REGISTRAR).put("outBound", REGISTRAR)
                    .put("header", "Welcome to " + code.trim()).put("footer", "Thank you for choosing " + code.trim())
                    .put("balance", "0.00").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers a REGISTER: 200 OK for a user this back end issued, else 403 Forbidden. */
    private String register(String request) {
        Matcher user = Pattern.compile("^To: <sip:([^@>]+)@", Pattern.MULTILINE).matcher(request);
        String status = !request.startsWith("REGISTER ") ? "405 Method Not Allowed"
                : user.find() && users.contains(user.group(1)) ? "200 OK" : "403 Forbidden";
        StringBuilder answer = new StringBuilder("SIP/2.0 " + status + "\r\n");
        for (String line : request.split("\r\n")) {
            if (line.matches("(?i)(Via|From|To|Call-ID|CSeq):.*")) {
                answer.append(line).append("\r\n");
            }
        }
        return answer.append("Content-Length: 0\r\n\r\n").toString();
    }

    private static JSONObject answer(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private interface Answer {
        JSONObject get() throws IOException, JSONException;
    }

    private static void reply(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes;
        try {
            bytes = answer.get().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void udp(String address, UnaryOperator<String> responder) throws IOException {
        String[] hostPort = address.split(":");
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    DatagramPacket in = new DatagramPacket(new byte[8192], 8192);
                    socket.receive(in);
                    byte[] out = responder.apply(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8))
                            .getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "udp " + address);
        thread.setDaemon(true);
        thread.start();
    }
}
