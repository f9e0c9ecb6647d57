package com.norvinor.sdk.model;

public class Constant {
    // Not final, so that a test or the example can point the lookup at a server on this machine.
    public static String REQUEST_SERVER_ADDRESS_URL = "https://sdk.server-host.example/Api/ServerAddress.aspx";
    /**
     * Reaches the server as the VersionCode field of each post.
     */
    public static final int SDK_VERSION_CODE = 1;
}
