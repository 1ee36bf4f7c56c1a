/*
 * Delegates straight to ConfigClient.main, passing the command-line arguments through unchanged.
 */
package com.nortetix.mirror.config;

public class ConfigClientMain
{
	public static void main(String[] args) throws Exception
	{
		ConfigClient.main(args);
	}
}
