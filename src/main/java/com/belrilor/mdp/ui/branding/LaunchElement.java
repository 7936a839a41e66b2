package com.belrilor.mdp.ui.branding;

/**
 * How to start an outside application on one platform: the platform name
 * ("and" for Android), the path (the package on Android) and its arguments.
 */
public class LaunchElement
{
	private String os;
	private String path;
	private String args;

	/**
	 * All three values are kept as given. args stays one string and is not split here.
	 */
	public LaunchElement(String os, String path, String args)
	{
		this.os = os;
		this.path = path;
		this.args = args;
	}

	public String getOs()
	{
		return os;
	}

	public String getPath()
	{
		return path;
	}

	public String getArgs()
	{
		return args;
	}
}
