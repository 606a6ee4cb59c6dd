import static org.junit.jupiter.api.Assertions.*;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the FTP object as the host does, through the example start, against Apache FtpServer on
 * 127.0.0.1. The user "slow" is held to 20000 bytes a second, so its transfers are still running
 * when a test looks at them.
 */
@Timeout(60)
class KcftpTest
{
	static FtpServer server;
	static int port;
	static Path home;
	static byte[] big = new byte[200000];

	@TempDir
	Path local;
	List<CRunKcftp> objects = new ArrayList<CRunKcftp>();

	@BeforeAll
	static void startServer() throws Exception
	{
		home = Files.createTempDirectory("ftphome");
		new Random(1).nextBytes(big);
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] { "user", "slow" })
		{
			int rate = name.equals("slow") ? 20000 : 0;
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword("secret");
			user.setHomeDirectory(home.toString());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
				new TransferRatePermission(rate, rate)));
			users.save(user);
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(0);
		Listener listener = listenerFactory.createListener();
		factory.addListener("default", listener);
		factory.setUserManager(users);
		server = factory.createServer();
		server.start();
		port = listener.getPort();
	}

	@AfterAll
	static void stopServer()
	{
		server.stop();
	}

	@BeforeEach
	void fillHome() throws Exception
	{
		try (Stream<Path> old = Files.walk(home))
		{
			old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(home)).forEach(p -> p.toFile().delete());
		}
		Files.write(home.resolve("a.txt"), "hello\r\nworld\r\n".getBytes());
		Files.write(home.resolve("big.bin"), big);
		Files.createDirectories(home.resolve("sub"));
		Files.write(home.resolve("sub/in.txt"), "inner".getBytes());
	}

	@AfterEach
	void destroyObjects()
	{
		for (CRunKcftp object : objects)
			object.destroyRunObject(false);
	}

	CRunKcftp create(String host, String user, int port, int connect, int async, int status)
	{
		CRunKcftp object = KcftpExample.create(host, user, "secret", port, connect, async, status);
		objects.add(object);
		return object;
	}

	CRunKcftp blank()
	{
		return create("", "", 0, 0, 0, 0);
	}

	CRunKcftp connected()
	{
		return create("127.0.0.1", "user", port, 1, 0, 0);
	}

	static List<Integer> act(CRunKcftp object, int num, String... params)
	{
		object.ho.pushedEvents.clear();
		object.action(num, new CActExtension(params));
		return object.ho.pushedEvents;
	}

	static boolean cnd(CRunKcftp object, int num, String... params)
	{
		return object.condition(num, new CCndExtension(params));
	}

	static String exp(CRunKcftp object, int num, String... params)
	{
		object.ho.expParams.clear();
		for (String param : params)
			object.ho.expParams.add(new CValue(param));
		return object.expression(num).getString();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	// Job 1
	@Test
	void createFromPropertiesConnectsAndReportsSettings()
	{
		CRunKcftp object = create("ftp://127.0.0.1/", "user", port, 1, 0, 0);
		assertTrue(cnd(object, 5));
		assertTrue(cnd(object, 6));
		assertFalse(cnd(object, 0));
		assertEquals("0", exp(object, 1));
		assertEquals("ftp://127.0.0.1", exp(object, 0));
		assertEquals("user", exp(object, 9));
		assertEquals("secret", exp(object, 10));
		assertEquals("" + port, exp(object, 11));
		assertFalse(cnd(create("127.0.0.1", "user", port, 0, 0, 0), 5));
		object = create("127.0.0.1", "user", 1, 1, 0, 0);
		assertTrue(cnd(object, 0));
		assertTrue(exp(object, 8).contains("Connection refused"));
	}

	// Job 2
	@Test
	void openConnectionTakesUserPasswordAndPortFromUrl()
	{
		CRunKcftp object = blank();
		act(object, 0, "ftp://user:secret@127.0.0.1:" + port + "/");
		assertTrue(cnd(object, 5));
		assertFalse(cnd(object, 0));
		assertEquals("user", exp(object, 9));
		assertEquals("ftp://127.0.0.1", exp(object, 0));
	}

	@Test
	void setUserAndPortFeedOpenConnection()
	{
		CRunKcftp object = blank();
		act(object, 7, "user", "secret");
		act(object, 13, "" + port);
		act(object, 0, "127.0.0.1");
		assertTrue(cnd(object, 5));
		assertFalse(cnd(object, 0));
	}

	@Test
	void wrongPasswordOrPortIsAnError()
	{
		CRunKcftp object = blank();
		act(object, 0, "user:wrong@127.0.0.1:" + port);
		assertTrue(cnd(object, 0));
		assertEquals("530", exp(object, 1));
		assertTrue(exp(object, 8).startsWith("530 "));

		object = blank();
		act(object, 0, "user:secret@127.0.0.1:1");
		assertTrue(cnd(object, 0));
		assertFalse(cnd(object, 5));
		assertEquals("Error Connecting to server", exp(object, 8));
	}

	// Job 3
	@Test
	void closeAndDestroyCloseTheConnection()
	{
		CRunKcftp object = connected();
		act(object, 1);
		assertFalse(cnd(object, 5));
		object = connected();
		object.destroyRunObject(false);
		assertFalse(cnd(object, 5));
	}

	// Job 4
	@Test
	void downloadIsSynchronous() throws Exception
	{
		CRunKcftp object = connected();
		act(object, 2, "big.bin", local.resolve("big.bin").toString());
		assertFalse(cnd(object, 4));
		assertArrayEquals(big, Files.readAllBytes(local.resolve("big.bin")));
		assertEquals("" + big.length, exp(object, 6));
		assertFalse(cnd(object, 0));
		act(object, 2, "a.txt", local.resolve("missing/a.txt").toString());
		assertTrue(cnd(object, 0));
	}

	@Test
	void downloadOfMissingFileGives550()
	{
		CRunKcftp object = connected();
		act(object, 2, "missing.bin", local.resolve("missing.bin").toString());
		assertTrue(cnd(object, 0));
		assertEquals("550", exp(object, 1));
	}

	// Job 5
	@Test
	void uploadGoesToTheFolderOfTheRemoteName() throws Exception
	{
		Files.write(local.resolve("up.bin"), big);
		CRunKcftp object = connected();
		act(object, 3, local.resolve("up.bin").toString(), "sub/up.bin");
		assertArrayEquals(big, Files.readAllBytes(home.resolve("sub/up.bin")));
		assertEquals("" + big.length, exp(object, 6));
		assertFalse(cnd(object, 0));
		act(object, 3, local.resolve("missing.bin").toString(), "missing.bin");
		assertTrue(cnd(object, 0));
	}

	// Job 6
	@Test
	void asynchronousTransferRunsUntilAborted() throws Exception
	{
		CRunKcftp object = create("127.0.0.1", "slow", port, 1, 1, 0);
		act(object, 2, "big.bin", local.resolve("big.bin").toString());
		assertTrue(cnd(object, 4));
		waitFor(() -> Integer.parseInt(exp(object, 4)) > 0 && Integer.parseInt(exp(object, 5)) > 0);
		FtpStatistics statistics = ((DefaultFtpServer) server).getServerContext().getFtpStatistics();
		int connections = statistics.getTotalConnectionNumber();
		act(object, 11);
		waitFor(() -> !cnd(object, 4));
		assertEquals(connections + 1, statistics.getTotalConnectionNumber());
		assertTrue(Files.size(local.resolve("big.bin")) < big.length);
		assertTrue(cnd(object, 5));
		assertEquals("14", exp(object, 7, "a.txt"));
	}

	@Test
	void abortWhoseReconnectIsRefusedEndsTheTransferWithTheError() throws Exception
	{
		CRunKcftp object = create("127.0.0.1", "slow", port, 1, 1, 0);
		act(object, 2, "big.bin", local.resolve("big.bin").toString());
		act(object, 7, "slow", "wrong");
		act(object, 11);
		waitFor(() -> !cnd(object, 4));
		assertEquals("530", exp(object, 1));
	}

	// Job 7
	@Test
	void statusDialogShowsTheTransferAndCancelAbortsIt() throws Exception
	{
		CRunKcftp object = create("127.0.0.1", "slow", port, 1, 1, 1);
		act(object, 2, "big.bin", local.resolve("big.bin").toString());
		assertTrue(object.lastTransfer.isVisible());
		Arrays.stream(object.lastTransfer.getContentPane().getComponents())
			.filter(c -> c instanceof JButton).map(c -> (JButton) c).findFirst().get().doClick();
		waitFor(() -> !cnd(object, 4));
		assertFalse(object.lastTransfer.isVisible());
		assertTrue(Files.size(local.resolve("big.bin")) < big.length);
	}

	// Job 8
	@Test
	void currentDirectoryHoldsListingsAndTransfers() throws Exception
	{
		CRunKcftp object = connected();
		act(object, 4, "sub");
		assertEquals("sub", exp(object, 3));
		act(object, 5, "*");
		act(object, 6);
		assertEquals("in.txt", exp(object, 2));
		act(object, 2, "in.txt", local.resolve("in.txt").toString());
		assertEquals("inner", Files.readString(local.resolve("in.txt")));
	}

	// Job 9
	@Test
	void findFirstAndNextWalkTheMatchingEntries()
	{
		CRunKcftp object = connected();
		act(object, 5, "*.txt");
		assertTrue(cnd(object, 3));
		assertEquals("", exp(object, 12));
		assertEquals(Arrays.asList(1, 2), act(object, 6));
		assertEquals("a.txt", exp(object, 2));
		assertTrue(cnd(object, 1, "A.TXT"));
		assertFalse(cnd(object, 2, "a.txt"));
		assertEquals("14", exp(object, 13));
		assertTrue(exp(object, 12).matches("[a-z]{3} +\\d+ (\\d\\d:\\d\\d|\\d{4})"), exp(object, 12));
		act(object, 6);
		assertFalse(cnd(object, 3));
		assertEquals("", exp(object, 2));
	}

	@Test
	void maskMatchesItsPartsInOrderAndDirectoriesAreTold()
	{
		CRunKcftp object = connected();
		act(object, 5, "bin*big");
		assertFalse(cnd(object, 3));
		act(object, 5, "BIG*bin");
		act(object, 6);
		assertEquals("big.bin", exp(object, 2));
		act(object, 6);
		assertFalse(cnd(object, 3));

		act(object, 5, "sub");
		act(object, 6);
		assertTrue(cnd(object, 2, "sub"));
		assertFalse(cnd(object, 1, "sub"));
	}

	// Job 10
	@Test
	void createRemoveAndDeleteByPathOrInCurrentDirectory()
	{
		CRunKcftp object = connected();
		act(object, 8, "newdir");
		act(object, 8, "sub/deep");
		act(object, 10, "a.txt");
		act(object, 4, "/sub");
		act(object, 5, "deep");
		assertTrue(cnd(object, 3));
		act(object, 9, "deep");
		act(object, 10, "in.txt");
		act(object, 5, "in.txt");
		assertFalse(cnd(object, 3));
		assertTrue(Files.isDirectory(home.resolve("newdir")));
		assertFalse(Files.exists(home.resolve("sub/deep")));
		assertFalse(Files.exists(home.resolve("a.txt")));
		assertFalse(cnd(object, 0));
		act(object, 10, "in.txt");
		assertTrue(cnd(object, 0));
	}

	// Job 11
	@Test
	void fileSizeOfRemoteFile()
	{
		CRunKcftp object = connected();
		assertEquals("" + big.length, exp(object, 7, "big.bin"));
		assertEquals("-1", exp(object, 7, "missing.bin"));
		assertEquals("-1", exp(object, 7, "ig.bin"));
	}

	// Job 12
	@Test
	void asciiModeConvertsLineEndsAndBinaryModeDoesNot() throws Exception
	{
		CRunKcftp object = connected();
		act(object, 15);
		assertFalse(cnd(object, 6));
		act(object, 2, "a.txt", local.resolve("ascii.txt").toString());
		assertEquals("hello\nworld\n", Files.readString(local.resolve("ascii.txt")));
		act(object, 14);
		assertTrue(cnd(object, 6));
		act(object, 2, "a.txt", local.resolve("binary.txt").toString());
		assertEquals("hello\r\nworld\r\n", Files.readString(local.resolve("binary.txt")));
	}

	// Job 13
	@Test
	void saveAndLoadBringBackStateAndConnection() throws Exception
	{
		CRunKcftp object = connected();
		act(object, 4, "sub");
		act(object, 5, "*");
		act(object, 6);
		act(object, 0, "user:wrong@127.0.0.1:" + port);
		act(object, 7, "user", "secret");
		act(object, 2, "in.txt", local.resolve("first.txt").toString());
		Path saved = local.resolve("saved");
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(saved)))
		{
			assertTrue(object.saveRunObject(out));
		}

		CRunKcftp loaded = blank();
		try (DataInputStream in = new DataInputStream(Files.newInputStream(saved)))
		{
			assertTrue(loaded.loadRunObject(in));
		}
		assertEquals("sub", exp(loaded, 3));
		assertEquals("in.txt", exp(loaded, 2));
		assertEquals("530", exp(loaded, 1));
		assertEquals("" + port, exp(loaded, 11));
		act(loaded, 2, "in.txt", local.resolve("in.txt").toString());
		assertEquals("inner", Files.readString(local.resolve("in.txt")));

		byte[] otherVersion = Files.readAllBytes(saved);
		otherVersion[3] = 2;
		assertFalse(loaded.loadRunObject(new DataInputStream(new ByteArrayInputStream(otherVersion))));
	}
}
