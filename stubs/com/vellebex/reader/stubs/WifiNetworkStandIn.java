package com.vellebex.reader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * STAND-IN for the phone's Wi-Fi network, which Robolectric lacks: a Network that reports Wi-Fi
 * (not VPN) and opens its URLs on this JVM, so the app's HTTPS calls reach the stand-in desktop.
 * Its link address is the desktop's address on a /24, so discovery probes go to that subnet's
 * broadcast address.
 */
public final class WifiNetworkStandIn extends Network {
    private WifiNetworkStandIn() {
        super(4790);
    }

    @Override public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    /** Makes this network the device's only one, on the given private address. */
    public static void install(Context context, String ip) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        WifiNetworkStandIn network = new WifiNetworkStandIn();
        shadow.clearAllNetworks();
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadow.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        shadow.setLinkProperties(network, link);
    }
}
