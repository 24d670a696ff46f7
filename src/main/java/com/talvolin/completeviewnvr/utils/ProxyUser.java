package com.talvolin.completeviewnvr.utils;

import java.util.Map;

/**
 * The proxy's account of the user the app signs in as: which child servers it may see, the
 * names to show for the proxy and its children, and whether the children are listed one by one.
 * isDisabled and customAuthErrorMessage are not used.
 */
public class ProxyUser {

    private final long[] serverIds;
    private final String proxyServerDisplayName;
    private final Map<Long, String> serverDisplayNames;
    private final boolean displayServerDetails;

    public ProxyUser(long[] serverIds, boolean isDisabled, String proxyServerDisplayName,
            Map<Long, String> serverDisplayNames, boolean displayServerDetails,
            String customAuthErrorMessage) {
        this.serverIds = serverIds;
        this.proxyServerDisplayName = proxyServerDisplayName;
        this.serverDisplayNames = serverDisplayNames;
        this.displayServerDetails = displayServerDetails;
    }

    public long[] getAllowedServers() {
        return serverIds;
    }

    public String getDisplayName() {
        return proxyServerDisplayName;
    }

    public Map<Long, String> getServerDisplayNames() {
        return serverDisplayNames;
    }

    public boolean displayServerDetails() {
        return displayServerDetails;
    }
}
