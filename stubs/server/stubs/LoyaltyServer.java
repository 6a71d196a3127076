/*
 * Replacement loyalty-card REST API (a stand-in for the card program's service, not the real one):
 * answers the calls of RestClient/JalvivioAPIImpl and JalvivioLiaison from accounts kept in memory,
 * seeded from stubs/data/loyalty/accounts.json. Tests read and change that state through the public
 * methods below.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class LoyaltyServer implements HttpHandler {

    public static final String[] HOSTS = {"api.pxsweb.com", "www.train.jalvivio.com"};

    /** Recharges and sales paid with this card number are declined. */
    public static final String DECLINED_CARD = "4000000000000002";

    private static final String DEFAULT_SCOPE = "user_read user_write account_read account_write";
    private static final String BAD_TOKEN = "Bearer realm=\"Jalvivio REST\", error=\"invalid_token\", "
            + "error_description=\"The access token is unknown or has expired\"";

    private final File seed;
    private final SecureRandom random = new SecureRandom();
    private JsonObject data;
    private JsonArray accounts;
    private JsonArray sales;
    private Map<String, JsonObject> accessTokens;
    private Map<String, JsonObject> refreshTokens;
    private long nextCardNumber;
    private int nextCode;
    private boolean down;

    public LoyaltyServer(File dataDir) {
        seed = new File(dataDir, "loyalty/accounts.json");
        reset();
    }

    /** Reloads the seed accounts and forgets every token, sale and change. */
    public synchronized void reset() {
        try {
            Reader in = new InputStreamReader(new FileInputStream(seed), "UTF-8");
            try {
                data = new JsonParser().parse(in).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + seed, e);
        }
        accounts = data.getAsJsonArray("accounts");
        sales = new JsonArray();
        accessTokens = new HashMap<String, JsonObject>();
        refreshTokens = new HashMap<String, JsonObject>();
        nextCardNumber = 6001000000001001L;
        nextCode = 5001;
        down = false;
    }

    /** While down, every request is answered 503 Service Unavailable (a server outage). */
    public synchronized void setDown(boolean down) {
        this.down = down;
    }

    /**
     * The live account whose username (any case) or printed card number is given, or null. Its
     * members are those of the seed file; a test may change them (say "emailVerified").
     */
    public synchronized JsonObject account(String usernameOrCard) {
        for (JsonElement e : accounts) {
            JsonObject account = e.getAsJsonObject();
            if (usernameOrCard.equalsIgnoreCase(str(account, "username"))
                    || usernameOrCard.equals(str(account, "printedCardNumber"))) {
                return account;
            }
        }
        return null;
    }

    public synchronized BigDecimal storedValue(String usernameOrCard) {
        return new BigDecimal(str(account(usernameOrCard), "storedValue"));
    }

    public synchronized JsonArray transactions(String usernameOrCard) {
        return account(usernameOrCard).getAsJsonArray("transactions");
    }

    public synchronized JsonArray messages(String usernameOrCard) {
        return account(usernameOrCard).getAsJsonArray("messages");
    }

    /** The saved credit card, or null. */
    public synchronized JsonObject savedCard(String usernameOrCard) {
        return obj(account(usernameOrCard), "savedCard");
    }

    /** Every sale executed since the last reset, as received plus its saleCode. */
    public synchronized JsonArray sales() {
        return sales;
    }

    /** Forgets every access token, so the next call gets the invalid-token answer. */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JsonObject req = new JsonObject();
        addParams(req, exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8").trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                req.add(e.getKey(), e.getValue());
            }
        } else {
            addParams(req, body);
        }
        // "/rest/13.2.0/guest/accountInformation.json" (or ".../sale/saleConfig.json/") -> "guest/accountInformation.json"
        String path = exchange.getRequestURI().getPath().replaceAll("^/rest/[^/]+/|/+$", "");

        int status;
        String json;
        boolean badToken = false;
        synchronized (this) {
            JsonObject answer;
            try {
                answer = down ? error("unavailable", "The service is temporarily unavailable") : answer(path, req);
            } catch (InvalidToken e) {
                answer = error("invalid_token", "The access token is unknown or has expired");
                badToken = true;
            }
            status = down ? 503 : badToken ? 401 : answer == null ? 404 : answer.has("error") ? 400 : 200;
            json = new Gson().toJson(answer == null ? error("not_found", path) : answer);
        }
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (badToken) {
            exchange.getResponseHeaders().set("WWW-Authenticate", BAD_TOKEN);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private JsonObject answer(String path, JsonObject req) {
        if (path.equals("oauth/requestGuestToken.json")) {
            return requestToken(req);
        } else if (path.equals("guest/accountInformation.json")) {
            return accountInformation(signedIn(req));
        } else if (path.equals("guest/userInformation.json")) {
            JsonObject account = signedIn(req);
            JsonObject fields = copy(obj(account, "user"));
            put(fields, "username", account.get("username"));
            JsonObject answer = new JsonObject();
            answer.add("fields", fields);
            return answer;
        } else if (path.equals("guest/transactionHistory.json")) {
            return transactionHistory(signedIn(req), str(req, "dateStart"));
        } else if (path.equals("payment/savedCard.json")) {
            JsonObject answer = new JsonObject();
            put(answer, "savedCard", signedIn(req).get("savedCard"));
            return answer;
        } else if (path.equals("payment/savedCreditCard.json")) {
            return deleteSavedCard(signedIn(req), str(req, "savedCardCode"));
        } else if (path.equals("payment/autoRechargeStatus.json")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("enrolled", signedIn(req).has("autoRecharge"));
            return answer;
        } else if (path.equals("payment/recharge.json")) {
            return charge(signedIn(req), req, false);
        } else if (path.equals("payment/autoRechargeEnable.json")) {
            return charge(signedIn(req), req, true);
        } else if (path.equals("payment/autoRechargeDisable.json")) {
            JsonObject account = signedIn(req);
            account.remove("autoRecharge");
            if (bool(req, "deleteSavedCard")) {
                account.remove("savedCard");
            }
            return result("success");
        } else if (path.equals("enrollment/createAndRegister.json")) {
            return enroll(req, null);
        } else if (path.equals("enrollment/register.json")) {
            return enroll(req, signedIn(req));
        } else if (path.equals("enrollment/sendVerificationEmail.json")) {
            return sendVerificationEmail(signedIn(req), str(req, "username"));
        } else if (path.equals("message/myMessages.json")) {
            JsonObject account = guest(req);
            if (account == null) {
                return error("invalid_credentials", "Unknown username or password");
            }
            JsonObject answer = result("success");
            answer.add("messages", account.get("messages"));
            return answer;
        } else if (path.equals("message/deleteMessage.json")) {
            return deleteMessage(guest(req), str(req, "messageCode"));
        } else if (path.equals("sale/saleConfig.json")) {
            JsonObject program = data.getAsJsonObject("program");
            String type = str(req, "programType");
            if (type != null && !type.equals(str(program, "programType"))) {
                return failure("sale.invalid_program", "Unknown program type " + type);
            }
            JsonObject answer = result("success");
            answer.add("program", program);
            return answer;
        } else if (path.equals("sale/calculatePrice.json")) {
            JsonObject order = new JsonObject();
            order.addProperty("totalPrice", orderTotal(req).toPlainString());
            order.addProperty("promotionItemCount", 0);
            JsonObject answer = result("success");
            answer.add("order", order);
            return answer;
        } else if (path.equals("sale/executeSale.json")) {
            return executeSale(req);
        }
        return null;
    }

    // ---- sign-in ----

    private JsonObject requestToken(JsonObject req) {
        String grant = str(req, "grant_type");
        String scope = str(req, "scope");
        if ("refresh_token".equals(grant)) {
            JsonObject account = refreshTokens.get(str(req, "refresh_token"));
            return account == null ? error("invalid_grant", "Unknown refresh token") : tokens(account, scope);
        }
        if (!"http://jalvivio.com/oauth/fieldset".equals(grant)) {
            return error("unsupported_grant_type", "Unsupported grant type " + grant);
        }
        JsonObject fields = obj(req, "fields");
        String username = str(fields, "username");
        String password = str(fields, "password");
        String card = str(fields, "printedCardNumber");
        String code = str(fields, "registrationCode");
        if (!empty(username) && !empty(password)) {
            for (JsonElement e : accounts) {
                JsonObject account = e.getAsJsonObject();
                if (bool(account, "registered") && username.equalsIgnoreCase(str(account, "username"))
                        && password.equals(str(account, "password"))) {
                    return tokens(account, scope);
                }
            }
        } else if (!empty(card) && !empty(code)) {
            if (!card.matches("\\d+")) {
                JsonObject errors = new JsonObject();
                fieldError(errors, "printedCardNumber", "invalid_non_numeric");
                JsonObject answer = error("invalid_request", "Invalid fields");
                answer.add("errorsByField", errors);
                return answer;
            }
            for (JsonElement e : accounts) {
                JsonObject account = e.getAsJsonObject();
                if (card.equals(str(account, "printedCardNumber")) && code.equals(str(account, "registrationCode"))) {
                    return tokens(account, scope);
                }
            }
        } else {
            JsonArray methods = new JsonArray();
            methods.add(method("username", "password"));
            methods.add(method("printedCardNumber", "registrationCode"));
            JsonObject answer = error("insufficient_information_to_authenticate", "More fields are needed");
            answer.add("tryMethods", methods);
            return answer;
        }
        return error("no_matching_guests", "No guest matches the given fields");
    }

    private static JsonObject method(String first, String second) {
        JsonArray fields = new JsonArray();
        fields.add(new JsonPrimitive(first));
        fields.add(new JsonPrimitive(second));
        JsonObject method = new JsonObject();
        method.add("fields", fields);
        return method;
    }

    /** New random tokens for the account, in the token object the client reads. */
    private JsonObject tokens(JsonObject account, String scope) {
        String access = new BigInteger(130, random).toString(32);
        String refresh = new BigInteger(130, random).toString(32);
        accessTokens.put(access, account);
        refreshTokens.put(refresh, account);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        token.addProperty("token_type", "bearer");
        // minutes, as the client reads it
        token.addProperty("expires_in", 30);
        token.addProperty("scope", scope == null ? DEFAULT_SCOPE : scope);
        put(token, "username", account.get("username"));
        token.add("printedCardNumber", account.get("printedCardNumber"));
        return token;
    }

    private JsonObject signedIn(JsonObject req) {
        JsonObject account = accessTokens.get(str(req, "access_token"));
        if (account == null) {
            throw new InvalidToken();
        }
        return account;
    }

    /** The registered account named by the username and password parameters, or null. */
    private JsonObject guest(JsonObject req) {
        String username = str(req, "username");
        for (JsonElement e : accounts) {
            JsonObject account = e.getAsJsonObject();
            if (bool(account, "registered") && username != null && username.equalsIgnoreCase(str(account, "username"))
                    && str(account, "password").equals(str(req, "password"))) {
                return account;
            }
        }
        return null;
    }

    // ---- account ----

    private static JsonObject accountInformation(JsonObject account) {
        JsonObject info = new JsonObject();
        put(info, "username", account.get("username"));
        info.addProperty("isRegistered", bool(account, "registered"));
        JsonObject card = new JsonObject();
        card.add("printedCardNumber", account.get("printedCardNumber"));
        info.add("primaryCard", card);
        info.add("tierCode", account.get("tierCode"));
        info.add("tierLabel", account.get("tierLabel"));
        info.add("fields", account.get("fields"));
        info.add("storedValueBalance", balance(1, "Stored Value", new BigDecimal(str(account, "storedValue"))));
        info.add("chargeBalance", balance(2, "Charge", new BigDecimal("0.00")));
        info.add("pointBalances", account.get("pointBalances"));
        info.add("rewardBalances", account.get("rewardBalances"));
        return info;
    }

    private static JsonObject balance(int walletCode, String name, BigDecimal amount) {
        JsonObject balance = new JsonObject();
        balance.addProperty("walletCode", walletCode);
        balance.addProperty("name", name);
        // money travels as text, so "12.50" keeps its cents
        balance.addProperty("balance", amount.toPlainString());
        return balance;
    }

    /** Wallet names and scales, then the transactions from dateStart (yyyy-MM-dd) on, newest first. */
    private static JsonObject transactionHistory(JsonObject account, String dateStart) {
        JsonArray wallets = new JsonArray();
        wallets.add(wallet(1, "Stored Value", 2));
        for (String kind : new String[] {"pointBalances", "rewardBalances"}) {
            for (JsonElement e : account.getAsJsonArray(kind)) {
                JsonObject b = e.getAsJsonObject();
                wallets.add(wallet(b.get("walletCode").getAsInt(), str(b, "name"), kind.equals("pointBalances") ? 1 : 0));
            }
        }
        JsonArray list = new JsonArray();
        JsonArray all = account.getAsJsonArray("transactions");
        for (int i = all.size() - 1; i >= 0; i--) {
            if (dateStart == null || str(all.get(i).getAsJsonObject(), "datetime").compareTo(dateStart) >= 0) {
                list.add(all.get(i));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("walletInfo", wallets);
        answer.add("transactions", list);
        return answer;
    }

    private static JsonObject wallet(int walletCode, String name, int scale) {
        JsonObject wallet = new JsonObject();
        wallet.addProperty("walletCode", walletCode);
        wallet.addProperty("name", name);
        wallet.addProperty("scale", scale);
        return wallet;
    }

    // ---- enrollment ----

    /** Registers the signed-in printed card, or (account null) creates and registers a new one. */
    private JsonObject enroll(JsonObject req, JsonObject account) {
        if (account != null && bool(account, "registered")) {
            JsonObject answer = result("alreadyRegistered");
            answer.addProperty("responseMessage", "This card is already registered");
            return answer;
        }
        JsonObject user = obj(req, "setUserFields");
        user = user == null ? new JsonObject() : user;
        JsonElement unique = req.get("enforceUniqueFields");
        if (unique != null && unique.isJsonArray()) {
            for (JsonElement f : unique.getAsJsonArray()) {
                String value = str(user, f.getAsString());
                for (JsonElement e : accounts) {
                    String taken = str(obj(e.getAsJsonObject(), "user"), f.getAsString());
                    if (e != account && value != null && value.equalsIgnoreCase(taken)) {
                        JsonObject answer = result("uniquenessConflict");
                        answer.addProperty("conflictingField", f.getAsString());
                        return answer;
                    }
                }
            }
        }
        String username = str(user, "username");
        String password = str(user, "password");
        String email = str(user, "email");
        String postalCode = str(user, "postalCode");
        String birth = str(user, "dateOfBirth");
        JsonObject errors = new JsonObject();
        if (empty(username)) {
            fieldError(errors, "user/username", "null_field");
        } else if (account(username) != null) {
            fieldError(errors, "user/username", "username_exists");
        }
        if (empty(password)) {
            fieldError(errors, "user/password", "null_field");
        }
        if (empty(email)) {
            fieldError(errors, "user/email", "null_field");
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            fieldError(errors, "user/email", "invalid_email");
        }
        if (postalCode != null && !postalCode.matches("\\d{5}(-\\d{4})?")) {
            fieldError(errors, "user/postalCode", "invalid_zip_format");
        }
        if (birth != null && !birth.matches("\\d{4}-\\d{2}-\\d{2}")) {
            fieldError(errors, "user/dateOfBirth", "invalid_date");
        }
        if (!errors.entrySet().isEmpty()) {
            JsonObject answer = result("invalidInputs");
            answer.add("errorsByField", errors);
            return answer;
        }

        boolean created = account == null;
        if (created) {
            account = new JsonParser().parse(data.get("newAccount").toString()).getAsJsonObject();
            account.addProperty("printedCardNumber", String.valueOf(nextCardNumber++));
            accounts.add(account);
        }
        user.remove("style");
        user.remove("username");
        user.remove("password");
        account.add("user", user);
        account.addProperty("username", username);
        account.addProperty("password", password);
        account.addProperty("registered", true);
        account.addProperty("emailVerified", false);
        JsonObject fields = obj(account, "fields");
        JsonObject accountFields = obj(req, "setAccountFields");
        if (accountFields != null) {
            for (Map.Entry<String, JsonElement> e : accountFields.entrySet()) {
                if (!e.getKey().equals("style")) {
                    fields.add(e.getKey(), e.getValue());
                }
            }
        }
        if (!fields.has("enrollDate")) {
            fields.addProperty("enrollDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        }
        JsonObject answer = result(created ? "cardCreatedSuccess" : "success");
        answer.add("printedCardNumber", account.get("printedCardNumber"));
        answer.add("oauthTokens", tokens(account, DEFAULT_SCOPE));
        return answer;
    }

    private static JsonObject sendVerificationEmail(JsonObject account, String username) {
        if (username == null || !(username.equalsIgnoreCase(str(account, "username"))
                || username.equalsIgnoreCase(str(obj(account, "user"), "email")))) {
            JsonObject answer = new JsonObject();
            answer.addProperty("errorCode", "enrollment.invalid_username");
            answer.addProperty("errorMessage", "The username does not belong to this account");
            return answer;
        }
        JsonElement sent = account.get("verificationEmailsSent");
        account.addProperty("verificationEmailsSent", sent == null ? 1 : sent.getAsInt() + 1);
        return result("success");
    }

    // ---- payment ----

    /** A recharge of the stored value; with auto, the auto-recharge settings are kept too. */
    private JsonObject charge(JsonObject account, JsonObject req, boolean auto) {
        BigDecimal amount = num(req, "amount");
        BigDecimal threshold = num(req, "threshold");
        JsonObject payment = obj(req, "paymentMethod");
        boolean useSaved = "SAVED_CC".equals(str(payment, "paymentMethodType"));
        String number = str(payment, "cardNumber");
        JsonObject saved = obj(account, "savedCard");
        JsonObject errors = new JsonObject();
        if (amount == null || amount.signum() <= 0) {
            fieldError(errors, "amount", "invalid_negative_or_zero");
        }
        if (auto && (threshold == null || threshold.signum() < 0)) {
            fieldError(errors, "threshold", "invalid_negative");
        }
        if (useSaved && (saved == null || !str(saved, "savedCardCode").equals(str(payment, "savedCardCode")))) {
            fieldError(errors, "paymentMethod/savedCardCode", "invalid_value");
        } else if (!useSaved && (number == null || !number.matches("\\d{13,19}"))) {
            fieldError(errors, "paymentMethod/cardNumber", "invalid_format");
        }
        if (!errors.entrySet().isEmpty()) {
            JsonObject answer = failure("recharge.invalid_input", "Invalid input");
            answer.add("errorsByField", errors);
            return answer;
        }
        if (!bool(account, "emailVerified")) {
            return failure("recharge.email_not_verified", "The e-mail address of this account has not been verified");
        }
        if (DECLINED_CARD.equals(number)) {
            JsonObject answer = failure("recharge.cc_auth_declined", "Credit card authorization declined");
            answer.addProperty("errorDetail", "Insufficient funds");
            return answer;
        }
        if (!useSaved && bool(payment, "saveCard")) {
            saved = new JsonObject();
            saved.add("cardType", payment.get("cardType"));
            saved.add("cardholderName", payment.get("cardholderName"));
            saved.addProperty("lastFour", number.substring(number.length() - 4));
            saved.add("expirationMonth", payment.get("expirationMonth"));
            saved.add("expirationYear", payment.get("expirationYear"));
            saved.addProperty("savedCardCode", "SC-" + nextCode++);
            account.add("savedCard", saved);
        }
        amount = amount.setScale(2, RoundingMode.HALF_UP);
        if (auto) {
            JsonObject settings = new JsonObject();
            settings.addProperty("amount", amount.toPlainString());
            settings.addProperty("threshold", threshold.setScale(2, RoundingMode.HALF_UP).toPlainString());
            settings.addProperty("lastFour", useSaved ? str(saved, "lastFour") : number.substring(number.length() - 4));
            account.add("autoRecharge", settings);
        }
        BigDecimal balance = new BigDecimal(str(account, "storedValue")).add(amount);
        account.addProperty("storedValue", balance.toPlainString());
        JsonObject detail = new JsonObject();
        detail.addProperty("walletCode", 1);
        detail.addProperty("accrued", amount.toPlainString());
        detail.addProperty("redeemed", "0.00");
        detail.addProperty("balance", balance.toPlainString());
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transactionId", nextCode++);
        transaction.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date()));
        transaction.addProperty("transactionType", "Recharge");
        transaction.addProperty("storeName", "Mobile Reload");
        transaction.addProperty("storeMerchant", "322");
        transaction.addProperty("authorized", true);
        transaction.addProperty("pxAuthCode", "R" + transaction.get("transactionId").getAsString());
        transaction.add("details", details);
        account.getAsJsonArray("transactions").add(transaction);
        JsonObject answer = result("success");
        answer.addProperty("balance", balance.toPlainString());
        return answer;
    }

    private static JsonObject deleteSavedCard(JsonObject account, String savedCardCode) {
        JsonObject saved = obj(account, "savedCard");
        if (saved == null || !str(saved, "savedCardCode").equals(savedCardCode)) {
            return error("no_saved_card", "No saved card with this code");
        }
        account.remove("savedCard");
        return result("success");
    }

    // ---- mailbox ----

    private static JsonObject deleteMessage(JsonObject account, String messageCode) {
        if (account == null) {
            return error("invalid_credentials", "Unknown username or password");
        }
        JsonArray kept = new JsonArray();
        for (JsonElement m : account.getAsJsonArray("messages")) {
            if (!str(m.getAsJsonObject(), "code").equals(messageCode)) {
                kept.add(m);
            }
        }
        if (kept.size() == account.getAsJsonArray("messages").size()) {
            return error("message_not_found", "No message " + messageCode);
        }
        account.add("messages", kept);
        return result("success");
    }

    // ---- e-gift sale ----

    /** The sum of value x quantity over the items of every order item group. */
    private static BigDecimal orderTotal(JsonObject req) {
        BigDecimal total = BigDecimal.ZERO;
        JsonElement groups = req.get("orderItemGroups");
        if (groups != null && groups.isJsonArray()) {
            for (JsonElement group : groups.getAsJsonArray()) {
                JsonElement items = group.isJsonObject() ? group.getAsJsonObject().get("orderItems") : null;
                if (items == null || !items.isJsonArray()) {
                    continue;
                }
                for (JsonElement item : items.getAsJsonArray()) {
                    BigDecimal value = item.isJsonObject() ? num(item.getAsJsonObject(), "value") : null;
                    BigDecimal quantity = item.isJsonObject() ? num(item.getAsJsonObject(), "quantity") : null;
                    if (value != null) {
                        total = total.add(value.multiply(quantity == null ? BigDecimal.ONE : quantity));
                    }
                }
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    private JsonObject executeSale(JsonObject req) {
        String number = str(obj(req, "paymentMethod"), "cardNumber");
        if (number == null || !number.matches("\\d{13,19}")) {
            return failure("sale.invalid_input", "The credit card number is not valid");
        }
        if (DECLINED_CARD.equals(number)) {
            return failure("sale.cc_auth_declined", "Credit card authorization declined");
        }
        // orderItemGroups may be missing or garbled (the app rebuilds it from text); then the sent total stands
        BigDecimal total = orderTotal(req);
        if (total.signum() == 0) {
            total = num(req, "totalPrice");
        }
        if (total == null || total.signum() <= 0) {
            return failure("sale.invalid_input", "The order is empty");
        }
        JsonObject sale = new JsonObject();
        sale.addProperty("saleCode", "S-" + nextCode++);
        sale.addProperty("totalPrice", total.setScale(2, RoundingMode.HALF_UP).toPlainString());
        sale.addProperty("cardLastFour", number.substring(number.length() - 4));
        for (String key : new String[] {"billingContact", "billingAddress", "orderItemGroups"}) {
            put(sale, key, req.get(key));
        }
        sales.add(sale);
        JsonObject answer = result("success");
        answer.add("saleCode", sale.get("saleCode"));
        answer.add("totalPrice", sale.get("totalPrice"));
        return answer;
    }

    // ---- helpers ----

    private static class InvalidToken extends RuntimeException {
    }

    private static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }

    private static JsonObject failure(String errorCode, String errorMessage) {
        JsonObject answer = result("failure");
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("errorMessage", errorMessage);
        return answer;
    }

    private static JsonObject error(String error, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        answer.addProperty("error_description", description);
        return answer;
    }

    private static void fieldError(JsonObject errors, String field, String code) {
        JsonArray codes = new JsonArray();
        codes.add(new JsonPrimitive(code));
        errors.add(field, codes);
    }

    private static void put(JsonObject o, String key, JsonElement value) {
        if (value != null && !value.isJsonNull()) {
            o.add(key, value);
        }
    }

    private static JsonObject copy(JsonObject o) {
        JsonObject copy = new JsonObject();
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                copy.add(e.getKey(), e.getValue());
            }
        }
        return copy;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    private static boolean bool(JsonObject o, String key) {
        return Boolean.parseBoolean(str(o, key));
    }

    private static BigDecimal num(JsonObject o, String key) {
        try {
            String s = str(o, key);
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Adds the pairs of a query string or form body; values are decoded when they can be. */
    private static void addParams(JsonObject req, String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            req.addProperty(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
