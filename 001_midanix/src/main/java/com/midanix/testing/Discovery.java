/*
 * Starts a discovery listener on its own thread and, about once a second, prints the time and
 * every entry of the shared MainApp.serverMap. The listener and this loop share only that map.
 * Once the stop time has passed, it calls die() on the listener and returns.
 */
package com.midanix.testing;

import com.midanix.MainApp;
import com.midanix.model.DiscoveryListenThread;
import com.midanix.model.TabloServer;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class Discovery {

    private static Logger logger = Logger.getLogger(MainApp.class);
    static Map<String, TabloServer> serverMap = MainApp.serverMap;
    
    public static void main(String[] args) {
        DiscoveryListenThread discoveryListener = new DiscoveryListenThread();
        Thread discoveryThread = new Thread(discoveryListener);
        discoveryThread.start();
        long discoverySeconds = 2;
        long now = System.currentTimeMillis();
        // Stop time is two seconds after start. Once it passes, die() is called on the listener
        // and the loop ends.
        long quitAt = now + discoverySeconds * 1000;
        while (true) {
            now = System.currentTimeMillis();
            System.out.println(new Date(now));
            // Each key is looked up again in the map to reach its server, so the name printed is
            // the one stored for that sid when it is read.
            for (String curServerSid : serverMap.keySet()) {
                TabloServer curServer = serverMap.get(curServerSid);
                System.out.println(curServerSid + ":" + curServer.getName());
            }
            try {
                // An interrupt only shortens this pause; it is ignored and the loop goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            // now was sampled before the one-second sleep, so die() comes up to about a second
            // after quitAt has passed.
            if (now > quitAt) {
                discoveryListener.die();
                break;
            }
        }
    }
}
