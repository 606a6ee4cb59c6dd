import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: plays the host's part for one FTP object.
 *
 * KcftpExample HOST USER PASSWORD PORT [CONNECT [ASYNC [STATUS]]] creates the object from those
 * properties, then runs each line of standard input as one event: "action N [P1 [P2]]",
 * "condition N [P1]", "expression N [P1]", "save FILE" or "load FILE".
 */
public class KcftpExample
{
	/** Writes the properties as the editor saves them and creates the object from them. */
	public static CRunKcftp create(String host, String user, String password, int port, int connect, int async, int status)
	{
		ByteBuffer properties = ByteBuffer.allocate(4 + 1024 + 16 + 128 + 128 + 4).order(ByteOrder.LITTLE_ENDIAN);
		properties.putShort((short) 0).putShort((short) 0);
		properties.put(Arrays.copyOf(host.getBytes(StandardCharsets.UTF_8), 1024));
		properties.putInt(connect).putInt(async).putInt(status).putInt(0);
		properties.put(Arrays.copyOf(user.getBytes(StandardCharsets.UTF_8), 128));
		properties.put(Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 128));
		properties.putInt(port);

		CRunKcftp object = new CRunKcftp();
		object.ho = new CExtension();
		object.rh = new CRun();
		object.createRunObject(new CBinaryFile(properties.array()), new CCreateObjectInfo(), 0);
		return object;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err.println("usage: KcftpExample HOST USER PASSWORD PORT [CONNECT [ASYNC [STATUS]]]");
			System.exit(2);
		}
		int[] flags = new int[3];
		for (int i = 4; i < args.length && i < 7; i++)
			flags[i - 4] = Integer.parseInt(args[i]);
		CRunKcftp object = create(args[0], args[1], args[2], Integer.parseInt(args[3]), flags[0], flags[1], flags[2]);

		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null)
		{
			String[] words = line.trim().split(" +");
			if (words.length < 2)
				continue;
			String p1 = words.length > 2 ? words[2] : "";
			String p2 = words.length > 3 ? words[3] : "";
			switch (words[0])
			{
				case "action":
					object.action(Integer.parseInt(words[1]), new CActExtension(p1, p2));
					for (int code : object.ho.pushedEvents)
						System.out.println("event " + code);
					object.ho.pushedEvents.clear();
					break;
				case "condition":
					System.out.println(object.condition(Integer.parseInt(words[1]), new CCndExtension(p1)));
					break;
				case "expression":
					object.ho.expParams.clear();
					object.ho.expParams.add(new CValue(p1));
					System.out.println(object.expression(Integer.parseInt(words[1])).getString());
					break;
				case "save":
					ByteArrayOutputStream saved = new ByteArrayOutputStream();
					System.out.println(object.saveRunObject(new DataOutputStream(saved)));
					Files.write(Paths.get(words[1]), saved.toByteArray());
					break;
				case "load":
					byte[] data = Files.readAllBytes(Paths.get(words[1]));
					System.out.println(object.loadRunObject(new DataInputStream(new ByteArrayInputStream(data))));
					break;
				default:
					System.out.println("unknown event: " + line);
			}
		}
		object.destroyRunObject(false);
		System.exit(0);
	}
}
