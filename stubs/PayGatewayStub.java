// Stand-in for the WeChat Pay and TF56 pay gateways, billing services that can't be had here.
// One HTTPS server on the loopback address, port 443, that checks each request's signature with the
// merchant key or app secret of gateway.properties and answers from the request. It never calls
// back and never marks anything paid: notifications are made by the caller.
// Run: java stubs/PayGatewayStub.java stubs/gateway.properties stubs/tls/server.p12

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PayGatewayStub {
    static final List<String> TF_SERVICES = List.of("tf56pay.cashier.preOrder", "tf56pay.cashier.payToBank",
            "tf56pay.cashier.orderRefund", "tf56pay.enterprise.queryEnterpriseAccountBanlance",
            "tf56enterprise.enterprise.payForCustomer");
    static final List<String> TF_IGNORABLE = List.of("dog_ak", "appid", "dog_sk", "tf_sign", "dog_key",
            "tf_timestamp", "dog_value");

    static Properties settings = new Properties();
    /**
     * Refunds live only in this map, so restarting this stub forgets them and a later query gets
     * REFUNDNOTEXIST; WeChat Pay keeps refunds on its side.
     */
    static Map<String, Map<String, String>> refunds = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(in);
        }
        char[] password = settings.getProperty("tls.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        // No client certificate is asked for, so the refund call is served without the merchant's
        // API certificate, which WeChat Pay requires on its refund endpoint.
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/pay/unifiedorder", exchange -> wx(exchange, "unifiedorder"));
        server.createContext("/secapi/pay/refund", exchange -> wx(exchange, "refund"));
        server.createContext("/pay/refundquery", exchange -> wx(exchange, "refundquery"));
        server.createContext("/service/api", PayGatewayStub::tf);
        server.start();
        System.out.println("pay gateway stand-in listening on " + server.getAddress());
    }

    // WeChat Pay: XML in and out, HMAC-SHA256 signs with the merchant key.
    static void wx(HttpExchange exchange, String action) throws IOException {
        Map<String, String> answer = new LinkedHashMap<>();
        try {
            Map<String, String> request = xmlToMap(exchange.getRequestBody().readAllBytes());
            String key = settings.getProperty("wx.key");
            // The sign is always HMAC-SHA256, whatever sign_type the request names; WeChat Pay
            // checks by sign_type and takes MD5 when none is given.
            if (!wxSign(request, key).equals(request.get("sign"))) {
                answer.put("return_code", "FAIL");
                answer.put("return_msg", "签名错误");
            } else {
                answer.put("return_code", "SUCCESS");
                answer.put("return_msg", "OK");
                answer.put("appid", request.get("appid"));
                answer.put("mch_id", request.get("mch_id"));
                answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
                answer.putAll(wxResult(action, request));
                answer.put("sign", wxSign(answer, key));
            }
        } catch (Exception e) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "bad request: " + e.getMessage());
        }
        StringBuilder xml = new StringBuilder("<xml>");
        answer.forEach((k, v) -> xml.append('<').append(k).append("><![CDATA[").append(v).append("]]></").append(k).append('>'));
        respond(exchange, "text/xml", xml.append("</xml>").toString());
    }

    static Map<String, String> wxResult(String action, Map<String, String> request) {
        List<String> required = switch (action) {
            case "unifiedorder" -> List.of("body", "out_trade_no", "total_fee", "notify_url", "trade_type");
            case "refund" -> List.of("out_trade_no", "out_refund_no", "total_fee", "refund_fee");
            default -> List.of("out_refund_no");
        };
        Map<String, String> result = new LinkedHashMap<>();
        for (String field : required) {
            if (request.getOrDefault(field, "").isEmpty()) {
                result.put("result_code", "FAIL");
                result.put("err_code", "PARAM_ERROR");
                result.put("err_code_des", "缺少参数 " + field);
                return result;
            }
        }
        result.put("result_code", "SUCCESS");
        switch (action) {
            case "unifiedorder" -> {
                result.put("trade_type", request.get("trade_type"));
                result.put("prepay_id", "wx" + hex(md5(request.get("out_trade_no") + request.get("nonce_str"))));
            }
            // A refund is accepted without looking up the order or comparing refund_fee with
            // total_fee, unlike WeChat Pay, which refuses unknown orders and refunds above the
            // paid amount.
            case "refund" -> {
                for (String field : required) {
                    result.put(field, request.get(field));
                }
                result.put("refund_id", "50" + hex(md5(request.get("out_refund_no"))).substring(0, 26));
                refunds.put(request.get("out_refund_no"), new LinkedHashMap<>(result));
            }
            default -> {
                Map<String, String> refund = refunds.get(request.get("out_refund_no"));
                if (refund == null) {
                    result.put("result_code", "FAIL");
                    result.put("err_code", "REFUNDNOTEXIST");
                    result.put("err_code_des", "退款订单查询失败");
                } else {
                    result.put("out_trade_no", refund.get("out_trade_no"));
                    result.put("refund_count", "1");
                    result.put("out_refund_no_0", refund.get("out_refund_no"));
                    result.put("refund_id_0", refund.get("refund_id"));
                    result.put("refund_fee_0", refund.get("refund_fee"));
                    // The status here is always PROCESSING, while WeChat Pay reports the refund's
                    // current state, such as SUCCESS once it is done.
                    result.put("refund_status_0", "PROCESSING");
                }
            }
        }
        return result;
    }

    // The sign: fields but sign and empty ones, sorted, joined as k=v&...&key=KEY, HMAC-SHA256 in upper hex.
    static String wxSign(Map<String, String> data, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        new TreeMap<>(data).forEach((k, v) -> {
            if (!k.equals("sign") && v != null && !v.trim().isEmpty()) {
                text.append(k).append('=').append(v.trim()).append('&');
            }
        });
        text.append("key=").append(key);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, String> xmlToMap(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement().getChildNodes();
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    // TF56: form fields in, JSON out; tf_sign as the merchant makes it, with the app secret as dog_sk.
    static void tf(HttpExchange exchange) throws IOException {
        Map<String, String> request = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                request.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String query = exchange.getRequestURI().getQuery();
        String serviceId = query != null && query.startsWith("service_id=") ? query.substring(11) : "";
        String received = request.remove("tf_sign");
        request.put("dog_sk", settings.getProperty("tf.app-sk"));
        String answer;
        if (!tfSign(request).equals(received)) {
            answer = "{\"result\":\"error\",\"msg\":\"签名错误\"}";
        } else if (!TF_SERVICES.contains(serviceId) || !serviceId.equals(request.get("service_id"))) {
            answer = "{\"result\":\"error\",\"msg\":\"不支持的服务 " + json(serviceId) + "\"}";
        } else if (request.getOrDefault("businessnumber", "").isEmpty()) {
            answer = "{\"result\":\"error\",\"msg\":\"缺少参数 businessnumber\"}";
        } else {
            String number = request.get("businessnumber");
            String data = serviceId.equals("tf56pay.cashier.preOrder")
                    ? "\"payurl\":\"https://openapi.tf56.com/cashier/pay?businessnumber=" + json(number)
                      + "&amount=" + json(request.get("transactionamount")) + "\""
                    : "\"businessnumber\":\"" + json(number) + "\",\"service_id\":\"" + json(serviceId) + "\"";
            answer = "{\"result\":\"success\",\"data\":{" + data + "}}";
        }
        respond(exchange, "application/json", answer);
    }

    // Values in descending key order, leaving out tf_ignore and the ignorable keys that it names; MD5 in upper hex.
    static String tfSign(Map<String, String> data) {
        List<String> ignored = Arrays.asList(data.getOrDefault("tf_ignore", "").split("\\s*,\\s*"));
        List<String> keys = new ArrayList<>(data.keySet());
        keys.sort(Collections.reverseOrder());
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            if (!key.equalsIgnoreCase("tf_ignore") && !(ignored.contains(key) && TF_IGNORABLE.contains(key))) {
                text.append(data.get(key));
            }
        }
        return hex(md5(text.toString()));
    }

    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    static String json(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void respond(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
