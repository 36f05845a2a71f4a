/*
 * Compares the running JANOS version with a target version string by packing both into ints with
 * the same bit layout. Each target's result is cached, so its error is logged only on the first
 * failing check, under that call's featureName.
 */
package com.dallelor.janoslib.system;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

import java.util.Hashtable;

public class MinimumVersion
{

	// Cache of version check results...
	private static final Hashtable SAVED_VERSION_RESULTS = new Hashtable();

	public static boolean atLeast(String featureName, String targetVersion)
	{
		boolean result = false;

		if (SAVED_VERSION_RESULTS.containsKey(targetVersion))
		{
			Boolean query = (Boolean)SAVED_VERSION_RESULTS.get(targetVersion);
			result = query.booleanValue();
		}
		else
		{
			int targetVers = getVersionIntFromString(targetVersion);

			int[] v = JANOS.getVersionNum();
			// Slots sit at bits 28, 24, 20, 16, 8 and 0; getVersionNum must return at least six
			// entries.
			int vers = (v[0] << 28) + (v[1] << 24) + (v[2] << 20) + (v[3] << 16) + (v[4] << 8) + v[5];
			result = (vers >= targetVers);

			if (!result)
			{
				AppLog.error(featureName + " requires at least OS " + targetVersion);
			}

			SAVED_VERSION_RESULTS.put(targetVersion, Boolean.valueOf(result));
		}

		return result;
	}


	private static int getVersionIntFromString(String version)
	{
		int[] versArray = new int[6];
		int offset = 0;
		int i = 0;
		int vers;

		// Example: "2.10.1-rc3" fills the slots with 2, 10, 1, 2, 3 and 0.
		while ((offset >= 0) && (offset < version.length()))
		{
			int dotPos = version.indexOf(".", offset);
			int dashPos = version.indexOf("-", offset);
			int nextPos = dotPos;

			// Takes the nearer of the next dot or dash, or the end of the string when there is
			// neither.
			if (nextPos == -1 || (dashPos != -1 && dashPos < nextPos)) {
				nextPos = dashPos;
			}
			if (nextPos == -1) {
				nextPos = version.length();
			}
			if (nextPos >= 0)
			{
				String match = version.substring(offset, nextPos);
				// A segment that starts with a letter sets slot 3 to a release rank (a 0, b 1, rc
				// 2, r 3) and skips only its prefix. Its digits are then parsed into slot 4 on the
				// next pass, and rc is tested before r, which it also starts with.
				if (match.charAt(0) >= 'a')
				{
					if (match.startsWith("rc"))
					{
						i = 3;
						versArray[i] = 2;
						offset += 2;
					}
					else if (match.startsWith("r"))
					{
						i = 3;
						versArray[i] = 3;
						offset++;
					}
					else if (match.startsWith("b"))
					{
						i = 3;
						versArray[i] = 1;
						offset++;
					}
					else if (match.startsWith("a"))
					{
						i = 3;
						versArray[i] = 0;
						offset++;
					}
				}
				else
				{
					versArray[i] = Integer.parseInt(match);
					offset = nextPos + 1;
				}
				i++;
			}
			else
			{
				offset = -1;
			}
		}

		vers = (versArray[0] << 28) + (versArray[1] << 24) + (versArray[2] << 20) + (versArray[3] << 16) + (versArray[4] << 8) + versArray[5];

		return vers;
	}

}
