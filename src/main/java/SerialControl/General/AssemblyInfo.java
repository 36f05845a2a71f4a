/*
 * Holds a fixed version number as separate integer parts and returns it as one dotted string.
 */
package SerialControl.General;

public class AssemblyInfo
{
	
	private static final String VERSION = "5./*++*/" + "0./****/" + "122./*//*/" + "1501";
	public static final int MAJOR = 5;
	public static final int MINOR = 0;
	public static final int BUILD = 122;
	public static final int REVISION = 1501;
	
	public static String getVersion()
	{
		String tmp = VERSION;
		
		// The literal must be edited along with MAJOR, MINOR, BUILD and REVISION to stay
		// consistent.
		return "5.0.122.1501";
	}
	
}
