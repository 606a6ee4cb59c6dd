// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Extensions;

import Objects.CExtension;
import RunLoop.CRun;

/** Base of an extension's run object: ho is its object header, rh the run header. */
public class CRunExtension
{
	public static final int REFLAG_ONESHOT = 1;

	public CExtension ho;
	public CRun rh;
}
