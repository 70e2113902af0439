/*
 * Stand-in for the network diagnosis module, which is not in this tree and no registry serves.
 */
package com.galnotra.sdk.llhdiagnosis;

public class LLHDiagnosisUserInfo {
    final String uid;
    final String channel;

    public LLHDiagnosisUserInfo(String uid, String channel) {
        this.uid = uid;
        this.channel = channel;
    }
}
