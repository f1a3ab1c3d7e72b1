// Stand-in for the company's loyalty backend that the app reaches through RestService (Retrofit,
// POST <server>/api/v1/<call> with the JSON bodies of the app's robospice data classes). It keeps
// users, tokens, profiles, avatars, SMS codes (an outbox instead of real SMS), points and seen flags in memory;
// the company, its locations, the rewards and the news come from stubs/server/seed.json.
// Run: java -cp <classes>:<gson.jar> ch.clientcard.stub.StubServer [port, default 8080] [seed.json]
package ch.clientcard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * The backend stand-in: answers every call with HTTP 200 and {"status", "message", "data"},
 * status 400 with a message for errors, as the app expects. Images (seed pictures and uploaded
 * avatars) are served by GET under /images/.
 */
public class StubServer {

    public static final String API = "/api/v1";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /**
     * A user account with its profile and what the server knows about it.
     */
    static class Account {
        int id;
        String email;
        String password;
        String firstName = "";
        String lastName = "";
        String phone = "";
        boolean phoneVerified;
        String birthday = "";
        String gender;
        String profileImage = "";
        int points;
        boolean sendPush = true;
        boolean rewardBanner = true;
        String dateCreated;
        String smsCode;
        String firebaseToken;
        final Set<Integer> seenNews = new HashSet<>();
        final Set<Integer> seenRewards = new HashSet<>();
    }

    private final HttpServer mServer;
    private final JsonObject mSeed;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, byte[]> mImages = new HashMap<>();
    private final List<String[]> mOutbox = new ArrayList<>();
    private final List<String> mFeedback = new ArrayList<>();
    private final Random mRandom = new SecureRandom();
    private int mNextId = 1;
    private int mNextImage = 1;

    private StubServer(int port, String seedPath) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mSeed = new JsonParser().parse(seed.replace("{server}", root())).getAsJsonObject();
        for (Map.Entry<String, JsonElement> image : mSeed.getAsJsonObject("images").entrySet()) {
            mImages.put(image.getKey(), Base64.getDecoder().decode(image.getValue().getAsString()));
        }
        mServer.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the default seed file. */
    public static StubServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static StubServer start(int port, String seedPath) throws IOException {
        StubServer server = new StubServer(port, seedPath);
        server.mServer.start();
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The app's server URL (its base URL plus API version), e.g. http://127.0.0.1:8080/api/v1. */
    public String url() {
        return root() + API;
    }

    private String root() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The last SMS code sent to phone, or null when none was sent. */
    public synchronized String lastSmsCode(String phone) {
        for (int i = mOutbox.size() - 1; i >= 0; i--) {
            if (mOutbox.get(i)[0].equals(phone)) {
                return mOutbox.get(i)[1];
            }
        }
        return null;
    }

    /** Feedback texts received so far. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(mFeedback);
    }

    /** The push token last sent for the user with this email, or null. */
    public synchronized String firebaseToken(String email) {
        return mAccounts.get(email.toLowerCase()).firebaseToken;
    }

    /** Sets the points of the user with this email (as if earned at the till). */
    public synchronized void setPoints(String email, int points) {
        mAccounts.get(email.toLowerCase()).points = points;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/images/")) {
            byte[] image = mImages.get(path.substring("/images/".length()));
            if (image == null) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, image[0] == (byte) 0x89 ? "image/png" : "image/jpeg", image);
            }
            return;
        }
        JsonObject answer = null;
        if ("POST".equals(exchange.getRequestMethod()) && path.startsWith(API + "/")) {
            JsonObject body;
            try {
                body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                body = null;
            }
            answer = body == null ? result(400, "Bad request", null) : call(path.substring(API.length() + 1), body);
        }
        if (answer == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to a call, or null for an unknown call. */
    private JsonObject call(String name, JsonObject body) {
        switch (name) {
            case "Register":
                return register(body);
            case "SetProfile":
            case "SendSmsVerifyPhoneCode":
            case "ValidatePhoneCode":
            case "Feedback":
            case "setFireBaseToken":
            case "All":
            case "logout":
            case "NewsSeen":
            case "RewardSeen":
                break;
            default:
                return null;
        }
        Account account = mTokens.get(string(body, "token"));
        if (account == null) {
            return result(400, "Invalid token, please sign in again", null);
        }
        switch (name) {
            case "SetProfile":
                return setProfile(account, body);
            case "SendSmsVerifyPhoneCode":
                return sendSms(account);
            case "ValidatePhoneCode":
                return validatePhoneCode(account, body);
            case "Feedback":
                return feedback(body);
            case "setFireBaseToken":
                account.firebaseToken = string(body, "firebaseToken");
                return result(200, "Push token saved", null);
            case "All":
                return result(200, "OK", allData(account));
            case "logout":
                mTokens.remove(string(body, "token"));
                return result(200, "Logged out", null);
            case "NewsSeen":
                return seen(account.seenNews, "news", body.get("newsId"));
            default:
                return seen(account.seenRewards, "rewards", body.get("rewardId"));
        }
    }

    private JsonObject register(JsonObject body) {
        String email = string(body, "email");
        String password = string(body, "password");
        if (!isEmail(email)) {
            return result(400, "Please enter a valid email address", null);
        }
        if (password == null || password.length() < 5) {
            return result(400, "The password must have at least 5 characters", null);
        }
        if (!password.equals(string(body, "confirmPassword"))) {
            return result(400, "The passwords do not match", null);
        }
        if (mAccounts.containsKey(email.toLowerCase())) {
            return result(400, "This email address is already registered", null);
        }
        Account account = new Account();
        account.id = mNextId++;
        account.email = email;
        account.password = password;
        account.points = mSeed.get("newUserPoints").getAsInt();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        account.dateCreated = format.format(new Date());
        mAccounts.put(email.toLowerCase(), account);
        String token = java.util.UUID.randomUUID().toString();
        mTokens.put(token, account);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        return result(200, "Account created", data);
    }

    /** Both request shapes: only the keys present change. */
    private JsonObject setProfile(Account account, JsonObject body) {
        String email = string(body, "email");
        if (email != null && !email.equalsIgnoreCase(account.email)) {
            if (!isEmail(email)) {
                return result(400, "Please enter a valid email address", null);
            }
            if (mAccounts.containsKey(email.toLowerCase())) {
                return result(400, "This email address is already registered", null);
            }
        }
        byte[] image = null;
        String profileImage = string(body, "profileImage");
        if (profileImage != null && !profileImage.isEmpty()) {
            try {
                image = Base64.getMimeDecoder().decode(profileImage);
            } catch (IllegalArgumentException e) {
                return result(400, "The picture could not be read", null);
            }
        }
        if (email != null) {
            mAccounts.remove(account.email.toLowerCase());
            account.email = email;
            mAccounts.put(email.toLowerCase(), account);
        }
        String phone = string(body, "phone");
        if (phone != null && !phone.equals(account.phone)) {
            account.phone = phone;
            account.phoneVerified = false;
            account.smsCode = null;
        }
        if (profileImage != null) {
            mImages.remove(account.profileImage.substring(account.profileImage.lastIndexOf('/') + 1));
            account.profileImage = "";
            if (image != null) {
                String name = "avatar-" + account.id + "-" + mNextImage++ + (image[0] == (byte) 0x89 ? ".png" : ".jpg");
                mImages.put(name, image);
                account.profileImage = root() + "/images/" + name;
            }
        }
        account.firstName = body.has("firstName") ? string(body, "firstName") : account.firstName;
        account.lastName = body.has("lastName") ? string(body, "lastName") : account.lastName;
        account.birthday = body.has("birthday") ? string(body, "birthday") : account.birthday;
        account.gender = body.has("gender") ? string(body, "gender") : account.gender;
        account.sendPush = body.has("sendPush") ? body.get("sendPush").getAsBoolean() : account.sendPush;
        account.rewardBanner = body.has("rewardBanner") ? body.get("rewardBanner").getAsBoolean() : account.rewardBanner;
        return result(200, "Profile saved", profile(account));
    }

    private JsonObject sendSms(Account account) {
        if (account.phone.isEmpty()) {
            return result(400, "No phone number to verify", null);
        }
        account.smsCode = String.format("%04d", mRandom.nextInt(10000));
        mOutbox.add(new String[]{account.phone, account.smsCode});
        JsonObject data = new JsonObject();
        data.addProperty("timeresend", mSeed.get("smsResendSeconds").getAsLong());
        return result(200, "The code was sent to " + account.phone, data);
    }

    private JsonObject validatePhoneCode(Account account, JsonObject body) {
        if (account.smsCode == null || !account.smsCode.equals(string(body, "code"))) {
            return result(400, "The code is not correct", null);
        }
        account.smsCode = null;
        account.phoneVerified = true;
        return result(200, "Phone number verified", null);
    }

    private JsonObject feedback(JsonObject body) {
        String text = string(body, "text");
        // The app appends the sender's name, email and company on a new line after the user's text.
        if (text == null || text.split("\n", 2)[0].trim().isEmpty()) {
            return result(400, "Please write your feedback first", null);
        }
        mFeedback.add(text);
        return result(200, "Thank you for your feedback", null);
    }

    private JsonObject seen(Set<Integer> seen, String list, JsonElement id) {
        for (JsonElement item : mSeed.getAsJsonArray(list)) {
            if (id != null && !id.isJsonNull() && item.getAsJsonObject().get("id").getAsInt() == id.getAsInt()) {
                seen.add(id.getAsInt());
                return result(200, "OK", null);
            }
        }
        return result(400, "Unknown item", null);
    }

    private JsonObject allData(Account account) {
        JsonObject user = profile(account);
        user.addProperty("dateCreated", account.dateCreated);
        JsonObject data = new JsonObject();
        data.add("user", user);
        data.add("company", mSeed.get("company"));
        data.add("rewards", withSeen(mSeed.getAsJsonArray("rewards"), account.seenRewards));
        data.add("news", withSeen(mSeed.getAsJsonArray("news"), account.seenNews));
        data.add("notificationInfos", new JsonArray());
        return data;
    }

    /** Copies of the seed items, each with isSeen for this user. */
    private static JsonArray withSeen(JsonArray items, Set<Integer> seen) {
        JsonArray copies = new JsonArray();
        for (JsonElement item : items) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : item.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), entry.getValue());
            }
            copy.addProperty("isSeen", seen.contains(copy.get("id").getAsInt()));
            copies.add(copy);
        }
        return copies;
    }

    private static JsonObject profile(Account account) {
        JsonObject data = new JsonObject();
        data.addProperty("id", account.id);
        data.addProperty("firstName", account.firstName);
        data.addProperty("lastName", account.lastName);
        data.addProperty("profileImage", account.profileImage);
        data.addProperty("email", account.email);
        data.addProperty("phone", account.phone);
        data.addProperty("phoneVerified", account.phoneVerified);
        data.addProperty("birthday", account.birthday);
        data.addProperty("gender", account.gender);
        data.addProperty("points", account.points);
        data.addProperty("sendPush", account.sendPush);
        data.addProperty("rewardBanner", account.rewardBanner);
        return data;
    }

    private static JsonObject result(int status, String message, JsonObject data) {
        JsonObject result = new JsonObject();
        result.addProperty("status", status);
        result.addProperty("message", message);
        if (data != null) {
            result.add("data", data);
        }
        return result;
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = start(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println("Stub server at " + server.url());
    }
}
