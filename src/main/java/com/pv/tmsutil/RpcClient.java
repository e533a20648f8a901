/*
 * Sends HTTP GET requests to complete URL strings and returns either the body text or the raw
 * response. sendRpc makes one request and returns the body only for status 200, and
 * sendRpcWithRetries repeats it while the result is null. executeRequest and sendRequest do the
 * same for a raw HttpResponse, with the timeout fixed at the default. Each call builds its own
 * DefaultHttpClient, so calls share no connection or state. A socket timeout becomes a null
 * result, while other I/O failures reach the retry wrappers as IOException, and they log them.
 */
package com.pv.tmsutil;

import com.pv.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class RpcClient {
    /**
     * Milliseconds, used as both the connect and the read timeout by executeRequest and by every
     * RPC call in TMSMonitor.
     */
    static final int defaultTimeOutMs = 2000;

    /**
     * Returns null for a timeout and for any status other than 200; the body is read only for 200.
     * A timeout of zero or less leaves the client's default parameters in place.
     */
    public static String sendRpc(String inRequest, int timeout) throws IOException {
        String response = null;

        Log.d("ServiceHelper", "Send RPC: strRequest=" + inRequest + " timeout=" + timeout + ".");
        HttpGet request = new HttpGet(inRequest);
        HttpResponse httpResponse;

        DefaultHttpClient httpClient = new DefaultHttpClient();

        if( timeout > 0 ) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            httpClient.setParams(httpParams);
        }

        try {
            httpResponse =  httpClient.execute(request);
        }
        catch( SocketTimeoutException e ) {
            Log.d("ServiceHelper", "Socket Timeout " + e.toString());
            httpResponse = null;
        }

        if( httpResponse!=null ) {
            if( httpResponse.getStatusLine().getStatusCode()==200 ) {
                HttpEntity entity = httpResponse.getEntity();
                InputStream inputStream = entity.getContent();
                response = readStream(inputStream);
                inputStream.close();
                httpResponse.getEntity().consumeContent();
            }
            else {
                Log.d("ServiceHelper", "Server Returns Error Response" + httpResponse.getStatusLine().getStatusCode());
            }
        }
        else {
            Log.d("ServiceHelper", "Server response is null");
        }

        Log.d("ServiceHelper", "HTTP Response = " + response);
        return response;
    }

    /**
     * Stops at the first non-null body or after numTries calls, and a numTries of zero or less
     * makes no call and returns null. Only an IOException is followed by a 100 ms pause; a non-200
     * status gives null, and the next try starts at once. With numTries 3 and three IOExceptions,
     * it makes three calls, sleeps three times and returns null. An interrupt during the pause
     * ends the loop early.
     */
    public static String sendRpcWithRetries( String inRequest, int timeout, int numTries ) {
        String reviseShareText = null;
        int counter = 0;
        while( null == reviseShareText && counter < numTries ) {
            try {
                reviseShareText = RpcClient.sendRpc(inRequest, timeout);
            }
            catch (IOException e) {
                Log.e("ServiceHelper", "Failed to send Rpc request. " + e.toString());
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException ie) {
                    break;
                }
            }
            counter++;
        }
        return reviseShareText;
    }

    /**
     * Takes the same request path as sendRpc but never reads the body, so the caller gets the
     * response with its entity still unread.
     */
    private static HttpResponse executeRequest( String inRequest ) throws IOException {
        int timeout = RpcClient.defaultTimeOutMs;
        Log.d("ServiceHelper", "Send RPC: strRequest=" + inRequest + " timeout="+timeout+".");
        HttpGet request = new HttpGet(inRequest);
        HttpResponse httpResponse;

        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        httpClient.setParams(httpParams);

        try {
            httpResponse =  httpClient.execute(request);
        }
        catch( SocketTimeoutException e ) {
            Log.d("ServiceHelper", "Socket Timeout " + e.toString());
            httpResponse = null;
        }

        return httpResponse;
    }

    /**
     * The condition counter <= 0 lets the loop body run once, so this is a single attempt. It
     * returns null on a timeout or IOException, and otherwise the response whatever its status.
     */
    public static HttpResponse sendRequest( String inRequest ) {
        HttpResponse response = null;
        int counter = 0;
        while(response==null && counter <= 0)
        {
            try {
                response = RpcClient.executeRequest(inRequest);
            }
            catch (IOException e) {
                Log.e("ServiceHelper", "Failed to send Rpc request. " + e.toString());
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException ie) {
                    break;
                }
            }
            counter++;
        }
        return response;
    }

    /**
     * Joins the lines with no separator, so line breaks in the body are lost; decoding uses the
     * platform default charset. Returns null if reading fails.
     */
    private static String readStream(InputStream is) {
        String reviseShareText;
        BufferedReader br;
        try {
            br = new BufferedReader(new InputStreamReader(is), 4096);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            reviseShareText = sb.toString();
        }
        catch (IOException e) {
            Log.e("ServiceHelper", "Error converting InputStream to String.");
            reviseShareText = null;
        }

        return reviseShareText;
    }
}
