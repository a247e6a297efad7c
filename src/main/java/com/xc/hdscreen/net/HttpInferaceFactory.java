/*
 * Sends a POST request whose body is a JSON envelope and passes the response text, or an error
 * code, to a caller-supplied callback. getPostResponse builds the body with getPostNameParma. It
 * sets a Cookie header from the language code that getSystemLanguage returns and, for most URLs,
 * the session id cached in StringCache under "cookie". It then reads the reply. All of this runs
 * on the calling thread, so the call blocks until the response is read or an exception occurs.
 */
package com.xc.hdscreen.net;

import com.xc.hdscreen.utils.StringCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpInferaceFactory {

    /**
     * Wraps params in an envelope with requestNo set to the current time in milliseconds, liveTime
     * "30" and clientId 217, and returns "" if building the JSON throws.
     */
    public static String getPostNameParma( Map<String, String> params ) {
        try {
            JSONObject object = new JSONObject();
            object.put( "requestNo", System.currentTimeMillis() + "" );
            object.put( "liveTime", "30" );
            object.put( "clientId", 217 );
            // A null map and an empty map both produce an empty-string param.
            if (params == null) {
                object.put( "param", "" );

                return object.toString();
            }
            Set<Map.Entry<String, String>> set = params.entrySet();
            Iterator sIterator = set.iterator();

            if ( !sIterator.hasNext() ) {
                object.put( "param", "" );
                return object.toString();
            }
            JSONObject item = new JSONObject();
            boolean isParmeIsSingle = false;
            while ( sIterator.hasNext() ) {
                Map.Entry enter = ( Map.Entry<String, String> ) sIterator.next();
                item.put( ( String ) enter.getKey(), ( String ) enter.getValue() );
                // With exactly one entry, param is the bare value: {"id":"5"} gives param "5".
                // With more entries it is an object: {"a":"1","b":"2"} gives param
                // {"a":"1","b":"2"}.
                if ( set.size() == 1 ) {
                    isParmeIsSingle = true;
                    object.put( "param", ( String ) enter.getValue() );
                }
            }
            if ( !isParmeIsSingle )
                object.put( "param", item );
            return object.toString();


        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Only an HTTP 200 reply reaches responseSuccess; any other status, and any exception, reaches
     * responseError with the same code.
     */
    public static void getPostResponse( String url, Map<String, String> params, postCallBack callBack ) {
        System.out.println( "post Url ==" + url );
        try {
            URL uri = new URL( url );
            HttpURLConnection httpcon = ( HttpURLConnection ) uri.openConnection();
            httpcon.setDoInput( true );
            httpcon.setDoOutput( true );
            httpcon.setUseCaches( false );
            httpcon.setRequestMethod( "POST" );
            httpcon.setRequestProperty( "Content-Type",
                    "application/octet-stream" );
            httpcon.setRequestProperty( "Connection", "Keep-Alive" );// 维持长连接
            httpcon.setRequestProperty( "Charset", "UTF-8" );
            httpcon.setRequestProperty( "Cookie", "language=" + getSystemLanguage() + ";PHPSESSID=" + StringCache.getInstance().queryCache( "cookie", "" ) );
            // This header replaces the one set just above: the one URL compared here is sent only
            // the language cookie, and every other URL also carries the cached session id.
            if ( url.equals( "https://as.vendor.example/account/getCookie" ) )
                httpcon.setRequestProperty( "Cookie", "language=" + getSystemLanguage() );
            else
                httpcon.setRequestProperty( "Cookie", "language=" + getSystemLanguage() + ";PHPSESSID=" + StringCache.getInstance().queryCache( "cookie", "" ) );

            String requestParam = getPostNameParma( params );
            OutputStream output = httpcon.getOutputStream();
            // getBytes uses the platform default charset for the body.
            output.write( requestParam.getBytes() );

            // Reading the response code sends the request and waits for the status line.
            int resultcode = httpcon.getResponseCode();

            System.out.println( "result code :::::::::" + resultcode );
            // Any status other than 200, including other 2xx codes, takes the error branch.
            if ( HttpURLConnection.HTTP_OK == resultcode ) {

                StringBuffer buffer = new StringBuffer();
                BufferedReader reader = new BufferedReader( new InputStreamReader( httpcon.getInputStream(), "UTF-8" ) );
                String temp;
                // readLine drops line terminators, so a multi-line reply is joined with no
                // separators.
                while ( ( temp = reader.readLine() ) != null ) {

                    buffer.append( temp );
                }
                reader.close();

                callBack.responseSuccess( buffer.toString() );
                return;
            }
            else {
                System.out.println( "httpResponse =======url=response ==error " );

                callBack.responseError( 7514 );
            }

        }
        catch ( Exception e ) {
            System.out.println( "httpResponse =======url=response ==Exception error:::" + e.getMessage() );

            // Failures in URL parsing and I/O land here, and so does an exception thrown inside
            // responseSuccess, in which case responseError follows the success call.
            callBack.responseError( 7514 );
            e.printStackTrace();
        }
    }

    /**
     * Maps the default locale's language to a server code: "zh" becomes "cn", "ru" becomes "py",
     * "pt" becomes "por", and "en" and "es" pass through unchanged. Any other language, such as
     * "fr", falls back to "en".
     */
    private static String getSystemLanguage() {

        String local_language = Locale.getDefault().getLanguage();
        System.out.println( "language=====lan===" + local_language );
        if ( local_language.equals( "zh" ) ) {
            local_language = "cn";
        }
        else if ( local_language.equals( "ru" ) ) {
            local_language = "py";
        }
        else if ( local_language.equals( "pt" ) ) {
            local_language = "por";
        }
        else if ( local_language.equals( "en" ) ) {
            local_language = "en";
        }
        else if ( local_language.equals( "es" ) ) {
            local_language = "es";
        }
        else {
            local_language = "en";
        }
        return local_language;
    }


    public static interface postCallBack {
        void responseError( int errorCode );

        void responseSuccess( String result );
    }

}
