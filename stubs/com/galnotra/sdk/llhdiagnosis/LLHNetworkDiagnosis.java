/*
 * Stand-in for the network diagnosis module, which is not in this tree and no registry serves.
 * Each diagnosis runs on a thread of its own with what the JVM can do (an HTTP request, a timed
 * TCP connect, a name lookup, a reachability probe) and reports a JSON result to its callback.
 * The module is valid once it has a policy domain; actions waiting for that run then.
 */
package com.galnotra.sdk.llhdiagnosis;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LLHNetworkDiagnosis {

    public static final LLHNetworkDiagnosis INSTANCE = new LLHNetworkDiagnosis();

    private interface Diagnosis {
        JSONObject run() throws Exception;
    }

    private final Map<String, Runnable> pending = new LinkedHashMap<>();
    private volatile String policyDomain;
    private volatile LLHDiagnosisUserInfo userInfo;
    private volatile boolean multiplePortsDetect;

    public boolean isValid() {
        return policyDomain != null && !policyDomain.isEmpty();
    }

    /** Runs action now when valid, else once the module becomes valid; a later action under the same key replaces it. */
    public void runWhenValid(String key, Runnable action) {
        synchronized (pending) {
            if (!isValid()) {
                pending.put(key, action);
                return;
            }
        }
        action.run();
    }

    public void cancelPending(String key) {
        synchronized (pending) {
            pending.remove(key);
        }
    }

    public void setPolicyDomain(String domain) {
        List<Runnable> ready = new ArrayList<>();
        synchronized (pending) {
            policyDomain = domain;
            if (isValid()) {
                ready.addAll(pending.values());
                pending.clear();
            }
        }
        for (Runnable action : ready) {
            action.run();
        }
    }

    public void setUserInfo(LLHDiagnosisUserInfo info) {
        userInfo = info;
    }

    public void setMultiplePortsDetect(boolean enable) {
        multiplePortsDetect = enable;
    }

    public void http(String url, LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            long start = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int status = connection.getResponseCode();
                return new JSONObject().put("url", url).put("status", status).put("time_ms", millisSince(start));
            } finally {
                connection.disconnect();
            }
        });
    }

    /** Reports the tag with the user and policy that diagnoses under it carry. */
    public void tag(String tag, LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            LLHDiagnosisUserInfo info = userInfo;
            return new JSONObject().put("tag", tag)
                    .put("uid", info != null ? info.uid : JSONObject.NULL)
                    .put("channel", info != null ? info.channel : JSONObject.NULL)
                    .put("policy_domain", isValid() ? policyDomain : JSONObject.NULL);
        });
    }

    public void ping(String domain, int size, int maxTimes, int timeout, LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            InetAddress address = InetAddress.getByName(domain);
            int received = 0;
            long total = 0;
            for (int i = 0; i < maxTimes; i++) {
                long start = System.nanoTime();
                if (address.isReachable(timeout)) {
                    received++;
                    total += millisSince(start);
                }
            }
            return new JSONObject().put("host", domain).put("ip", address.getHostAddress()).put("size", size)
                    .put("sent", maxTimes).put("received", received)
                    .put("avg_ms", received > 0 ? total / received : -1);
        });
    }

    public void tcpPing(IDiagnosis.TCPPingRequest request, LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            int connected = 0;
            long total = 0;
            for (int i = 0; i < request.maxTimes; i++) {
                long start = System.nanoTime();
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(request.domain, request.port), request.timeout);
                    if (request.payload != null) {
                        OutputStream out = socket.getOutputStream();
                        out.write(request.payload.getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                    connected++;
                    total += millisSince(start);
                } catch (java.io.IOException refusedOrTimedOut) {
                    // counted as a failed attempt
                }
            }
            return new JSONObject().put("host", request.domain).put("port", request.port)
                    .put("sent", request.maxTimes).put("connected", connected).put("reachable", connected > 0)
                    .put("avg_ms", connected > 0 ? total / connected : -1)
                    .put("multiple_ports", multiplePortsDetect);
        });
    }

    public void mtr(String domain, LLHNetworkDiagnosisCallback cb) {
        mtr(domain, 30, 1, 1, MtrProtocol.ALL, 1000, cb);
    }

    /** The hop count is the smallest TTL at which the host answers a reachability probe. */
    public void mtr(String domain, int maxTTL, int maxPaths, int maxTimes, MtrProtocol protocol, int timeout,
                    LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            InetAddress address = InetAddress.getByName(domain);
            int hops = -1;
            for (int ttl = 1; ttl <= maxTTL && hops < 0; ttl++) {
                for (int i = 0; i < Math.max(1, maxTimes) && hops < 0; i++) {
                    if (address.isReachable(null, ttl, timeout)) {
                        hops = ttl;
                    }
                }
            }
            return new JSONObject().put("host", domain).put("ip", address.getHostAddress())
                    .put("protocol", protocol.name()).put("max_ttl", maxTTL).put("max_paths", maxPaths)
                    .put("hops", hops).put("reached", hops > 0);
        });
    }

    /** Looks the name up with the system resolver; types A and AAAA. */
    public void dns(String nameServer, String domain, String type, int timeout, LLHNetworkDiagnosisCallback cb) {
        async(cb, () -> {
            if (nameServer != null && !nameServer.isEmpty()) {
                throw new UnsupportedOperationException("only the system resolver can be asked here");
            }
            if (!"A".equalsIgnoreCase(type) && !"AAAA".equalsIgnoreCase(type)) {
                throw new UnsupportedOperationException("record type " + type);
            }
            JSONArray answers = new JSONArray();
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if ("AAAA".equalsIgnoreCase(type) ? address instanceof Inet6Address : address instanceof Inet4Address) {
                    answers.put(address.getHostAddress());
                }
            }
            return new JSONObject().put("domain", domain).put("type", type).put("answers", answers);
        });
    }

    private static void async(LLHNetworkDiagnosisCallback cb, Diagnosis diagnosis) {
        new Thread(() -> {
            JSONObject result;
            try {
                result = diagnosis.run();
            } catch (Exception e) {
                cb.onComplete(null, e.toString());
                return;
            }
            cb.onComplete(result.toString(), null);
        }, "llh_diagnosis").start();
    }

    private static long millisSince(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }
}
