package io.qualezo.sunmi.viva;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

@CapacitorPlugin(name = "VivaLocalTerminal")
public class VivaLocalTerminalPlugin extends Plugin {
    private static final int DEFAULT_TIMEOUT_MS = 15_000;
    private static final int MIN_TIMEOUT_MS = 250;
    private static final int MAX_TIMEOUT_MS = 30_000;
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final long MAX_OFFLINE_CLOCK_SKEW_MS = 5 * 60 * 1000L;
    private static final String OFFLINE_KEY_ALIAS = "qualezo.viva.offline.capability.v1";
    private static final String OFFLINE_PREFS = "qualezo_viva_offline_capabilities";

    private interface NativeOperation {
        JSObject run() throws Exception;
    }

    @PluginMethod
    public void getNetworkInfo(PluginCall call) {
        execute(call, () -> {
            Set<String> ipv4Addresses = localPrivateIpv4Addresses();
            JSObject result = new JSObject();
            JSArray addresses = new JSArray();
            for (String ipv4Address : ipv4Addresses) {
                addresses.put(ipv4Address);
            }
            result.put("ipv4Addresses", addresses);

            String suggestedAddress = null;
            for (String ipv4Address : ipv4Addresses) {
                if (ipv4Address.startsWith("192.168.")) {
                    suggestedAddress = ipv4Address;
                    break;
                }
                if (suggestedAddress == null) {
                    suggestedAddress = ipv4Address;
                }
            }
            if (suggestedAddress != null) {
                result.put("suggestedHostPrefix",
                        suggestedAddress.substring(0, suggestedAddress.lastIndexOf('.') + 1));
            }
            return result;
        });
    }

    @PluginMethod
    public void probe(PluginCall call) {
        execute(call, () -> {
            Endpoint endpoint = readEndpoint(call);
            if (!hasMatchingLocalSubnet(endpoint.host)) {
                JSObject result = new JSObject();
                result.put("reachable", false);
                result.put("statusCode", 0);
                return result;
            }
            // Queries a random session id; any non-5xx answer over TLS counts as reachable.
            String probePath = "/pos/v1/sessions/" + UUID.randomUUID();
            HttpResult response = request(endpoint, "GET", probePath, null, true);
            JSObject result = new JSObject();
            result.put("reachable",
                    response.statusCode > 0 && response.statusCode < 500 && response.certificateFingerprint != null);
            result.put("statusCode", response.statusCode);
            if (response.certificateFingerprint != null) {
                result.put("certificateFingerprint", response.certificateFingerprint);
            }
            return result;
        });
    }

    @PluginMethod
    public void sale(PluginCall call) {
        execute(call, () -> {
            Endpoint endpoint = readEndpoint(call);
            String sessionId = requiredSessionId(call);
            Integer amount = call.getInt("amount");
            Integer tipAmount = call.getInt("tipAmount", 0);
            Integer currencyCode = call.getInt("currencyCode", 978);
            String merchantReference = call.getString("merchantReference");
            String customerTrns = valueOrEmpty(call.getString("customerTrns"));

            if (amount == null || amount <= 0) {
                throw new ValidationException("amount must be positive");
            }
            if (tipAmount == null || tipAmount < 0) {
                throw new ValidationException("tipAmount must not be negative");
            }
            if (currencyCode == null || currencyCode != 978) {
                throw new ValidationException("only EUR currency code 978 is supported");
            }
            if (customerTrns.length() > 512) {
                throw new ValidationException("customerTrns must not exceed 512 characters");
            }
            if (merchantReference == null || merchantReference.isEmpty() || merchantReference.length() > 128) {
                throw new ValidationException("merchantReference must contain 1 to 128 characters");
            }

            JSONObject saleRequest = new JSONObject();
            saleRequest.put("sessionId", sessionId);
            saleRequest.put("amount", amount);
            saleRequest.put("merchantReference", merchantReference);
            saleRequest.put("customerTrns", customerTrns);
            saleRequest.put("preauth", false);
            saleRequest.put("tipAmount", tipAmount);
            saleRequest.put("paymentMethod", "CardPresent");
            saleRequest.put("showTransactionResult", call.getBoolean("showTransactionResult", true));
            saleRequest.put("showReceipt", call.getBoolean("showReceipt", true));
            saleRequest.put("currencyCode", 978);
            JSObject isvDetails = call.getObject("isvDetails");
            if (isvDetails != null) {
                saleRequest.put("isvDetails", validatedIsvDetails(isvDetails));
            }
            return apiResult(request(endpoint, "POST", "/pos/v1/sale", saleRequest));
        });
    }

    @PluginMethod
    public void getSession(PluginCall call) {
        execute(call, () -> {
            Endpoint endpoint = readEndpoint(call);
            String sessionId = requiredSessionId(call);
            return apiResult(request(endpoint, "GET", "/pos/v1/sessions/" + sessionId, null));
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        execute(call, () -> {
            String sessionId = requiredSessionId(call);
            JSONObject abortRequest = new JSONObject();
            abortRequest.put("sessionId", sessionId);
            Endpoint endpoint = readEndpoint(call);
            return apiResult(request(endpoint, "POST", "/pos/v1/abort", abortRequest));
        });
    }

    @PluginMethod
    public void provisionOfflineCapability(PluginCall call) {
        execute(call, () -> {
            JSONObject capability = new JSONObject(call.getData().toString());
            validateOfflineCapability(capability);
            String account = offlineCapabilityAccount(readOfflineScope(capability));
            encryptOfflineCapability(account, capability.toString());
            return offlineCapabilityStatus(capability);
        });
    }

    @PluginMethod
    public void getOfflineCapabilityStatus(PluginCall call) {
        execute(call, () -> {
            OfflineScope scope = readOfflineScope(call.getData());
            JSONObject capability = decryptOfflineCapability(scope);
            if (capability == null) {
                return unavailableOfflineCapability("missing");
            }
            try {
                validateOfflineCapability(capability);
                return offlineCapabilityStatus(capability);
            } catch (ValidationException error) {
                if (error.getMessage().contains("expired")) {
                    deleteOfflineCapability(scope);
                    return unavailableOfflineCapability("expired");
                }
                if (error.getMessage().contains("another installation")) {
                    return unavailableOfflineCapability("device_mismatch");
                }
                return unavailableOfflineCapability("unavailable");
            }
        });
    }

    @PluginMethod
    public void saleOffline(PluginCall call) {
        execute(call, () -> {
            JSONObject capability = decryptOfflineCapability(readOfflineScope(call.getData()));
            if (capability == null) {
                throw new ValidationException("No offline Viva capability is stored for this reader");
            }
            validateOfflineCapability(capability);
            String sessionId = requiredSessionId(call);
            Integer amountCents = call.getInt("amountCents");
            Integer tipAmountCents = call.getInt("tipAmountCents", 0);
            String merchantReference = requiredOfflineString(call.getString("merchantReference"),
                    "merchantReference", 128);
            String customerTrns = valueOrEmpty(call.getString("customerTrns"));

            if (amountCents == null || amountCents < 1) {
                throw new ValidationException("amountCents is invalid");
            }
            if (tipAmountCents == null || tipAmountCents < 0 || tipAmountCents > amountCents) {
                throw new ValidationException("tipAmountCents is invalid");
            }
            if (customerTrns.length() > 512) {
                throw new ValidationException("customerTrns must not exceed 512 characters");
            }

            JSONObject isvDetails = new JSONObject();
            isvDetails.put("clientId", capability.getString("isvClientId"));
            isvDetails.put("clientSecret", capability.getString("isvClientSecret"));
            // Service fee derived from the stored fee mode.
            isvDetails.put("amount", offlineFeeAmount(capability, amountCents));
            isvDetails.put("sourceCode", capability.getString("isvSourceCode"));
            isvDetails.put("terminalMerchantId", capability.getString("merchantId"));

            JSONObject request = new JSONObject();
            request.put("sessionId", sessionId);
            request.put("amount", amountCents);
            request.put("merchantReference", merchantReference);
            request.put("customerTrns", customerTrns);
            request.put("preauth", false);
            request.put("tipAmount", tipAmountCents);
            request.put("paymentMethod", "CardPresent");
            request.put("showTransactionResult", true);
            request.put("showReceipt", true);
            request.put("currencyCode", 978);
            request.put("isvDetails", isvDetails);
            return apiResult(request(readOfflineEndpoint(capability), "POST", "/pos/v1/sale", request));
        });
    }

    private void execute(PluginCall call, NativeOperation operation) {
        Thread worker = new Thread(() -> {
            try {
                call.resolve(operation.run());
            } catch (ValidationException error) {
                call.reject(error.getMessage(), "VIVA_LOCAL_INVALID_ARGUMENT", error);
            } catch (Exception error) {
                call.reject("Viva Local terminal request failed: " + error.getMessage(), "VIVA_LOCAL_REQUEST_FAILED", error);
            }
        }, "qualezo-viva-local");
        worker.start();
    }

    private JSObject apiResult(HttpResult response) throws Exception {
        JSONObject payload = response.body.isEmpty() ? new JSONObject() : new JSONObject(response.body);
        JSObject result = new JSObject();
        result.put("statusCode", response.statusCode);
        result.put("payload", payload);
        putOptional(result, "state", payload.optString("state", null));
        putOptional(result, "sessionId", payload.optString("sessionId", null));
        putOptional(result, "sessionType", payload.optString("sessionType", null));
        putOptional(result, "message", payload.optString("message", null));
        if (payload.has("eventId")) {
            result.put("eventId", payload.optInt("eventId"));
        }

        JSONObject payloadData = payload.optJSONObject("payloadData");
        JSONObject saleResponse = payloadData == null ? null : payloadData.optJSONObject("saleResponse");
        if (saleResponse == null) {
            saleResponse = payload.optJSONObject("saleResponse");
        }
        if (saleResponse != null) {
            result.put("saleResponse", saleResponse);
        }
        return result;
    }

    private HttpResult request(Endpoint endpoint, String method, String path, JSONObject body) throws Exception {
        return request(endpoint, method, path, body, false);
    }

    private HttpResult request(Endpoint endpoint, String method, String path, JSONObject body,
            boolean allowCertificateEnrollment) throws Exception {
        URL url = new URL("https", endpoint.host, endpoint.port, path);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(endpoint.timeoutMs);
        connection.setReadTimeout(endpoint.timeoutMs);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (endpoint.certificateFingerprint != null || allowCertificateEnrollment) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {
                    endpoint.certificateFingerprint == null
                            ? certificateEnrollmentTrustManager()
                            : pinnedTrustManager(endpoint.certificateFingerprint)
            }, new SecureRandom());
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            // The terminal is addressed by private IP; the trust manager above
            // decides on the certificate, so hostnames are not matched.
            connection.setHostnameVerifier((hostname, session) -> true);
        }

        if (body != null) {
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }
        }

        int statusCode = connection.getResponseCode();
        String certificateFingerprint = null;
        try {
            Certificate[] certificates = connection.getServerCertificates();
            if (certificates.length > 0) {
                certificateFingerprint = sha256Fingerprint(certificates[0].getEncoded());
            }
        } catch (Exception ignored) {
            // No server certificate available; the fingerprint stays null.
        }
        InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String responseBody = stream == null ? "" : readLimited(stream);
        connection.disconnect();
        return new HttpResult(statusCode, responseBody, certificateFingerprint);
    }

    private X509TrustManager pinnedTrustManager(String expectedFingerprint) {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Missing terminal certificate");
                }
                try {
                    String currentFingerprint = sha256Fingerprint(chain[0].getEncoded());
                    if (!currentFingerprint.equals(expectedFingerprint)) {
                        throw new CertificateException("Viva Local terminal certificate fingerprint changed");
                    }
                } catch (CertificateException error) {
                    throw error;
                } catch (Exception error) {
                    throw new CertificateException(error);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private X509TrustManager certificateEnrollmentTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Missing terminal certificate");
                }
                // Used only by the local probe. The complete fingerprint is
                // returned to the caller, and pinned sessions reject changes.
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private Endpoint readEndpoint(PluginCall call) throws Exception {
        String host = call.getString("host");
        Integer port = call.getInt("port");
        Integer timeoutMs = call.getInt("timeoutMs", DEFAULT_TIMEOUT_MS);
        String certificateFingerprint = normalizeFingerprint(call.getString("certificateFingerprint"));

        if (host == null || !isPrivateIpv4(host)) {
            throw new ValidationException("host must be a private or link-local IPv4 address");
        }
        if (port == null || port < 1 || port > 65535) {
            throw new ValidationException("port must be between 1 and 65535");
        }
        if (timeoutMs < MIN_TIMEOUT_MS || timeoutMs > MAX_TIMEOUT_MS) {
            throw new ValidationException("timeoutMs is outside the allowed range");
        }
        return new Endpoint(host, port, timeoutMs, certificateFingerprint);
    }

    private boolean hasMatchingLocalSubnet(String host) throws Exception {
        byte[] destination = InetAddress.getByName(host).getAddress();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface nic = interfaces.nextElement();
            if (!nic.isUp() || nic.isLoopback()) {
                continue;
            }
            for (InterfaceAddress interfaceAddress : nic.getInterfaceAddresses()) {
                InetAddress local = interfaceAddress.getAddress();
                if (!(local instanceof Inet4Address)) {
                    continue;
                }
                short prefixLength = interfaceAddress.getNetworkPrefixLength();
                if (prefixLength < 0 || prefixLength > 32) {
                    continue;
                }
                if (sameIpv4Subnet(destination, local.getAddress(), prefixLength)) {
                    return true;
                }
            }
        }
        return false;
    }

    private Set<String> localPrivateIpv4Addresses() throws Exception {
        Set<String> addresses = new LinkedHashSet<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface nic = interfaces.nextElement();
            if (!nic.isUp() || nic.isLoopback()) {
                continue;
            }
            for (Enumeration<InetAddress> candidates = nic.getInetAddresses(); candidates.hasMoreElements(); ) {
                InetAddress candidate = candidates.nextElement();
                String address = candidate.getHostAddress();
                if (candidate instanceof Inet4Address && isPrivateIpv4(address)) {
                    addresses.add(address);
                }
            }
        }
        return addresses;
    }

    private boolean sameIpv4Subnet(byte[] first, byte[] second, int prefixLength) {
        if (first.length != 4 || second.length != 4) {
            return false;
        }
        int fullBytes = prefixLength / 8;
        int remainingBits = prefixLength % 8;
        for (int index = 0; index < fullBytes; index++) {
            if (first[index] != second[index]) {
                return false;
            }
        }
        if (remainingBits == 0) {
            return true;
        }
        int mask = (0xFF << (8 - remainingBits)) & 0xFF;
        return (first[fullBytes] & mask) == (second[fullBytes] & mask);
    }

    private boolean isPrivateIpv4(String host) throws Exception {
        if (!host.matches("^\\d{1,3}(\\.\\d{1,3}){3}$")) {
            return false;
        }
        InetAddress address = InetAddress.getByName(host);
        if (!(address instanceof Inet4Address)) {
            return false;
        }
        byte[] bytes = address.getAddress();
        int first = bytes[0] & 0xFF;
        int second = bytes[1] & 0xFF;
        return first == 10 ||
                (first == 172 && second >= 16 && second <= 31) ||
                (first == 192 && second == 168) ||
                (first == 169 && second == 254);
    }

    private String requiredSessionId(PluginCall call) throws ValidationException {
        String sessionId = call.getString("sessionId");
        if (sessionId == null || !sessionId.matches("^[A-Za-z0-9-]{1,128}$")) {
            throw new ValidationException("sessionId is invalid");
        }
        return sessionId;
    }

    private String readLimited(InputStream input) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new Exception("response exceeded the allowed size");
                }
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            input.close();
        }
    }

    private static String sha256Fingerprint(byte[] encodedCertificate) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(encodedCertificate);
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.US, "%02X", value));
        }
        return result.toString();
    }

    private String normalizeFingerprint(String fingerprint) throws ValidationException {
        if (fingerprint == null || fingerprint.trim().isEmpty()) {
            return null;
        }
        String normalized = fingerprint.replace(":", "").trim().toUpperCase(Locale.US);
        if (!normalized.matches("^[A-F0-9]{64}$")) {
            throw new ValidationException("certificateFingerprint must be SHA-256");
        }
        return normalized;
    }

    private void putOptional(JSObject object, String name, String value) {
        if (value != null && !value.isEmpty()) {
            object.put(name, value);
        }
    }

    private String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    private JSONObject validatedIsvDetails(JSObject value) throws ValidationException {
        JSONObject result = new JSONObject();
        for (String name : new String[] { "clientId", "clientSecret", "sourceCode", "terminalMerchantId" }) {
            String text = value.optString(name, null);
            if (text == null || text.isEmpty() || text.length() > 512) {
                throw new ValidationException("isvDetails." + name + " is invalid");
            }
            try {
                result.put(name, text);
            } catch (Exception error) {
                throw new ValidationException("isvDetails is invalid");
            }
        }
        Integer amount = value.optInt("amount", -1);
        if (amount < 0) {
            throw new ValidationException("isvDetails.amount is invalid");
        }
        try {
            result.put("amount", amount);
        } catch (Exception error) {
            throw new ValidationException("isvDetails.amount is invalid");
        }
        return result;
    }

    private static final class Endpoint {
        final String host;
        final int port;
        final int timeoutMs;
        final String certificateFingerprint;

        Endpoint(String host, int port, int timeoutMs, String certificateFingerprint) {
            this.host = host;
            this.port = port;
            this.timeoutMs = timeoutMs;
            this.certificateFingerprint = certificateFingerprint;
        }
    }

    private static final class ValidationException extends Exception {
        ValidationException(String message) {
            super(message);
        }
    }

    private static final class HttpResult {
        final int statusCode;
        final String body;
        final String certificateFingerprint;

        HttpResult(int statusCode, String body, String certificateFingerprint) {
            this.statusCode = statusCode;
            this.body = body;
            this.certificateFingerprint = certificateFingerprint;
        }
    }

    private static final class OfflineScope {
        final String restaurantId;
        final String userId;
        final String readerId;

        OfflineScope(String restaurantId, String userId, String readerId) {
            this.restaurantId = restaurantId;
            this.userId = userId;
            this.readerId = readerId;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof OfflineScope)) {
                return false;
            }
            OfflineScope value = (OfflineScope) other;
            return restaurantId.equals(value.restaurantId)
                    && userId.equals(value.userId)
                    && readerId.equals(value.readerId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(restaurantId, userId, readerId);
        }
    }

    private OfflineScope readOfflineScope(JSONObject value) throws ValidationException {
        return new OfflineScope(
                requiredOfflineString(value.optString("restaurantId", null), "restaurantId", 128),
                requiredOfflineString(value.optString("userId", null), "userId", 256),
                requiredOfflineString(value.optString("readerId", null), "readerId", 128));
    }

    private String requiredOfflineString(String value, String field, int maxLength) throws ValidationException {
        if (value == null || value.trim().isEmpty() || value.length() > maxLength) {
            throw new ValidationException(field + " is invalid");
        }
        return value;
    }

    private void validateOfflineCapability(JSONObject capability) throws Exception {
        if (capability.optInt("version", -1) != 1) {
            throw new ValidationException("Unsupported Viva offline capability version");
        }
        String capabilityId = requiredOfflineString(capability.optString("capabilityId", null),
                "capabilityId", 64);
        if (!capabilityId.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89aAbB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
                || capability.optInt("credentialVersion", -1) < 1
                || capability.optInt("credentialVersion", -1) > 1_000_000) {
            throw new ValidationException("Offline capability credential identity is invalid");
        }
        String currentInstallationId = Settings.Secure.getString(
                getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String installationId = requiredOfflineString(capability.optString("installationId", null),
                "installationId", 128);
        if (currentInstallationId == null || !installationId.equalsIgnoreCase(currentInstallationId)) {
            throw new ValidationException("Viva offline capability belongs to another installation");
        }
        readOfflineScope(capability);
        Endpoint endpoint = readOfflineEndpoint(capability);
        if (endpoint.certificateFingerprint == null) {
            throw new ValidationException("certificateFingerprint must be SHA-256");
        }
        requiredOfflineString(capability.optString("merchantId", null), "merchantId", 512);
        requiredOfflineString(capability.optString("isvClientId", null), "isvClientId", 512);
        requiredOfflineString(capability.optString("isvClientSecret", null), "isvClientSecret", 512);
        requiredOfflineString(capability.optString("isvSourceCode", null), "isvSourceCode", 512);
        String mode = capability.optString("feeMode", "");
        if (!mode.equals("none") && !mode.equals("fixed") && !mode.equals("percent")
                && !mode.equals("fixed_plus_percent")) {
            throw new ValidationException("feeMode is invalid");
        }
        int fixed = capability.optInt("feeFixedCents", -1);
        int percent = capability.optInt("feePercentBps", -1);
        int currency = capability.optInt("currencyCode", -1);
        if (fixed < 0 || fixed > 1_000_000 || percent < 0 || percent > 10_000 || currency != 978) {
            throw new ValidationException("Offline capability limits are invalid");
        }
        Instant issuedAt;
        Instant expiresAt;
        try {
            issuedAt = Instant.parse(capability.getString("issuedAt"));
            expiresAt = Instant.parse(capability.getString("expiresAt"));
        } catch (Exception error) {
            throw new ValidationException("Viva offline capability validity window is invalid");
        }
        Instant now = Instant.now();
        if (!expiresAt.isAfter(issuedAt) || issuedAt.toEpochMilli() > now.toEpochMilli() + MAX_OFFLINE_CLOCK_SKEW_MS) {
            throw new ValidationException("Viva offline capability validity window is invalid");
        }
        if (!expiresAt.isAfter(now)) {
            throw new ValidationException("Viva offline capability has expired");
        }
    }

    private Endpoint readOfflineEndpoint(JSONObject capability) throws Exception {
        String host = capability.optString("host", null);
        int port = capability.optInt("port", -1);
        String fingerprint = normalizeFingerprint(capability.optString("certificateFingerprint", null));
        if (host == null || !isPrivateIpv4(host)) {
            throw new ValidationException("host must be a private or link-local IPv4 address");
        }
        if (port < 1 || port > 65535) {
            throw new ValidationException("port must be between 1 and 65535");
        }
        return new Endpoint(host, port, DEFAULT_TIMEOUT_MS, fingerprint);
    }

    private String offlineCapabilityAccount(OfflineScope scope) throws Exception {
        String target = scope.restaurantId + '\u0000' + scope.userId + '\u0000' + scope.readerId;
        return sha256Hex(target.getBytes(StandardCharsets.UTF_8)).toLowerCase(Locale.US);
    }

    private SharedPreferences offlinePreferences() {
        return getContext().getSharedPreferences(OFFLINE_PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey getOrCreateOfflineCapabilityKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey(OFFLINE_KEY_ALIAS, null);
        if (existing != null) {
            return existing;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        KeyGenParameterSpec key = new KeyGenParameterSpec.Builder(OFFLINE_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build();
        generator.init(key);
        return generator.generateKey();
    }

    private void encryptOfflineCapability(String account, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateOfflineCapabilityKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        String record = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "."
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        if (!offlinePreferences().edit().putString(account, record).commit()) {
            throw new Exception("Secure offline capability storage is unavailable");
        }
    }

    private JSONObject decryptOfflineCapability(OfflineScope scope) throws Exception {
        String account = offlineCapabilityAccount(scope);
        String record = offlinePreferences().getString(account, null);
        if (record == null) {
            return null;
        }
        String[] parts = record.split("\\.", 2);
        if (parts.length != 2) {
            throw new Exception("Stored offline capability could not be decrypted");
        }
        try {
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateOfflineCapabilityKey(), new GCMParameterSpec(128, iv));
            JSONObject capability = new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
            if (!readOfflineScope(capability).equals(scope)) {
                throw new Exception("Stored offline capability scope changed");
            }
            return capability;
        } catch (Exception error) {
            throw new Exception("Stored offline capability could not be decrypted", error);
        }
    }

    private void deleteOfflineCapability(OfflineScope scope) throws Exception {
        if (!offlinePreferences().edit().remove(offlineCapabilityAccount(scope)).commit()) {
            throw new Exception("Secure offline capability storage is unavailable");
        }
    }

    private JSObject offlineCapabilityStatus(JSONObject capability) {
        JSObject status = new JSObject();
        status.put("available", true);
        status.put("capabilityId", capability.optString("capabilityId", null));
        status.put("credentialVersion", capability.optInt("credentialVersion"));
        status.put("expiresAt", capability.optString("expiresAt", null));
        return status;
    }

    private JSObject unavailableOfflineCapability(String reason) {
        JSObject status = new JSObject();
        status.put("available", false);
        status.put("reason", reason);
        return status;
    }

    private int offlineFeeAmount(JSONObject capability, int amountCents) {
        int fee = 0;
        String mode = capability.optString("feeMode", "none");
        int percentageFee = Math.round((long) capability.optInt("feePercentBps", 0) * amountCents / 10_000f);
        switch (mode) {
            case "fixed":
                fee = capability.optInt("feeFixedCents", 0);
                break;
            case "percent":
                fee = percentageFee;
                break;
            case "fixed_plus_percent":
                fee = capability.optInt("feeFixedCents", 0) + percentageFee;
                break;
            default:
                fee = 0;
                break;
        }
        return Math.min(amountCents, Math.max(0, fee));
    }

    private static String sha256Hex(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(data);
        StringBuilder builder = new StringBuilder();
        for (byte value : hash) {
            builder.append(String.format(Locale.US, "%02X", value));
        }
        return builder.toString();
    }
}
