package org.telbelor.greenpower;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * TrafficMonitor <br>
 * Samples the traffic counters of the network interfaces and tells whether there is traffic above the configured threshold.
 */
public final class TrafficMonitor {

    private String logTag;
    /**
     * Holds the snapshots taken by sample(). Null means no sample yet, and hasTraffic then
     * reports traffic.
     */
    private Vector interfaces;
    private final AppSettings settings;

    public TrafficMonitor(AppSettings settings) {
        this.logTag = getClass().getSimpleName();
        this.settings = settings;
    }

    /**
     * Returns a long representing a traffic statistic for an interface.
     * 
     * @param iname
     *            name of the interface (ex: eth0, wlan0, tiwlan0, rmnet0, etc).
     * @param file
     *            path to the file in the Linux virtual system containing the statistic. Must start with a slash. Examples are
     *            "/statistics/tx_bytes" or "/statistics/rx_packets".
     * @return the requested statistic, or 0 if there was an error.
     */
    private static long readStat(final String iname, final String file) {
        final StringBuilder fname = new StringBuilder();
        // For example "wlan0" and "/statistics/rx_bytes" give
        // "/sys/class/net/wlan0/statistics/rx_bytes".
        fname.append("/sys/class/net/").append(iname).append(file);
        RandomAccessFile raf = null;
        long data = 0;
        try {
            raf = new RandomAccessFile(new File(fname.toString()), "r");
            // Only the first line is parsed. A missing file, an empty file or a non-numeric line
            // throws here.
            data = Long.valueOf(raf.readLine());
        } catch (final Exception e) {
            // Any read or parse failure counts as a zero counter.
            data = 0;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (final IOException ex) {
                // do nothing.
            }
        }
        return data;
    }

    /**
     * Check the status of an interface.
     * 
     * @param iname
     *            name of the interface (ex: eth0, wlan0, tiwlan0, rmnet0, etc).
     * @return true if the interface is up (online).
     */
    private boolean isUp(final String iname) {
        boolean isUp = false;

        try {
            // The carrier file reads 1 while the link is up; a down interface gives 0 or a read error.
            isUp = readStat(iname, "/carrier") == 1;
        } catch (final Exception e) {
            Log.e(logTag, "TrafficAdapter isUp() exception" + e);
        }

        return isUp;
    }

    public final void reset() {
        // After this, hasTraffic returns true until the next sample().
        interfaces = null;
    }

    public final void sample() {
        // Replaces the previous snapshot list. If enumeration fails partway, the interfaces added
        // so far stay in the list.
        interfaces = new Vector();
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface iface = networkInterfaces.nextElement();
                // The timestamp is taken after both counters are read, separately for each
                // interface.
                interfaces.add(new InterfaceSnapshot(iface.getName(), isUp(iface.getName()), readStat(iface.getName(), "/statistics/rx_bytes"), readStat(
                        iface.getName(), "/statistics/tx_bytes"), System.currentTimeMillis()));
            }
        } catch (final Exception e) {
            Log.e(logTag, "Exception: ", e);
        }
    }

    /**
     * Return true if an interface that is still up has an RX or TX rate above the threshold, or if no sample was taken.
     */
    public final boolean hasTraffic() {
        Log.d(logTag, "hasTraffic()");

        boolean hasTraffic = false;

        // Compared below against a byte rate per second.
        final double threshold = settings.getTrafficThreshold();

        if (interfaces == null) {
            Log.v(logTag, "mInterfacesData is null. return true");
            hasTraffic = true;
        } else {
            // An empty snapshot list leaves the result false.
            for (final Iterator iterator = interfaces.iterator(); iterator.hasNext();) {
                try {
                    final InterfaceSnapshot intdata = (InterfaceSnapshot) iterator.next();

                    boolean stillUp = false;

                    // Counts an interface only if it was up when sampled and is still up now.
                    if (intdata.wasUp() && isUp(intdata.getName())) {
                        stillUp = true;
                    }

                    // If no time has passed, the rates become infinite or NaN. A NaN rate never
                    // exceeds the threshold.
                    final double delaySec = (System.currentTimeMillis() - intdata.getTimestamp()) / 1000.0;
                    // For example, 60,000 bytes received over 10 s gives 6,000 B/s, above the
                    // default threshold of 1000. A failed read now gives 0 and a negative rate.
                    final double rxRate = (readStat(intdata.getName(), "/statistics/rx_bytes") - intdata.getRxBytes()) / delaySec;
                    final double txRate = (readStat(intdata.getName(), "/statistics/tx_bytes") - intdata.getTxBytes()) / delaySec;

                    // OR-ing keeps a true result, and the loop still visits and logs every
                    // interface.
                    hasTraffic |= stillUp && (rxRate > threshold || txRate > threshold);

                    Log.v(logTag, "hasTraffic=" + hasTraffic + ", stillUp=" + stillUp + ", delaySec=" + delaySec + ", RX/sec=" + rxRate + ", TX/Sec="
                            + txRate + ", threshold=" + threshold);
                } catch (final Exception e) {
                    // A failing interface is logged and skipped, so the others are still checked.
                    Log.e(logTag, "TrafficAdapter exception" + e);
                }
            }
        }
        return hasTraffic;
    }

}
