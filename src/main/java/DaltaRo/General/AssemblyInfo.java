/*
 * Holds the version as four integer constants, and getVersion joins the same four numbers with
 * dots, giving 3.3.1218.1051.
 */
package DaltaRo.General;

public class AssemblyInfo 
{
	private static final String VERSION = "3" + "./" + "*++*" + "/" + "3" + "./" + "****" + "/" + "1218" + "./" + "*//*" + "/" + "1051";
	
	public static final int MAJOR =  3;
	public static final int MINOR =  3;
	public static final int BUILD =  1218;
	public static final int REVISION =  1051;

	public static String getVersion()
	{
		return "3" + "." + "3" + "." + "1218" + "." + "1051";
	}
}
