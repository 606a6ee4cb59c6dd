// Stand-in for the game engine's runtime, which loads the extension and is not rebuilt here:
// only the members that the FTP object and its example start call.
package Actions;

import RunLoop.CRun;

/** The parameters of the action being run, in order; a parameter left out is empty text. */
public class CActExtension
{
	private final String[] params;

	public CActExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int n)
	{
		return n < params.length ? params[n] : "";
	}

	public String getParamFilename(CRun rh, int n)
	{
		return getParamExpString(rh, n);
	}

	/** A number parameter: empty text is 0. */
	public int getParamExpression(CRun rh, int n)
	{
		String param = getParamExpString(rh, n);
		return param.length() == 0 ? 0 : Integer.parseInt(param);
	}
}
