/*
 * Sends a request body to a URL on a new background thread and reports the joined response text,
 * or a failure, through an HttpCallback.
 */
package org.cocos2dx.javascript;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper {
    private static String TAG = "HttpHelper";
    /**
     * Each call starts its own thread, and onSuccess or onError runs on that worker thread, not on
     * the caller's.
     */
    public static void sendRequest(final String url, final String param, final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PrintWriter out = null;
                BufferedReader in = null;
                try {
                    URL realUrl = new URL(url);
                    URLConnection conn = realUrl.openConnection();
                    conn.setRequestProperty("accept", "*/*");
                    conn.setRequestProperty("connection", "Keep-Alive");
                    conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                    // Connect and each read wait at most 3 seconds before throwing, which leads to
                    // onError.
                    conn.setConnectTimeout(3000);
                    conn.setReadTimeout(3000);
                    // Enabling output means the request is sent as a POST once the output stream
                    // is opened.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    out = new PrintWriter(conn.getOutputStream());
                    // param is written exactly as given, with no encoding and no Content-Type
                    // header.
                    out.print(param);
                    out.flush();
                    in = new BufferedReader(
                             new InputStreamReader(conn.getInputStream()));
                    String line;
                    String result = "";
                    // readLine drops line breaks, so a body of a, newline, b reaches onSuccess as
                    // ab.
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    callback.onSuccess(result);
                } catch (Exception e) {
                    System.out.println("POST request error" + e);
                    e.printStackTrace();
                    callback.onError();
                }
                finally{
                    // Both streams are closed even after a failure; the null checks cover a
                    // failure before either was opened.
                    try{
                        if(out!=null){
                            out.close();
                        }
                        if(in!=null){
                            in.close();
                        }
                    }
                    catch(IOException ex){
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
