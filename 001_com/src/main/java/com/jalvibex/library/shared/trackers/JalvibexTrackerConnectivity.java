/*
 * Keeps a process-wide, continuously updated picture of the device's networks. A
 * ConnectivityManager snapshot is taken at construction, and a registered NetworkCallback then
 * keeps it current, updating three shared collections keyed by an int network id: Network objects,
 * NetworkInfo wrappers of the latest capabilities and link properties, and the ids counted as
 * having internet. Internet availability is derived from whether that id set is empty. Listeners
 * hear about internet, per-network availability and per-network property changes. Public getters
 * read the cached collections, optionally rescanning first, and reset empties them.
 */
package com.jalvibex.library.shared.trackers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Parcel;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Singleton whose private constructor does all setup, so the first getInstance call performs the
 * initial scan and callback registration.
 */
public final class JalvibexTrackerConnectivity extends JalvibexTrackerBase<JalvibexTrackerConnectivity.ConnectivityListener>
{
    private static final String TAG = "JalvibexTrackerConnectivity";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile JalvibexTrackerConnectivity instance = null;

    /**
     * Guards only the lazy ConnectivityManager lookup; registerNetworkCallback synchronizes on
     * this instead.
     */
    private final Object lock = new Object();
    private volatile ConnectivityManager connectivityManager;
    /**
     * Set before the registration attempt, so a registration that throws still counts as done
     * unless force is passed.
     */
    private volatile boolean callbackRegistered = false;
    /**
     * Cached result read without locking by isInternetConnectionAvailable; written only by the
     * constructor, updateInternetAvailability and reset.
     */
    private volatile boolean internetAvailable = false;

    /**
     * Raw maps keyed by the Integer from getNetworkId; being concurrent they allow unlocked single
     * reads, while bulk rebuilds and scans synchronize on networks.
     */
    final Map networks;
    final Map networkInfos;
    /**
     * Ids whose capabilities pass hasInternetCapability in callbacks, or only
     * NET_CAPABILITY_INTERNET after a fillNetworks scan; emptiness decides internet availability.
     */
    final Set internetNetworkIds;

    private JalvibexTrackerConnectivity()
    {
        super();

        networks = new ConcurrentHashMap();
        networkInfos = new ConcurrentHashMap();
        internetNetworkIds = Collections.synchronizedSet(new HashSet());

        // Scan first so the maps hold current networks before callbacks start arriving, then
        // register, then queue another scan on workHandler to catch networks that changed in
        // between.
        fillNetworks();
        registerNetworkCallback(false);
        workHandler.post(this::fillNetworks);

        // Seeds the cached flag from the active network, so the first updateInternetAvailability
        // call compares against this value.
        internetAvailable = isConnected();

        initialized = true;
    }

    public static JalvibexTrackerConnectivity getInstance()
    {
        // Double-checked locking: the unsynchronized check avoids locking once the instance
        // exists, and the inner check stops two threads from both constructing it.
        if (instance == null)
        {
            synchronized (JalvibexTrackerConnectivity.class)
            {
                if (instance == null)
                {
                    instance = new JalvibexTrackerConnectivity();
                }
            }
        }
        return instance;
    }

    private ConnectivityManager getConnectivityManager()
    {
        if (connectivityManager != null) return connectivityManager;

        synchronized (lock)
        {
            // Rechecked under the lock because another thread may have set the field between the
            // first check and acquiring the lock.
            if (connectivityManager != null) return connectivityManager;

            Context ctx = getContext();
            // Nothing is cached on a null context, so a later call retries the lookup.
            if (ctx == null)
            {
                JalvibexLogger.w(TAG, "getConnectivityManager: context is null");
                return null;
            }

            try
            {
                connectivityManager =
                        (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            catch (Exception ex)
            {
                JalvibexLogger.e(TAG, "Failed to obtain ConnectivityManager", ex);
            }

            return connectivityManager;
        }
    }

    private synchronized void registerNetworkCallback(boolean force)
    {
        // force allows registering again even when a registration has already happened.
        if (callbackRegistered && !force) return;

        final ConnectivityManager cm = getConnectivityManager();

        if (cm == null)
        {
            JalvibexLogger.w(TAG, "registerNetworkCallback: ConnectivityManager is unavailable");
            return;
        }

        callbackRegistered = true;

        try
        {
            final NetworkRequest.Builder builder = new NetworkRequest.Builder();

            // A request listing several transports matches a network with any one of them;
            // removing NOT_VPN, which the builder includes by default, lets VPN networks match
            // too.
            builder
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .addTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                    .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);

            // On API 31 and above, also asks to match networks whose use is limited to other uids.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                builder.setIncludeOtherUidNetworks(true);
            }

            cm.registerNetworkCallback(builder.build(), networkCallback);
        }
        catch (Throwable tr)
        {
            JalvibexLogger.e(TAG, "Failed to register network callbacks", tr);
        }
    }

    private void fillNetworks()
    {
        final ConnectivityManager cm = getConnectivityManager();

        if (cm == null)
        {
            JalvibexLogger.w(TAG, "fillNetworks: ConnectivityManager is unavailable");
            return;
        }

        // Locks are always taken in this order, networks and then internetNetworkIds; any new code
        // holding both should keep it.
        synchronized (networks)
        {
            synchronized (internetNetworkIds)
            {
                try
                {
                    // All three collections are emptied before the rebuild, so a throw midway
                    // leaves only the networks read so far.
                    networks.clear();
                    networkInfos.clear();
                    internetNetworkIds.clear();

                    final Network[] nws = cm.getAllNetworks();

                    for (Network nw: nws)
                    {
                        final int nwId = getNetworkId(nw);
                        final NetworkCapabilities nwc = cm.getNetworkCapabilities(nw);
                        final LinkProperties lp = cm.getLinkProperties(nw);

                        networks.put(nwId, nw);
                        networkInfos.put(nwId, NetworkInfo.create(nwId, nwc, lp));

                        // Only NET_CAPABILITY_INTERNET is checked here, not VALIDATED, so an
                        // unvalidated network counts until its next capability callback
                        // re-evaluates it.
                        if (nwc != null && nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        {
                            internetNetworkIds.add(nwId);
                        }
                    }
                }
                catch (Throwable tr)
                {
                    JalvibexLogger.e(TAG, "Failed to fill active networks", tr);
                }
            }
        }
    }

    private boolean isInternetCapableNetwork(final Network nw)
    {
        if (nw == null) return false;

        final ConnectivityManager cm = getConnectivityManager();

        if (cm == null)
        {
            JalvibexLogger.w(TAG, "isInternetCapableNetwork: ConnectivityManager is unavailable");
            return false;
        }

        final NetworkCapabilities nwc = cm.getNetworkCapabilities(nw);
        return hasInternetCapability(nwc);
    }

    private static boolean hasInternetCapability(final NetworkCapabilities nwc)
    {
        // Null capabilities, for example from a network that has already gone, count as no
        // internet.
        if (nwc == null) return false;

        // VALIDATED exists only from API 23, so older versions treat it as present. On API 23, a
        // network with INTERNET but without VALIDATED returns false.
        final boolean hasValidated = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) :
                true;

        return hasValidated && nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private boolean isConnected()
    {
        final ConnectivityManager cm = getConnectivityManager();

        if (cm == null)
        {
            JalvibexLogger.w(TAG, "isConnected: ConnectivityManager is unavailable");
            return false;
        }

        // From API 23, asks whether the active network has validated internet; older versions fall
        // back to the deprecated NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final Network nw = cm.getActiveNetwork();
            if (nw == null) return false;

            return isInternetCapableNetwork(nw);
        }
        else
        {
            try
            {
                final android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null) return false;
                return ni.isConnected();
            }
            catch (Exception ex)
            {
                JalvibexLogger.e(TAG, "Failed to check internet connection in fallback", ex);
                return false;
            }
        }
    }

    private void notifyInternetAvailabilityChanged(boolean available)
    {
        // Returns before fetching any listener list when nobody is listening; otherwise plain
        // listeners are called first, then bound ones.
        if (!hasListeners() && !hasBoundListeners()) return;

        for (ConnectivityListener pl: getListeners())
        {
            pl.onInternetAvailabilityChanged(available);
        }

        for (ConnectivityListener pl: getBoundListeners())
        {
            pl.onInternetAvailabilityChanged(available);
        }
    }

    private void notifyNetworkAvailabilityChanged(final Network nw, boolean available)
    {
        if (!hasListeners() && !hasBoundListeners()) return;

        for (ConnectivityListener pl: getListeners())
        {
            pl.onNetworkAvailabilityChanged(nw, available);
        }

        for (ConnectivityListener pl: getBoundListeners())
        {
            pl.onNetworkAvailabilityChanged(nw, available);
        }
    }

    private void updateInternetAvailability()
    {
        final boolean available;

        // The compare and update happen under the set's lock, so two concurrent callers cannot
        // both report the same flip. For example, when the set goes from {100} to empty, the flag
        // changes from true to false and is notified once. A second call with the set still empty
        // returns early.
        synchronized (internetNetworkIds)
        {
            available = !internetNetworkIds.isEmpty();

            if (available == internetAvailable) return;

            internetAvailable = available;
        }

        // Listeners are called outside the lock so a slow listener cannot block callback threads
        // that are updating the set.
        notifyInternetAvailabilityChanged(available);
    }

    private void notifyNetworkChanged(final Network nw, final NetworkInfo nwi)
    {
        if (!hasListeners() && !hasBoundListeners()) return;

        for (ConnectivityListener pl: getListeners())
        {
            pl.onNetworkChanged(nw, nwi);
        }

        for (ConnectivityListener pl: getBoundListeners())
        {
            pl.onNetworkChanged(nw, nwi);
        }
    }

    /**
     * Mutable holder of a network's latest capabilities and link properties. The instance stored
     * in networkInfos is updated in place, so a reference handed to listeners reflects later
     * changes.
     */
    public static final class NetworkInfo
    {
        private final int networkId;

        private NetworkCapabilities networkCapabilities;
        private LinkProperties linkProperties;

        NetworkInfo(int nwId)
        {
            networkId = nwId;
        }

        static NetworkInfo create(int nwId,
                                  NetworkCapabilities nwc,
                                  LinkProperties lp)
        {
            final NetworkInfo nwi = new NetworkInfo(nwId);
            nwi.setNetworkCapabilities(nwc);
            nwi.setLinkProperties(lp);
            return nwi;
        }

        /**
         * Checks transports in a fixed priority order and returns the first match. A Wi-Fi network
         * carried over a VPN has both transports and reports "wifi" because VPN is checked last.
         * Below API 26, only VPN is tried after Bluetooth.
         */
        private static String getNetworkType(final NetworkCapabilities nwc)
        {
            String type = "unknown";

            if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            {
                type = "ethernet";
            }
            else
                if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    type = "wifi";
                }
                else
                    if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    {
                        type = "cellular";
                    }
                    else
                        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
                        {
                            type = "bluetooth";
                        }
                        else
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            {
                                if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
                                {
                                    type = "wifi_aware";
                                }
                                else
                                    if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
                                    {
                                        type = "lowpan";
                                    }
                                    else
                                        if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                                        {
                                            type = "vpn";
                                        }
                            }
            else
            {
                if (nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                {
                    type = "vpn";
                }
            }

            return type;
        }

        /**
         * Null is ignored, so a partial update keeps the earlier value rather than clearing it.
         */
        void setNetworkCapabilities(NetworkCapabilities nwc)
        {
            if (nwc == null) return;
            networkCapabilities = nwc;
        }

        void setLinkProperties(LinkProperties lp)
        {
            if (lp == null) return;
            linkProperties = lp;
        }

        public int getNetworkId()
        {
            return networkId;
        }

        @Nullable
        public NetworkCapabilities getNetworkCapabilities()
        {
            return networkCapabilities;
        }

        @Nullable
        public LinkProperties getLinkProperties()
        {
            return linkProperties;
        }

        @NonNull
        public Map<String, Object> toMap(boolean useArray)
        {
            // useArray chooses ArrayMap, compact for small maps, over HashMap; either way, keys
            // are added only for values that are known.
            Map<String, Object> nwMap = useArray ? new ArrayMap<>() : new HashMap<>();

            nwMap.put("network_id", networkId);

            final NetworkCapabilities nwc = networkCapabilities;
            final LinkProperties lp = linkProperties;

            if (nwc != null)
            {
                nwMap.put("network_type", getNetworkType(nwc));
                nwMap.put("vpn_active", nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                nwMap.put("has_internet", nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    nwMap.put("validated", nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                }
                
                // Each optional read has its own try, so one failing read drops only its own key.
                // Bandwidths are included only when positive.
                try
                {
                    final int downstreamBps = nwc.getLinkDownstreamBandwidthKbps();
                    if (downstreamBps > 0)
                    {
                        nwMap.put("link_downstream_kbps", downstreamBps);
                    }
                }
                catch (Throwable ignored) {}
                
                try
                {
                    final int upstreamBps = nwc.getLinkUpstreamBandwidthKbps();
                    if (upstreamBps > 0)
                    {
                        nwMap.put("link_upstream_kbps", upstreamBps);
                    }
                }
                catch (Throwable ignored) {}
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    try
                    {
                        final int strength = nwc.getSignalStrength();
                        // Integer.MIN_VALUE is the platform's unspecified signal strength, so the
                        // key is omitted in that case.
                        if (strength != Integer.MIN_VALUE)
                        {
                            nwMap.put("signal_strength", strength);
                        }
                    }
                    catch (Throwable ignored) {}
                }
            }

            if (lp != null)
            {
                final String ifName = lp.getInterfaceName();
                if (ifName != null)
                {
                    nwMap.put("interface_name", ifName);
                }
                
                try
                {
                    final List<String> dnsServers = new ArrayList<>();
                    final List<InetAddress> dns = lp.getDnsServers();
                    // Null addresses and addresses without a host string are skipped, and the key
                    // is added only if at least one server remains.
                    for (InetAddress addr : dns)
                    {
                        if (addr == null) continue;
                        final String host = addr.getHostAddress();
                        if (host != null)
                        {
                            dnsServers.add(host);
                        }
                    }
                    
                    if (!dnsServers.isEmpty())
                    {
                        nwMap.put("dns_servers", dnsServers);
                    }
                }
                catch (Throwable ignored) {}
            }

            return nwMap;
        }
    }

    public interface ConnectivityListener
    {
        /**
         * Every callback has an empty default, so listeners override only the events they need.
         */
        default void onInternetAvailabilityChanged(boolean available) { }
        default void onNetworkAvailabilityChanged(@NonNull final Network nw, boolean available) { }
        default void onNetworkChanged(@NonNull final Network nw, @NonNull final NetworkInfo nwi) { }
    }

    private NetworkInfo getOrCreateNetworkInfo(final int nwId)
    {
        NetworkInfo nwi;

        // On API 24 and above, computeIfAbsent on the ConcurrentHashMap creates and inserts
        // atomically. Older versions use a get and then put a new NetworkInfo under the map's
        // monitor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            nwi  = (NetworkInfo)networkInfos.computeIfAbsent(nwId, (Function<Integer, NetworkInfo>)NetworkInfo::new);
        }
        else
        {
            nwi = (NetworkInfo)networkInfos.get(nwId);
            if (nwi == null)
            {
                synchronized (networkInfos)
                {
                    nwi  = new NetworkInfo(nwId);
                    networkInfos.put(nwId, nwi);
                }
            }
        }

        return nwi;
    }

    private void handleCapabilitiesChanged(final Network nw,
                                           final NetworkCapabilities nwCaps)
    {
        final int nwId = getNetworkId(nw);

        // Membership is re-evaluated on every capability change, so a network that loses VALIDATED
        // leaves the internet set.
        if (hasInternetCapability(nwCaps))
        {
            internetNetworkIds.add(nwId);
        }
        else
        {
            internetNetworkIds.remove(nwId);
        }

        networks.put(nwId, nw);

        final NetworkInfo nwi = getOrCreateNetworkInfo(nwId);
        nwi.setNetworkCapabilities(nwCaps);
        
        // Listeners receive the network change before the internet availability update that may
        // result from it.
        notifyNetworkChanged(nw, nwi);
        updateInternetAvailability();
    }

    private void handleLinkPropertiesChanged(Network nw, LinkProperties lp)
    {
        final int nwId = getNetworkId(nw);

        // Link property changes never touch internetNetworkIds, so they cannot change internet
        // availability.
        networks.put(nwId, nw);

        final NetworkInfo nwi = getOrCreateNetworkInfo(nwId);
        nwi.setLinkProperties(lp);

        notifyNetworkChanged(nw, nwi);
    }

    /**
     * Replaces any existing info with a fresh one built from current queries. The availability
     * notification still fires when the manager is missing or the query throws.
     */
    private void onNetworkAvailable(final Network nw)
    {
        final ConnectivityManager cm = getConnectivityManager();

        if (cm != null)
        {
            try
            {
                final int nwId = getNetworkId(nw);
                final NetworkCapabilities caps = cm.getNetworkCapabilities(nw);
                final LinkProperties lp = cm.getLinkProperties(nw);

                networks.put(nwId, nw);
                networkInfos.put(nwId, NetworkInfo.create(nwId, caps, lp));
            }
            catch (Throwable tr)
            {
                JalvibexLogger.e(TAG, "Failed to get network capabilities", tr);
            }
        }

        notifyNetworkAvailabilityChanged(nw, true);
    }

    private void onNetworkLost(final Network nw)
    {
        final int nwId = getNetworkId(nw);

        // Removes the id from all three collections; availability is recomputed before listeners
        // hear that the network was lost.
        networks.remove(nwId);
        networkInfos.remove(nwId);
        internetNetworkIds.remove(nwId);

        updateInternetAvailability();
        notifyNetworkAvailabilityChanged(nw, false);
    }

    // The network id is the first int written when the Network is parcelled
    private static int getNetworkId(final Network nw)
    {
        // A failure returns -1, so every network whose id cannot be read shares the key -1. The
        // finally block returns the parcel to the pool on both paths.
        Parcel parcel = null;

        try
        {
            parcel = Parcel.obtain();
            nw.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.readInt();
        }
        catch (Throwable tr)
        {
            JalvibexLogger.e(TAG, "Failed to get network id", tr);
            return -1;
        }
        finally
        {
            if (parcel != null) parcel.recycle();
        }
    }

    /**
     * Each override only forwards to the matching handler, so all state changes from callbacks go
     * through the methods above.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network nw)
        {
            onNetworkAvailable(nw);
        }

        @Override
        public void onLost(Network nw)
        {
            onNetworkLost(nw);
        }

        @Override
        public void onCapabilitiesChanged(Network nw, NetworkCapabilities nwCaps)
        {
            handleCapabilitiesChanged(nw, nwCaps);
        }

        @Override
        public void onLinkPropertiesChanged(Network nw, LinkProperties lp)
        {
            handleLinkPropertiesChanged(nw, lp);
        }
    };

    /**
     * Returns the cached flag without querying the system.
     */
    public boolean isInternetConnectionAvailable()
    {
        return internetAvailable;
    }

    @Nullable
    public Network[] getActiveNetworks(boolean refresh)
    {
        // refresh rescans synchronously on the caller's thread. An empty map yields null rather
        // than an empty array.
        if (refresh) fillNetworks();
        if (networks.isEmpty()) return null;

        synchronized (networks)
        {
            return (Network[])networks.values().toArray(new Network[0]);
        }
    }

    @Nullable
    public NetworkCapabilities[] getActiveNetworksCapabilities(boolean refresh)
    {
        if (refresh) fillNetworks();
        if (networkInfos.isEmpty()) return null;

        synchronized (networks)
        {
            // Entries whose capabilities were never set contribute null elements to the returned
            // array.
            final List<NetworkCapabilities> capabilities = new ArrayList<>(networkInfos.size());

            Iterator<NetworkInfo> infoIterator = networkInfos.values().iterator();
            while (infoIterator.hasNext())
            {
                final NetworkInfo ni = infoIterator.next();
                capabilities.add(ni.networkCapabilities);
            }

            return capabilities.toArray(new NetworkCapabilities[0]);
        }
    }

    @Nullable
    public Network getNetworkWithCapability(int capability)
    {
        synchronized (networks)
        {
            // Returns the first match in the map's iteration order, which ConcurrentHashMap does
            // not define, so with several matching networks the choice is arbitrary. Each lookup
            // re-derives the id through getNetworkId.
            for (Network nw: (Collection<Network>)networks.values())
            {
                NetworkCapabilities cap = getNetworkCapabilities(nw);
                if (cap == null) continue;
                if (cap.hasCapability(capability)) return nw;
            }
        }

        return null;
    }

    @Nullable
    public Network getNetworkWithTransport(int transport)
    {
        synchronized (networks)
        {
            for (Network nw: (Collection<Network>)networks.values())
            {
                NetworkCapabilities cap = getNetworkCapabilities(nw);
                if (cap == null) continue;
                if (cap.hasTransport(transport)) return nw;
            }
        }

        return null;
    }

    @Nullable
    public NetworkCapabilities getNetworkCapabilities(@NonNull Network nw)
    {
        final NetworkInfo nwi = (NetworkInfo)networkInfos.get(getNetworkId(nw));
        return nwi != null ? nwi.networkCapabilities : null;
    }

    @Nullable
    public NetworkInfo getDataNetwork()
    {
        final ConnectivityManager cm = getConnectivityManager();
        if (cm == null) return null;

        // From API 23, the active network's cached info is returned, and this is null if that
        // network is not cached. Without an active network, or below API 23, the first id the
        // internet set yields is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            final Network nw = cm.getActiveNetwork();
            if (nw != null)
            {
                return (NetworkInfo)networkInfos.get(getNetworkId(nw));
            }
        }

        for (Iterator it = internetNetworkIds.iterator(); it.hasNext();)
        {
            // The loop body returns on its first pass, so at most one element is ever read.
            return (NetworkInfo)networkInfos.get(it.next());
        }

        return null;
    }

    @Override
    public void reset(boolean universal)
    {
        // The network callback stays registered, so later events start filling the collections
        // again after they are cleared.
        super.reset(universal);

        networks.clear();
        networkInfos.clear();
        internetNetworkIds.clear();

        internetAvailable = false;
    }
}
