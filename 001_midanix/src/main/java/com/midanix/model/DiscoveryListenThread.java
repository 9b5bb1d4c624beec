package com.midanix.model;

import com.midanix.MainApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Listens for the UDP datagrams that Tablos send on the local network and puts each active one
 * into MainApp.serverMap under its sid, until die() is called.
 */
public class DiscoveryListenThread implements Runnable {
	private static Logger logger = Logger.getLogger(DiscoveryListenThread.class);
	public static final int port = 8882;
	private DatagramSocket socket;
	private volatile boolean running = true;

	@Override
	public void run() {
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			logger.error("Unable to listen on port " + port + ": " + e.getMessage());
			return;
		}
		byte[] buffer = new byte[1024];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// die() closes the socket, which ends the wait.
				break;
			}
			String ip = packet.getAddress().getHostAddress();
			logger.debug("Heard Tablo at " + ip);
			TabloServer tabloServer = new TabloServer();
			tabloServer.setIpAddress(ip, true);
			if (running && tabloServer.isActive()) {
				MainApp.serverMap.put(tabloServer.getSid(), tabloServer);
			}
		}
		socket.close();
	}

	public void die() {
		running = false;
		if (socket != null)
			socket.close();
	}
}
