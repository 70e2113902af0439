/*
 * Stand-in for the network diagnosis module, which is not in this tree and no registry serves.
 */
package com.galnotra.sdk.llhdiagnosis;

/**
 * Gets the outcome of one diagnosis: a JSON result, or null and an error message.
 */
public interface LLHNetworkDiagnosisCallback {
    void onComplete(String result, String error);
}
