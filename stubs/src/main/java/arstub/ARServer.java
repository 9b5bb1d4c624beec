/*
 * Stand-in for an AR server's database, for the form-size report (002_midanix) through the stand-in
 * AR API (com.zaldetra.arsys.api.ARServerUser). Starts an H2 TCP server on loopback (port 9092 or
 * the first argument) serving the database "ar", made afresh in a temporary folder from
 * ar-seed.sql beside this class: the AR tables arschema, field and field_attach, the forms' T, S, H
 * and B tables, and the SQL Server views sys.tables and sys.dm_db_partition_stats over H2's own
 * INFORMATION_SCHEMA. The seed's user is Demo with password demo.
 */
package arstub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.h2.store.fs.FileUtils;
import org.h2.tools.Server;

public class ARServer {

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
		System.out.println("AR server stand-in on port " + server.getPort() + "; Ctrl+C stops it");
		Thread.currentThread().join();
	}

	public static Server start(int port) throws Exception {
		// Read when H2 first loads, so before the first connection below.
		System.setProperty("h2.bindAddress", "127.0.0.1");
		Path dir = Files.createTempDirectory("arstub");
		try (Connection conn = DriverManager.getConnection("jdbc:h2:" + dir.resolve("ar"), "Demo", "demo")) {
			conn.createStatement().execute("RUNSCRIPT FROM 'classpath:/arstub/ar-seed.sql'");
		}
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-baseDir", dir.toString()).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop();
			FileUtils.deleteRecursive(dir.toString(), true);
		}));
		return server;
	}
}
