// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Expressions;

/** A value of an expression, a number or a text. */
public class CValue
{
	private final String value;

	public CValue(int value)
	{
		this.value = String.valueOf(value);
	}

	public CValue(String value)
	{
		this.value = value;
	}

	public String getString()
	{
		return value;
	}
}
