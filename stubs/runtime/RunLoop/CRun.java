// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package RunLoop;

import java.awt.Frame;

/** The run header: the frame's window owns the object's dialogs (null is a valid owner). */
public class CRun
{
	public Frame rhWindow;
}
