package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * The mobile score sent with broadcast type 47.
 */
public class MobileScoreInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
