/*
 * A stand-in of the pay server, which is a billing service and is not rebuilt here. It lets the
 * library run in-process under Robolectric: it answers the validate, verify code and pay requests
 * on 127.0.0.1 with JSON of the library's response beans. It holds the pay codes that its caller
 * adds; each trade gets a random 4-digit verify code, sent as an SMS number or as a picture. It
 * answers unpaid: a correct code gets a failed charge unless its caller has set it to charge.
 */
package payserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class StubPayServer {

    // the seven segments of each digit, top, upper right, lower right, bottom, lower left,
    // upper left and middle, as x, y, width and height in a 12 x 22 cell.
    private static final int[][] SEGMENTS = {
            {2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2},
            {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
    private static final String[] DIGITS = {
            "1111110", "0110000", "1101101", "1111001", "0110011",
            "1011011", "1011111", "1110000", "1111111", "1111011"};

    private final Map<String, String[]> products = new HashMap<String, String[]>();
    private final Map<String, Trade> trades = new HashMap<String, Trade>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private HttpServer server;
    private boolean charging;
    private int smsNum;
    private int tradeNum;
    private String lastCode;

    private static final class Trade {
        String[] product;
        String code;
    }

    /**
     * Starts listening on 127.0.0.1 on a free port.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = readForm(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                Map<String, Object> answer;
                if (path.endsWith("/validate")) {
                    answer = validate(params.get("pay_code"));
                } else if (path.endsWith("/verify_code")) {
                    answer = verifyCode(params.get("trade_id"));
                } else if (path.endsWith("/pay")) {
                    answer = pay(params.get("trade_id"), params.get("verify_code"));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = gson.toJson(answer).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The base address that the library is given.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Adds a product that the pay code validates to.
     * @param verifyMethod "1" for an SMS code, "2" for a picture code.
     */
    public synchronized void addPayCode(String payCode, String payCodeName, String appName, String price,
            String billingTypeName, String verifyMethod) {
        products.put(payCode, new String[] {payCode, payCodeName, appName, price, billingTypeName, verifyMethod});
    }

    /**
     * Sets whether a correct code charges the phone bill; only a test's own call sets it.
     */
    public synchronized void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * The verify code sent last, as the user reads it from the SMS or the picture.
     */
    public synchronized String lastCode() {
        return lastCode;
    }

    private synchronized Map<String, Object> validate(String payCode) {
        String[] product = products.get(payCode);
        if (product == null) {
            return answer(1001, "计费代码不存在");
        }
        Trade trade = new Trade();
        trade.product = product;
        String tradeId = "T" + (++tradeNum);
        trades.put(tradeId, trade);
        Map<String, Object> answer = answer(0, "成功");
        answer.put("trade_id", tradeId);
        answer.put("pay_code", product[0]);
        answer.put("pay_code_name", product[1]);
        answer.put("app_name", product[2]);
        answer.put("price", product[3]);
        answer.put("billing_type_name", product[4]);
        answer.put("verify_method", product[5]);
        sendCode(trade, answer);
        return answer;
    }

    private synchronized Map<String, Object> verifyCode(String tradeId) {
        Trade trade = trades.get(tradeId);
        if (trade == null) {
            return answer(1002, "订单不存在");
        }
        Map<String, Object> answer = answer(0, "成功");
        sendCode(trade, answer);
        return answer;
    }

    private synchronized Map<String, Object> pay(String tradeId, String code) {
        Trade trade = trades.get(tradeId);
        if (trade == null) {
            return answer(1002, "订单不存在");
        }
        if (!trade.code.equals(code)) {
            Map<String, Object> answer = answer(412, "验证码错误");
            if ("2".equals(trade.product[5])) {
                sendCode(trade, answer);
            }
            return answer;
        }
        if (!charging) {
            return answer(1003, "话费扣费失败");
        }
        trades.remove(tradeId);
        return answer(0, "支付成功");
    }

    // issues a new code for the trade, as an SMS number or as a picture in the answer.
    private void sendCode(Trade trade, Map<String, Object> answer) {
        trade.code = String.format("%04d", random.nextInt(10000));
        lastCode = trade.code;
        if ("2".equals(trade.product[5])) {
            answer.put("verify_code", picture(trade.code));
        } else {
            answer.put("sms_num", String.valueOf(++smsNum));
        }
    }

    private static Map<String, Object> answer(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("res_code", code);
        answer.put("res_message", message);
        return answer;
    }

    // draws the code's digits as seven-segment figures into a Base64 PNG.
    private static String picture(String code) {
        BufferedImage image = new BufferedImage(16 * code.length() + 4, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        for (int i = 0; i < code.length(); i++) {
            String lit = DIGITS[code.charAt(i) - '0'];
            for (int s = 0; s < SEGMENTS.length; s++) {
                if (lit.charAt(s) == '1') {
                    int[] seg = SEGMENTS[s];
                    g.fillRect(4 + 16 * i + seg[0], 4 + seg[1], seg[2], seg[3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
