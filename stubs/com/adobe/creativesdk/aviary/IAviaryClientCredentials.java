// Stand-in for the Adobe Creative SDK (not served by any registry): the app's client credentials.
package com.adobe.creativesdk.aviary;

public interface IAviaryClientCredentials {
    String getClientID();

    String getClientSecret();

    String getBillingKey();
}
