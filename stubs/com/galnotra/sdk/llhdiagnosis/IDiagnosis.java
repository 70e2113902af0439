/*
 * Stand-in for the network diagnosis module, which is not in this tree and no registry serves.
 */
package com.galnotra.sdk.llhdiagnosis;

public interface IDiagnosis {

    /** What a TCP ping connects to, how often, and what it sends once connected. */
    class TCPPingRequest {
        final String domain;
        final int port;
        final int maxTimes;
        final int timeout;
        final String payload;

        public TCPPingRequest(String domain, int port, int maxTimes, int timeout, String payload) {
            this.domain = domain;
            this.port = port;
            this.maxTimes = maxTimes;
            this.timeout = timeout;
            this.payload = payload;
        }
    }
}
