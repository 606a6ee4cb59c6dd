// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Conditions;

import RunLoop.CRun;

/** The parameters of the condition being evaluated, in order; a parameter left out is empty text. */
public class CCndExtension
{
	private final String[] params;

	public CCndExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int n)
	{
		return n < params.length ? params[n] : "";
	}
}
