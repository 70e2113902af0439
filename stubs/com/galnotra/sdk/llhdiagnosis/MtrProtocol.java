/*
 * Stand-in for the network diagnosis module, which is not in this tree and no registry serves.
 */
package com.galnotra.sdk.llhdiagnosis;

public enum MtrProtocol {
    ICMP,
    UDP,
    ALL
}
