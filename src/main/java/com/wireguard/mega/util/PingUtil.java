/*
 * Checks connectivity three ways: the system's active network state, resolution of a host name,
 * and the system ping command, whose output can also give an average round-trip time. The ping
 * methods block the calling thread until the process ends. Failures are printed and reported as
 * false or -1 rather than thrown.
 */
package com.wireguard.mega.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingUtil {
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getSystemService may return null. With no service, or with no active connected
            // network, the result is false.
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isServerReachable(final String server) {
        InetAddress ipAddress = null;
        try {
            // Success only means the name resolved. A literal IP address resolves without any
            // lookup, so a true result does not show that the server answers.
            ipAddress = InetAddress.getByName(server);
            if (ipAddress != null && !ipAddress.equals(""))
                return true;
            else
                return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean pingReachable(String host) {
        Runtime runtime = Runtime.getRuntime();
        try {
            // host is passed as a single argument so it cannot add further ping options
            Process mIpAddrProcess = runtime.exec(new String[]{"ping", "-c", "1", String.valueOf(host)});
            // waitFor blocks until ping exits. Exit code 0 means a reply came back; any other
            // code, or a failure to launch, gives false.
            int mExitValue = mIpAddrProcess.waitFor();
            if (mExitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (IOException | InterruptedException ignore) {
            ignore.printStackTrace();
        }
        return false;
    }

    public static double pingGetAvgDelay(String host) {
        int packetCount = 4;
        // Four echo requests are sent, and ping -c stops after that many.
        String[] command = {"ping", "-c", String.valueOf(packetCount), String.valueOf(host)};
        double totalTime = 0;
        int replies = 0;

        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Whole and decimal times both match, e.g. "time=12.3 ms" and "time=123 ms".
            Pattern pattern = Pattern.compile("time=(\\d+(?:\\.\\d+)?) ms");
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    totalTime += Double.parseDouble(matcher.group(1));
                    replies++;
                }
            }
            reader.close();
            // The output has already been read to the end, so this only waits for the process to
            // finish.
            process.waitFor();
        } catch (Exception e) {
            // A failure partway through keeps the replies already parsed, so the average covers
            // only those.
            e.printStackTrace();
        }

        // Averages the replies that came back: 10 and 20 ms with two lost give 15, and no reply
        // at all gives -1.
        return replies == 0 ? -1 : totalTime / replies;
    }
}
