/*
 * Two string helpers. concat joins three strings with +, so a null argument shows up as "null".
 * newBuilder returns a new StringBuilder that already holds str1.
 */
package app.text;

public class StringUtils
{
    public static String concat(String str1, String str2, String str3)
    {
        return str1 + str2 + str3;
    }
    public static StringBuilder newBuilder(String str1)
    {
        return new StringBuilder().append(str1);
    }
}
