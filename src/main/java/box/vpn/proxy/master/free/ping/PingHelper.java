/*
 * Runs external commands through Runtime.exec and gathers their standard output as
 * newline-terminated text, returning an empty string if anything throws. The two ping methods send
 * one ping, ended by a one-second deadline, and parse the number between the last "time=" and the
 * first " ms" of that output. A result of 0 covers any failure to run, reach or parse.
 */
package box.vpn.proxy.master.free.ping;

import box.vpn.proxy.master.free.model.entities.ServerEntity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Measures round-trip times by running the system ping command.
 */

public class PingHelper {

    /**
     * When admin is true the whole string is handed to su -c as one argument; otherwise exec
     * splits it on whitespace.
     */
    public static String executeComandLine(String command, boolean admin) {
        Process p = null;
        try {
            if (!admin) {
                p = Runtime.getRuntime().exec(command);
            } else {
                p = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            String ttl = "";
            while ((line = br.readLine()) != null) {
                ttl += line + "\n";
            }

            // Only standard output is read, and the process is destroyed once that stream ends.
            p.destroy();

            return ttl;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String executeCommand(String... command) {
        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line).append("\n");
            }
            p.destroy();
            return output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static double getPingByArgPing(String ip) {
        String pingPattern = "time=";
        String replyFormat = " ms";

        double time = 0;

        // The "--" ends option parsing, so the address cannot be read as a ping flag.
        String result = executeCommand("ping", "-c", "1", "-w", "1", "--", String.valueOf(ip));

        try {
            int pingStrIdx = result.lastIndexOf(pingPattern);
            int idx = pingStrIdx + pingPattern.length();
            // For a line ending "time=23.4 ms", idx lands just after "=" and the substring is
            // "23.4", giving 23.4. If either marker is absent, substring or parsing throws and 0
            // is returned.
            int endIdx = result.indexOf(replyFormat);
            String pingStr = result.substring(idx, endIdx);
            time = Double.parseDouble(pingStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    public static double getPingByServer(ServerEntity server) {
        String pingPattern = "time=";
        String replyFormat = " ms";

        double time = 0;

        // Same command and parsing as getPingByArgPing, using the server's IP.
        String result = executeCommand("ping", "-c", "1", "-w", "1", "--", String.valueOf(server.getIp()));

        try {
            int pingStrIdx = result.lastIndexOf(pingPattern);
            int idx = pingStrIdx + pingPattern.length();
            int endIdx = result.indexOf(replyFormat);
            String pingStr = result.substring(idx, endIdx);
            time = Double.parseDouble(pingStr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }
}
