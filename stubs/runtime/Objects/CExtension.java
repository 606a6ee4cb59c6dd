// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Objects;

import Expressions.CValue;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The object's header. It records each condition the object pushes, so the host can report it,
 * and hands the parameters of the expression being evaluated in turn.
 */
public class CExtension
{
	public ArrayList<Integer> pushedEvents = new ArrayList<Integer>();
	public ArrayDeque<CValue> expParams = new ArrayDeque<CValue>();

	/** The runtime stops the frame while a synchronous transfer runs; a host of one object has nothing to stop. */
	public void pause()
	{
	}

	public void resume()
	{
	}

	public void pushEvent(int code, int param)
	{
		pushedEvents.add(code);
	}

	public int getEventParam()
	{
		return 0;
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}
}
