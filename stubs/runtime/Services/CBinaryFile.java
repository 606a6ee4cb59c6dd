// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** The object's properties as saved by the editor, read in order, little-endian. */
public class CBinaryFile
{
	private final ByteBuffer data;

	public CBinaryFile(byte[] data)
	{
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return data.getShort();
	}

	public int readInt()
	{
		return data.getInt();
	}

	/** A text field of size bytes, read whole, with the zeros that pad it. */
	public String readString(int size)
	{
		byte[] field = new byte[size];
		data.get(field);
		return new String(field, StandardCharsets.UTF_8);
	}
}
