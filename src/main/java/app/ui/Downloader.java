package app.ui;

import de.talnolor.j2me.Talnolor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.CertificateException;

public final class Downloader implements Runnable {

    // config constants
    
    /** max number of connection retries */
    private static final int RETRIES = 1;
        
    private Downloader() {
        // hide empty constructor
    }

    /** Downloads the requested URL (blocking), requesting in background thread */
    public static byte[] download(final String pUrl, final Callback pCallback) {
        return fetch(pUrl, pCallback, null, null);
    }
    
    /** flag set to TRUE if config entries have been loaded */
    private static boolean bConfigLines = false;
    
    /** flag set to TRUE if UTF-8 should be used (as guessed based on config)  */
    private static boolean bUTF8 = false;
    
    private HttpConnection connection = null;
    private SocketConnection socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private Callback connectionCallback;
    private String url;
    private Hashtable connectionHeader;

    /** downloaded page content */
    private byte[] contentData = null;
    
    /** parser that receives the content while it is read */
    private XmlParser contentParser; // = null;
    
    private Exception connectionException = null;

    private boolean bCancelled = false;

    
    private static byte[] fetch(final String pUrl,
                                final Callback pCallback,
                                final Hashtable pHeaderTable,
                                final XmlParser pParser) {

        // 1. init config lines
        if ((bConfigLines == false) && (Talnolor.config != null)) {
            bConfigLines = true;
            final String useUTF8 = (String) Talnolor.config.get("useUTF8");
            if ((useUTF8 != null) && (useUTF8.equals("1"))) {
                bUTF8 = true;
            }
        }

        synchronized (fetchLock) {
            // 2. initialize download
            // this loop repeats as long as no content was loaded, max RETRIES+1 times
            for (int retries = 0; ; retries++) {
                Downloader current;
                synchronized (instanceLock) {
                    if (instance == null) {
                        throw new NetworkException(8, "cancel", pUrl);
                    }

                    current = instance;
                }

                // update state of current and start its worker thread
                synchronized (current) {
                    current.connectionCallback = pCallback;
                    current.url = pUrl;
                    current.connectionHeader = pHeaderTable;
                    current.contentParser = null;
                    if (!current.bCancelled) {
                        new Thread(current).start();
                        try {
                            current.wait(); // to be woken up by downloader
                        } catch (final Exception ignored) {}
                    }
                }

                // 3. check results
                synchronized (instanceLock) {
                    if (instance == null) {
                        throw new NetworkException(8, "cancel", pUrl);
                    }
                    // 3.1. exception was raised
                    if (instance.connectionException != null) {
                        // get reference
                        NetworkException ce = null;
                        IllegalArgumentException iae = null;
                        if (instance.connectionException instanceof NetworkException) {
                            ce = (NetworkException) instance.connectionException;
                        } else if (instance.connectionException instanceof IllegalArgumentException) {
                            iae = (IllegalArgumentException) instance.connectionException;
                        } else {
                            ce = new NetworkException(15, instance.connectionException, pUrl);
                        }
                        // destroy connection
                        instance.bCancelled = true;
                        new Thread(instance).start();
                        instance = new Downloader();

                        if (retries == RETRIES) {
                            if (ce != null) {
                                throw ce;
                            } else {
                                throw iae;
                            }
                        } else { //wait for a second if something went wrong
                            try {
                                Thread.sleep(1000);
                            } catch (final Exception ignored) {}
                        }

                        // 3.2.0 content reference is filled
                    } else if (instance.contentData != null) {
                        final byte[] retVal = instance.contentData;
                        instance.contentData = null; // free pointer address
                        instance.connectionCallback = null; // clear pointer address
                        return retVal;
                        // 3.2.1 content was passed to a parser, so null is returned
                    } else if (instance.contentParser != null) {
                        instance.connectionCallback = null;
                        instance.contentParser = null;
                        return null;
                    } else { //This part is entered if an unknown error has
                             //happened.

                        // restart worker
                        instance.bCancelled = true;
                        new Thread(instance).start();
                        instance = new Downloader();

                        if (retries == RETRIES) {
                            // raise error
                            throw new NetworkException(15, "unknown state", pUrl);
                        }
                        //wait for a second
                        try {
                            Thread.sleep(1000);
                        } catch (final Exception ignored) {}
                    }
                }
            }
        }
    }

    private byte[] requestUrl(final String pUrl) {
        String params = null;
        String url = pUrl;

        // 1.1. split query from url
        final int i = pUrl.indexOf('?');
        if (i > 0) {
            params = pUrl.substring(i + 1);
            url = pUrl.substring(0, i);
        }

        // 1.2. split get arguments if necessary
        if ((params != null) && (!params.startsWith("<"))) {
            // filter parameters to be passed via get
            final String getparams = (String) Talnolor.config.get("GETPARAMS");
            if (getparams != null) {
                final Vector getParams = new Vector();
                // extract possible get parameter (only those)
                final String tmpPar[] = TextUtils.splitOn(getparams, ",");
                // make a vector for further use
                for (int n = 0; n < tmpPar.length; ++n) {
                    getParams.addElement(tmpPar[n].trim());
                }
                // get keyValue pairs from existing parameters
                final String[] currentParams = TextUtils.splitOn(params, "&");

                final StringBuffer cParams = new StringBuffer();
                final StringBuffer gParams = new StringBuffer();

                // copy existing parameters to one of the following
                for (int n = 0; n < currentParams.length; ++n) {
                    // skip whitespace pairs
                    final String currentParam = currentParams[n];
                    if (currentParam.trim().length() == 0) {
                        continue;
                    }
                    // strip down to key
                    String key = currentParam;
                    final int eqIndex = key.indexOf('=');
                    if (eqIndex >= 0) {
                        key = key.substring(0, eqIndex);
                    }

                    // store internal parameters
                    if (getParams.contains(key)) {
                        gParams.append(currentParams[n]).append('&');
                        // store as post parameter
                    } else {
                        cParams.append(currentParams[n]).append('&');
                    }
                }

                // remove trailing limiter and update body
                if (cParams.length() > 0) {
                    cParams.setLength(cParams.length() - 1);
                    params = cParams.toString();
                } else {
                    params = null;
                }

                // remove trailing limiter and update url
                // and append moved parameters as get params
                if (gParams.length() > 0) {
                    gParams.setLength(gParams.length() - 1);
                    url = url + "?" + gParams.toString();
                }
            }
        }

        // 2. connect and follow redirects
        try {
            for (; url != null; url = getRedirectUrl()) {
                final String address = url;
                try {
                    connectionCallback.onResult(".");
                    connection = (HttpConnection) Connector.open(address, Connector.READ_WRITE, true);
                } catch (final Exception e) {
                    throw new NetworkException(1, e, address);
                }
                if (bCancelled) {
                    throw new NetworkException(8, "cancel", pUrl);
                }
                outputStream = sendRequest(params);
            }

            // 3. read the response
            return readResponse();

        } finally {
            // update state
            connectionCallback.onResult("......");

            // close outputStream
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final Exception ignored) {}
            outputStream = null;

            // close connection
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (final Exception ignored) {}
            connection = null;
        }
    }
    
    private OutputStream sendRequest(final String post) {
        
        // 1. set-up header details
        try {
            if (connectionHeader != null) {
                // write header details
                final Enumeration e = connectionHeader.keys();
                while (e.hasMoreElements()) {
                    final String key = (String) e.nextElement();
                    final String value = (String) connectionHeader.get(key);
                    connection.setRequestProperty(key, value);
                }
            } else {
                if (bUTF8) {
                    connection.setRequestProperty("Content-Type",
                            "text/plain;charset=UTF-8");
                    
                }
            }
        } catch (final Exception io) {
            // if connection informations cannot be set-up,
            // it is handled as a connection error
            throw new NetworkException(11, io, url);
        }
        
        try {
            // 2. write body, if post data is defined
            if (post != null) {
                // 2.1.0 set request type to post
                connectionCallback.onResult("..");

                connection.setRequestMethod(HttpConnection.POST);
                
                // 2.1.1 get output stream
                outputStream = connection.openOutputStream();
                
                // 2.1.2 could be that this fails.
                byte[] postData = null;
                // UTF-8 is used if header details are given
                if (connectionHeader != null) {
                    try {
                        postData = post.getBytes("UTF-8");
                    } catch (final Exception e2) {
                    }
                }
                
                // if UTF-8 failed or not used
                if (postData == null) {
                    // 2.1.2 convert to internal char-set of underlying system
                    postData = TextUtils.encode(post);
                }

                // add post size to statistics
                final int postSize = postData.length;
                final RecordCache is = RecordCache.getStore("DownloadInfo");
                final String previous = is.getString("upsize");
                if (previous != null) {
                    is
                            .putString("upsize", "" + (postSize + Integer
                                    .parseInt(previous)));
                } else {
                    is.putString("upsize", "" + postSize);
                }

                outputStream.write(postData);
            }

        } catch (final Exception io) {
            // if writing failed, it is handled as a connection error
            throw new NetworkException(2, io, url);
        }

        return outputStream;
    }
    
    /**
     * Requests the response code of the open connection and checks for redirects.
     * 
     * @return redirected url, or null if there is no redirect
     */
    private String getRedirectUrl() {

        // 1. establish connection
        connectionCallback.onResult("...");

        int rc;
        // try to establish connection
        try {
            rc = connection.getResponseCode();
        } catch (final CertificateException ce) {
            // if ssl certificates are not approved, it is
            // handled as a ssl error
            final NetworkException cx = new NetworkException(17, ce, url);
            ce.getReason();
            throw cx;
        } catch (final Exception io) {
            throw new NetworkException(10, io, url);
        } catch (final Throwable o) {
            throw new NetworkException(10, o.toString(), url);
        }

        // 1.2. follow redirects
        if ((rc == HttpConnection.HTTP_MOVED_PERM)
                || (rc == HttpConnection.HTTP_SEE_OTHER)
                || (rc == HttpConnection.HTTP_TEMP_REDIRECT)
                || (rc == HttpConnection.HTTP_MOVED_TEMP)) {
            connectionCallback.onResult("....");

            String redirectUrl = null;

            // 1.2.0 get redirect location
            try {
                redirectUrl = connection.getHeaderField("Location");
                if (redirectUrl == null) {
                    // if location EMPTY, it is handled as a network error
                    throw new NetworkException(9, "redirect is null", url);
                }

                // 1.2.1 redirect (use same kind of requesting the source)
                // maybe only a path, then use current protocol and host for connection
                if (redirectUrl.startsWith("/")) {
                    final StringBuffer buf = new StringBuffer(connection.getProtocol());
                    buf.append("://");
                    buf.append(connection.getHost());
                    buf.append(':');
                    buf.append(connection.getPort());
                    buf.append(redirectUrl);
                    redirectUrl = buf.toString();
                }
                connection.close();
            } catch (final Exception e) {
                throw new NetworkException(9, e, url);
            }

            return redirectUrl;
        }
        return null;

    }
    
    /**
     * Reads the response, either into a byte array, using the content length
     * supplied by the webserver if known, or into the content parser.
     * 
     * @return the content, or null if it was passed to the content parser
     */
    private byte[] readResponse() {
        byte[] returnValue = null;
        int dataLength = 0;

        // 1. download file
        connectionCallback.onResult(".....");

        try {
            // 1.1.0 establish inputStream
            try {
                inputStream = connection.openInputStream();
            } catch (final Exception io) {
                // in this case, it is assumed that the
                // file could not be found
                throw new NetworkException(3, io, url);
            }

            // 1.1.1 read stream
            if (contentParser == null) {
                int targetBufferSize;

                // if opening body failed, it is handled as a not open page
                // error
                try {
                    targetBufferSize = (int) connection.getLength();
                } catch (final Exception io) {
                    throw new NetworkException(4, io, url);
                }

                // 1.1.4.0 reserve dump buffer, if content length is known
                if (targetBufferSize > 0) {

                    try {
                        returnValue = new byte[targetBufferSize];

                        for (int loop = 0; loop < targetBufferSize; ++loop) {
                            int b;
                            b = inputStream.read();
                            if (b == -1) {
                                throw new NetworkException(6,
                                        "Wrong download length: got " + loop
                                                + ", expected "
                                                + targetBufferSize, url);
                            }
                            returnValue[loop] = (byte) b;
                            // update progress bar
                            connectionCallback.onByteReceived();
                        }

                    } catch (final OutOfMemoryError e) {

                        throw new NetworkException(16, e.toString(), url);
                    } catch (final Exception io) {
                        // if reading the stream failed,
                        // a network error is assumed
                        throw new NetworkException(5, io, url);
                    }

                    // 1.1.4.1 reserve dynamic length buffer
                } else {

                    final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    // dump infinitive stream
                    try {

                        int b;
                        while ((b = inputStream.read()) != -1) {
                            buffer.write(b);

                            // update progress bar
                            connectionCallback.onByteReceived();
                        }

                        returnValue = buffer.toByteArray();
                        buffer.close();
                    } catch (final OutOfMemoryError e) {
                        throw new NetworkException(16, e.toString(), url);
                    } catch (final Exception io) {
                        throw new NetworkException(7, io, url);
                    }
                }

                if (returnValue != null) {
                    dataLength = returnValue.length;
                }
            } else {
                // parse UTF-8 live

                try {
                    int b;
                    while ((b = inputStream.read()) != -1) {
                        // collect the bytes of one character and pass the decoded character on
                        final XmlParser parser = contentParser;
                        parser.utf8Buffer[parser.utf8Count] = (byte) b;
                        parser.utf8Count++;
                        final int lead = parser.utf8Buffer[0] & 0xff;
                        if (parser.utf8Count == 1) {
                            if (lead < 128) {
                                parser.feed((char) lead);
                                parser.utf8Count = 0;
                            }
                        } else if (parser.utf8Count == 2) {
                            if ((lead & 0xe0) == 192) {
                                final int high = (lead & 0x1f) << 6;
                                final int second = parser.utf8Buffer[1] & 0xff;
                                if ((second & 0xc0) != 128) {
                                    throw new IllegalArgumentException("UTF-8 error 1");
                                }
                                parser.feed((char) (second & 0x3f | high));
                                parser.utf8Count = 0;
                            }
                        } else if (parser.utf8Count == 3) {
                            if ((lead & 0xf0) != 224) {
                                throw new IllegalArgumentException("UTF-8 error 4");
                            }
                            final int high = (lead & 0xf) << 12;
                            final int second = parser.utf8Buffer[1] & 0xff;
                            if ((second & 0xc0) != 128) {
                                throw new IllegalArgumentException("UTF-8 error 3");
                            }
                            final int middle = (second & 0x3f) << 6 | high;
                            final int third = parser.utf8Buffer[2] & 0xff;
                            if ((third & 0xc0) != 128) {
                                throw new IllegalArgumentException("UTF-8 error 2");
                            }
                            parser.feed((char) (third & 0x3f | middle));
                            parser.utf8Count = 0;
                        }

                        // update progress bar
                        connectionCallback.onByteReceived();
                        dataLength++;
                    }

                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                    throw e;
                } catch (final RuntimeException e) {
                    throw new IllegalArgumentException(e.getMessage());
                } catch (final OutOfMemoryError e) {
                    e.printStackTrace();
                    throw new NetworkException(16, e.toString(), url);
                } catch (final Exception io) {
                    io.printStackTrace();
                    // if reading the stream failed, a network error is assumed
                    throw new NetworkException(7, io, url);
                }
            }

            // 5.2. close input stream --> parsed document is completed
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final Exception ignored) {}
            inputStream = null;
        }

        // Update statistics
        final RecordCache is = RecordCache.getStore("DownloadInfo");
        final String previous = is.getString("size");
        if (previous != null) {
            is.putString("size", "" + (dataLength + Integer.parseInt(previous)));
        } else {
            is.putString("size", "" + dataLength);
        }

        return returnValue;
    }

    
    
    private static Downloader instance = new Downloader();
    private static Object instanceLock = new Object();
    private static Object fetchLock = new Object();
    
    public static void init() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new Downloader();
            }
        }
    }
    
    public static void cancel() {
        synchronized (instanceLock) {
            if (instance != null) {
                instance.bCancelled = true;
                new Thread(instance).start();
                instance = null;
            }
        }
    }

    public final void run() {
        // If cancelled, interrupt the connection by closing its streams
        if (bCancelled) {
            synchronized (this) {
                // notify potentially waiting thread
                notify();
            }

            // close outputStream
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final Exception ignored) {}
            outputStream = null;

            // close inputStream
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final Exception ignored) {}
            inputStream = null;

            // close connection
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (final Exception ignored) {}
            
            connection = null;

            socket = null;
        } else {
            try {
                // error or content is set synchronously by this thread
                contentData = requestUrl(url);
            } catch (final Exception e) {
                connectionException = e;
            }
            synchronized (this) {
                // wake up waiting thread
                notify();
            }
        }
    }
}
