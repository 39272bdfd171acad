/*
 * Assembles an http URL from a host, a path and query parameters: callers add pairs with addParam,
 * then buildUrl percent-encodes each name and value through urlEncode.
 */
package app.ui;

import java.util.Enumeration;
import java.util.Hashtable;

/** This class assists in building query URLs for some server.
 */
public final class UrlBuilder
{
  private String scheme;
  private String host;
  private String path;
  /**
   * Maps parameter name to value; adding a name again replaces its value, and keys come out in the
   * Hashtable's own order, not the order of addParam calls.
   */
  private Hashtable params;

  /** Creates a query url builder.
   */
  public UrlBuilder(String host, String path)
  {
    this.scheme = "http";
    this.params = new Hashtable();
    this.host = host;
    this.path = path;
  }

  /** Add a new parameter.
   */
  public final void addParam(String name, String value)
  {
    params.put(name, value);
  }

  /** Build the URL query string.
   */
  public final String buildUrl()
  {
    // concatenate URL
    StringBuffer url = new StringBuffer(scheme);
    url.append("://");
    url.append(host);
    if (path.charAt(0) != '/')
      url.append("/");
    url.append(path);

    // write parameter map
    Enumeration keys = params.keys();
    if (params.size() > 0)
      url.append('?');
    for (; keys.hasMoreElements(); )
    {
      // get next key
      String key = (String)keys.nextElement();
      String value = (String)params.get(key);
      url.append(urlEncode(key));
      // An empty value writes the name alone; each pair ends with '&', so name "q" with value "a
      // b" yields "?q=a%20b&".
      if (value.length() > 0)
      {
        url.append('=');
        url.append(urlEncode(value));
      }
      url.append('&');
    }

    // return built url
    return url.toString();
  }

  // encodes an URL string
  private static String urlEncode(String s)
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0, t = s.length(); i < t; ++i)
    {
      // Only the listed characters are escaped, umlauts and sharp s as single-byte Latin-1 codes;
      // every other character is copied unchanged.
      if (s.charAt(i) == ' ')
        result.append("%20");
      else if (s.charAt(i) == '&')
        result.append("%26");
      else if (s.charAt(i) == '=')
        result.append("%3D");
      else if (s.charAt(i) == '\u00E4')
        result.append("%E4");
      else if (s.charAt(i) == '\u00C4')
        result.append("%C4");
      else if (s.charAt(i) == '\u00FC')
        result.append("%FC");
      else if (s.charAt(i) == '\u00DC')
        result.append("%DC");
      else if (s.charAt(i) == '\u00F6')
        result.append("%F6");
      else if (s.charAt(i) == '\u00D6')
        result.append("%D6");
      else if (s.charAt(i) == '\u00DF')
        result.append("%DF");
      else if (s.charAt(i) == ':')
        result.append("%3A");
      else if (s.charAt(i) == '%')
        result.append("%25");
      else if (s.charAt(i) == '+')
        result.append("%2B");
      else if (s.charAt(i) == '#')
        result.append("%23");
      else if (s.charAt(i) == '?')
        result.append("%3F");
      else
        result.append(s.charAt(i));
    }
    return result.toString();
  }
}
