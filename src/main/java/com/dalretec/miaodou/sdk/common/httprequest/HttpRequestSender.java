/*
 * Wraps Apache HttpClient for the SDK's HTTP calls: getWithRetry and postForm call request, and
 * request calls execute. execute builds a new client, applies the proxy and timeouts, encodes GET
 * query parameters, copies headers and sends the request. request then turns the raw reply into an
 * HttpResponseResult from its status, charset and (possibly gzip) body, and shuts the client down
 * in its finally block. The httpClient field is overwritten by each execute call, so an instance
 * holds only the client of its latest request, and that is the one shutdown closes.
 */
package com.dalretec.miaodou.sdk.common.httprequest;

import android.content.Context;
import android.net.Proxy;
import android.net.Uri;
import android.os.PowerManager;

import com.dalretec.miaodou.sdk.common.util.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

/**
 * Sends HTTP GET and form POST requests through a fresh client per call, optionally via the system
 * default proxy. The last client built is kept in httpClient and shut down by shutdown.
 */
public final class HttpRequestSender 
{
	/**
	 * Set once in the constructor from the system default proxy; null means requests go direct.
	 */
	private HttpHost proxyHost = null;
	
	/**
	 * Replaced by each execute call and used afterwards by shutdown; stays null until the first
	 * request.
	 */
	private DefaultHttpClient httpClient = null;
	
	private Context context = null;
	
	/**
	 * Connect timeout in milliseconds, passed as CoreConnectionPNames.CONNECTION_TIMEOUT.
	 */
	private int connectTimeout = 5000;
	
	/**
	 * Socket read timeout in milliseconds (SO_TIMEOUT); a body read that stalls longer throws
	 * SocketTimeoutException inside request.
	 */
	private int socketTimeout = 3000;
	
	private String logTag = this.getClass().getSimpleName();
	
	public HttpRequestSender(Context context)
	{
		// Runs the no-arg constructor first so the proxy is resolved; the context is used only by
		// the screen check in getWithRetry.
		this();
		this.context = context;
	}
	
	public HttpRequestSender()
	{
		// Proxy.getDefaultHost returns null when no default proxy is configured, so proxyHost
		// stays null and no proxy route is set.
		String host = Proxy.getDefaultHost();
		if(host != null)
		{
			this.proxyHost = new HttpHost(host, Proxy.getDefaultPort());
		}
		else
		{
			this.proxyHost = null;
		}
	}
	
	public void shutdown()
	{
		try
		{
			// Before the first request httpClient is still null and this throws; the empty catch
			// swallows that and any other failure.
			httpClient.getConnectionManager().shutdown();
		}
		catch(Exception ex)
		{}
	}
	
    /**
     * Makes up to four GET attempts (iCount 0 through 3) and returns the last result, which may be
     * null or carry a non-200 status. For example, three 500 replies followed by a 200 stop on the
     * fourth try and return the 200 result.
     */
    public HttpResponseResult getWithRetry(String url, Map<String, String> parameter, Map<String, String> headers)
    {
    	int iCount = 0;
    	HttpResponseResult responser = null;
    	while(iCount <= 3)
    	{
	    	try 
	    	{
	    		// responseType 1 makes request return an HttpResponseResult with the body read, or
	    		// null if execute got no reply.
	    		responser = (HttpResponseResult) this.request(url, 0, parameter, headers, null, 1);
			} 
	    	catch (Exception e) 
			{
				Logger.LOGV(logTag, "send get error = " + e.getMessage());
				responser = null;
			}
			
			// Only a 200 ends the retries early; other statuses and null results are tried again.
			if(responser != null && responser.statusCode == HttpStatus.SC_OK)
			{
				break;
			}
			
			//判断屏幕状态
			if(context != null)
			{
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		        // With the screen off, or with no PowerManager available, retrying stops at once
		        // and the current result is returned; without a context the screen is never
		        // checked.
		        if (powerManager == null || !powerManager.isScreenOn()) 
		        {
					Logger.LOGV(logTag, "screen off");
			        break;
				}
			}
			
			iCount++;
			Logger.LOGV(logTag, "iCount = " + iCount);
    	}
    	return responser;
    }
    
	/**
	 * Adds the form Content-Type to the given map, so a caller's own map is changed; a null map is
	 * replaced by a new one. The content string is sent unchanged as the UTF-8 body, and any
	 * exception gives null.
	 */
	public HttpResponseResult postForm(String url, Map<String, String> headers, String content)
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
		}
		
		HttpResponseResult responser = null;
		try 
		{
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			responser = (HttpResponseResult) this.request(url, 1, null, headers, content, 1);
		} 
		catch (Exception e1)
		{
			responser = null;
		}
		
		return responser;
	}

    /**
     * reqtype 0 is GET and 1 is POST; any other value returns null. With responseType 0 the result
     * is the client's cookie list after a 200 reply and null otherwise; with any other
     * responseType it is the raw HttpResponse. A failure to create the client or to send yields
     * null.
     */
    private Object execute(String url, int reqtype, Map<String, String> parameter, Map<String, String> headers, String reqData, int responseType)
	{
    	Object response = null;
    	try
    	{
    		// A new client for each call; the field keeps it so request's finally can shut it
    		// down.
    		httpClient = HttpClientFactory.create();
    	}
    	catch(Exception ex)
    	{
    		return response;
    	}
    	
    	//设置代理
    	try
    	{
    		if(proxyHost != null)
			{
    			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
			}
    	}
    	catch(Exception ex)
    	{}
    	
    	//设置超时
    	try
    	{
    		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
    	}
    	catch(Exception ex)
    	{}
    	
    	// Query names and values are URL-encoded. The order of parameters follows the map's
    	// iteration order. A null value yields "key=".
    	try
    	{
    		// 参数代码
	    	if(parameter != null && reqtype == 0)	//Get  
	    	{
	    		int iPos = 0;
	    		StringBuffer reqParam = new StringBuffer(256);
	    		for(String key : parameter.keySet())
	    		{
					if(iPos == 0)
					{
						reqParam.append("?");
					}
					else
					{
						reqParam.append("&");
					}
					
					reqParam.append(Uri.encode(key)).append("=");
					
					if(parameter.get(key) != null)
					{
						reqParam.append(Uri.encode(parameter.get(key)));
					}

		            iPos++;
				}

	    		url += reqParam.toString();
	    	}
    	
	    	//取到目标主机的HttpHost
	    	Uri httpUri = Uri.parse(url);
			// Uri.getPort gives -1 when the URL has no port, which HttpHost takes as the scheme's
			// default port.
			HttpHost httpHost = new HttpHost(httpUri.getHost(), httpUri.getPort(), httpUri.getScheme());
			
			if(reqtype == 1) //Post
			{
				HttpPost post = new HttpPost(url);
	
	            // A header with a null value is sent with an empty value rather than skipped.
	            if (headers != null)
				{
		            Iterator<String> iter = headers.keySet().iterator();
		            while (iter.hasNext()) 
		            {
		                String name = iter.next();
		                String value = headers.get(name);
		                if(value == null)
		                {
		                	post.addHeader(name, "");
		                }
		                else
		                {
		                	post.addHeader(name, value);
		                }
		            }
		        }
	            
	            if(reqData != null)
	            {
		            // The body is encoded as UTF-8 whatever charset the headers name.
		            StringEntity entity = new StringEntity(reqData,HTTP.UTF_8);
		            post.setEntity(entity);
	            }
				
				try
				{
					// Send errors, including connect and read timeouts, are caught here, so
					// request sees them as a null response rather than an exception.
					response = httpClient.execute(httpHost, post);
				}
				catch(Exception ex)
				{
					Logger.LOGE(logTag, "API_HTTP_EXECUTE_ERROR " + ex);
					response = null;
				}
				
			}
			else
			{
				if(reqtype == 0)	//Get
				{
					HttpGet get = new HttpGet(url);
					if (headers != null)
					{
						Iterator<String> iter = headers.keySet().iterator();
						 while (iter.hasNext()) 
						 {
							 String name = iter.next();
							 String value = headers.get(name);
							 if(value == null)
			                {
								get.addHeader(name, "");
			                }
							 else
							 {
								 get.addHeader(name, value);
							 }
						 }
					 }
					
					//Get到数据，返回
					try
					{
						response = httpClient.execute(httpHost, get);
					}
					catch(Exception ex)
					{
						Logger.LOGE(logTag, "API_HTTP_EXECUTE_ERROR " + ex);
						response = null;
					}
				}
				else
				{
					return null;
				}
			}
			
			//没有取到返回结果
			if(response == null)
			{
				// Logged as a timeout whatever the cause of the missing reply.
				Logger.LOGE(logTag, "API_HTTP_TIMEOUT ");
				response = null;
			}
			else if(responseType == 0)
			{
				// Cookie mode: only a 200 reply yields cookies; any other status gives null.
				if(((HttpResponse)response).getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				{
					response = null;
				}
				else 
				{
					CookieStore cookieStore = httpClient.getCookieStore();
					if(cookieStore == null)
					{
						response = null;
					}
					else
					{
						response = cookieStore.getCookies();
					}
				}
			}
			
		} 
		catch (Exception e)
		{
			response = null;
			e.printStackTrace();
		}
		
		return response;
	}
    
    /**
     * For responseType 0 it returns execute's result directly. Otherwise it builds an
     * HttpResponseResult from the raw reply, and returns null when execute got no reply.
     */
    private Object request(String url, int reqtype, Map<String, String> parameter, Map<String, String> headers, String reqData, int responseType)
	{
    	Object response = null;
		
		InputStream is = null;
		BufferedReader br = null;
		HttpResponseResult responser = null;
		try 
		{
			//不需要获取返回结果，马上返回
			if(responseType == 0)
			{
				return this.execute(url, reqtype, parameter, headers, reqData, responseType);
			}
			
			response = this.execute(url, reqtype, parameter, headers, reqData, responseType);
			if(response == null)
			{
				return null;
			}
			
			//获取返回结果
			responser = new HttpResponseResult();
			// A response without a body (such as 204) still gives its status code.
			if(((HttpResponse)response).getEntity() == null)
			{
				// With no entity, only the status code is set; charset and content are left unset.
				responser.statusCode = ((HttpResponse)response).getStatusLine().getStatusCode();
				return responser;
			}
			//设置编码类型
			Header headerContentType = ((HttpResponse)response).getEntity().getContentType();   
			if(headerContentType == null)   
		    {   
				responser.charset = "UTF-8";
		    }
			else
			{
				HeaderElement[] headerElement = headerContentType.getElements(); 
				if(headerElement != null && headerElement.length > 0)
				{
					// Uses the charset parameter of the first Content-Type element, e.g.
					// "text/html; charset=ISO-8859-1" gives ISO-8859-1; a missing header, element
					// or parameter falls back to UTF-8.
					NameValuePair charsetParam = headerElement[0].getParameterByName("charset");
					if(charsetParam != null)
					{
						responser.charset = charsetParam.getValue();
					}
					else
					{
						responser.charset = "UTF-8";
					}
				}
				else
				{
					responser.charset = "UTF-8";
				}
			}
			
			
			//设置返回结果代码
			responser.statusCode = ((HttpResponse)response).getStatusLine().getStatusCode();
			Logger.LOGV(logTag, "responser.code = " + responser.statusCode);
			
			is = ((HttpResponse)response).getEntity().getContent();

			Header contentEncoding = ((HttpResponse)response).getEntity().getContentEncoding(); // 如果接受到的是gzip压缩的需要做解压缩处理         
            // Only a gzip Content-Encoding is unwrapped; other encodings are read as they are.
            if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue()))
            {
            	is = new GZIPInputStream(is);
            }
			
            StringBuffer content = new StringBuffer(4096);
			// Decodes with responser.charset. Each line is trimmed and line breaks are dropped, so
			// multi-line bodies are joined together.
			br = new BufferedReader(new InputStreamReader(is, responser.charset));
			String line = null;
			try 
			{
				while((line = br.readLine()) != null)
				{
					content.append(line.trim());
				}
			} 
			catch (BufferOverflowException e) 
			{
				// Whatever was read before this point is kept and stored below.
				Logger.LOGE(logTag, "API_HTTP_BUFFER_READ_EXCEPTION ");
			}
			
			//存储
			responser.setContent(content.toString());
			
			
			try 
			{
				// Closing the reader also closes the wrapped stream, so is.close below only
				// repeats it.
				br.close();
			} 
			catch (Exception e) 
			{
				Logger.LOGE(logTag, "API_HTTP_BUFFER_READ_EXCEPTION ");
			}
			
			try 
			{
				is.close();
			}
			catch (Exception e) 
			{}
			is = null;
			
			response = responser;
		} 
		catch(ConnectTimeoutException e)
		{
			Logger.LOGV(logTag, "connException = " + e.getMessage());
			Logger.LOGE(logTag, "API_HTTP_TIMEOUT ");
			// responser is built only after execute returns, so a failure before then gives null,
			// while a failure while reading the body returns the partial result with statusCode
			// -1.
			if(responser != null)
			{
				responser.statusCode = -1;
			}
			response = responser;
		}
		catch(SocketTimeoutException e) 
		{
			Logger.LOGV(logTag, "readException = " + e.getMessage());
			Logger.LOGE(logTag, "API_HTTP_TIMEOUT ");
			if(responser != null)
			{
				responser.statusCode = -1;
			}
			response = responser;
		}
		catch(Exception e)
		{
			// Any other error is handled the same way, for example an unknown charset name from
			// the reply failing in the InputStreamReader constructor.
			Logger.LOGV(logTag, "send error = " + e.getMessage());
			if(responser != null)
			{
				responser.statusCode = -1;
			}
			response = responser;
		}
		finally
		{
			// The client is shut down on every path, which also closes the reader and stream.
			shutdown();
		}
		if(responseType == 0)
		{
			response = null;
		}
		
		return response;
	}
}
