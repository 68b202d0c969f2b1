/*
 * Holds the app-wide settings, helper routines and native library handle shared by the
 * remote-support classes. getInstance builds one EzHelpLib per process. The constructor creates
 * the MainServer and ZOOKViewer with this object as parent and reads login and display preferences
 * from the default SharedPreferences, decrypting the stored user id and password through the
 * static encrypt/decrypt pair. Then the native side is loaded and given the service region and a
 * cache directory. The other methods are standalone utilities: HTTP and HTTPS GET/POST returning
 * the body as a string, device and local-address queries, and external-storage size and formatting
 * helpers.
 */
package com.brariro.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.brariro.ezhelp.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

public class EzHelpLib {

	/**
	 * Process-wide instance created lazily by getInstance; once set, getInstance never replaces
	 * it.
	 */
	public static EzHelpLib instance = null;
	
	public Context context = null;
	
	public boolean largeScreen = false;
	public MainServer mainServer = null;
	public ZOOKViewer zookViewer = null;

	public boolean autoLoginPending = true;
	
	public String appName = "";
	/**
	 * Hold the decrypted credentials: empty when nothing is stored, null when a stored value fails
	 * to decrypt.
	 */
	public String userId = null;
	public String userPassword = null;
	/**
	 * The settings below are loaded once in the constructor, and the defaults given there apply
	 * when a key is absent.
	 */
	public boolean autoLogin = false;
	public int resolutionIndex = 0;
	public int qualityIndex = 0;
	public int maxDiskIndex = 0;
	public boolean captureDriver;
	public boolean twoWayMouse = false;
	public int mouseSpeed = 0;
	public int wheelSpeed = 0;
	public int inputMode = 0;
	public String serviceRegion;
	public boolean showTip;
	
	public boolean isZookServer = false;
	
	public boolean useSound = false;
	
	public boolean reconnecting = false;
	public boolean permissionRequestPending = true;
	
	public boolean storagePermitted = false;
	
	public int sessionState = 0;
	public Handler handler;
	
	static {
        // Loads libezhelplib when the class is first initialized. A load failure is only printed,
        // so the first native call afterwards throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("ezhelplib");
        } catch( java.lang.UnsatisfiedLinkError ule ) {
            System.err.println( "Native code library failed to load.\n" + ule );
        }
	}
	
	/**
	 * getInstance calls Load and then SetLanguage and SetChacheDir, once, on first creation.
	 */
	public native void Load();
	public native void Free();
	
	public native void SetLanguage(String lang);
	public native void SetChacheDir(String path);
	
	public EzHelpLib(Context context)
	{
		this.context = context;
		// MainServer and ZOOKViewer are constructed before any preference is read, so at that
		// point they see this object with every setting still at its field default.
		this.mainServer = new MainServer(this);
		this.zookViewer = new ZOOKViewer(this);
		this.appName = this.context.getString(R.string.app_name);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

		// Credentials are stored as Base64 ciphertext produced by encrypt; an empty stored string
		// skips decryption and stays empty.
		userId = prefs.getString("USERID", "");
		if(userId.length() > 0)
			userId = decrypt(userId);
		
		userPassword = prefs.getString("USERPW", "");
		if(userPassword.length() > 0)
			userPassword = decrypt(userPassword);
		
		autoLogin = prefs.getBoolean("AUTOLOGIN", true);
		resolutionIndex = prefs.getInt("RESOLUTION_INDEX", 0);
		qualityIndex = prefs.getInt("QUALITY_INDEX", 1);
		maxDiskIndex = prefs.getInt("MAXDISK_INDEX", 0);
		captureDriver = prefs.getBoolean("CAPTUREDRIVER", true);
		twoWayMouse = prefs.getBoolean("2WAYMOUSE", false);

		mouseSpeed = prefs.getInt("MOUSESPEED", 50);
		wheelSpeed = prefs.getInt("WHEELSPEED", 50);
		inputMode = prefs.getInt("INPUTMODE", 0);
		
		serviceRegion = prefs.getString("SERVICE_REGION", "");
		showTip = prefs.getBoolean("SHOWTIP", true);
		
		// No stored region yet: derive it from the device language and persist it
		if(serviceRegion.length() <= 0)
		{
			// Comparing language codes matches any country variant, e.g. a ja_JP device gives ja;
			// every language other than Japanese or Vietnamese falls back to ko.
			if(Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()))
				serviceRegion = "ja";
			else if(Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()))
				serviceRegion = "vi";
			else
				serviceRegion = "ko";
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
			
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("SERVICE_REGION", serviceRegion);
			
			// commit writes synchronously, so the derived region is persisted before the
			// constructor returns.
			editor.commit();
		}
	}
	
	/**
	 * Returns free bytes on the external storage root, or 0 when that storage is not mounted.
	 */
	@SuppressLint("NewApi")
	public long getAvailableStorage()
	{
		long freeBytes = 0;
		String extStorageState = Environment.getExternalStorageState();
	    if(extStorageState.equals(Environment.MEDIA_MOUNTED))
	    {  
	    	File root = Environment.getExternalStorageDirectory();

	    	StatFs stat = new StatFs(root.getPath());
	    	 
	    	// Below API 18 only the int-returning StatFs getters exist. Assigning them to long
	    	// locals makes the product 64-bit, e.g. 1,000,000 blocks of 4096 bytes gives
	    	// 4,096,000,000 without int overflow.
	    	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	    	{
	    		long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
		         
		        freeBytes = availableBlocks * blockSize;
	    		 
	    	}
	    	else
	    	{
	    		long blockSize = stat.getBlockSizeLong();
	    		long availableBlocks = stat.getAvailableBlocksLong();
	    		 
	    		freeBytes = availableBlocks * blockSize;
	    	}
	    }  
		return freeBytes;
	}

	/**
	 * Reverses encrypt: it Base64-decodes without line wrapping, decrypts AES/CBC with the fixed
	 * key and IV, and builds the string with the platform default charset. It returns null after
	 * printing the trace for the listed checked exceptions; unchecked ones, such as
	 * IllegalArgumentException from malformed Base64, propagate.
	 */
	public static String decrypt(String input)
	{
		try 
		{
			byte[] keyBytes = new byte[16];
			byte[] b = "<AES_KEY_16BYTE>".getBytes("UTF-8");
	    	// Only the first 16 bytes of the key string are used, giving an AES-128 key; the
	    	// string must encode to at least 16 bytes or arraycopy throws.
	    	System.arraycopy(b, 0, keyBytes, 0, 16);
		
	    	// The IV must be exactly the 16-byte AES block size; otherwise init fails and null is
	    	// returned.
	    	IvParameterSpec iv = new IvParameterSpec("<AES_IV_16BYTES>".getBytes("UTF-8"));
	        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
	        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
	        cipher.init(Cipher.DECRYPT_MODE, newKey, iv);
	        
	        return new String(cipher.doFinal(Base64.decode(input, Base64.NO_WRAP)));
	    } 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
		}
        
		return null;
	}
	
	/**
	 * Encrypts the UTF-8 bytes of input and returns Base64 without line breaks, the form that
	 * decrypt and the stored USERID/USERPW values expect; returns null on any caught exception.
	 */
	@SuppressLint({ "TrulyRandom" })
	public static String encrypt(String input)
	{
		try 
		{
			byte[] keyBytes = new byte[16];
			// Key and IV derivation must stay identical to decrypt, or previously stored values
			// can no longer be read back.
			byte[] b = "<AES_KEY_16BYTE>".getBytes("UTF-8");
	    	System.arraycopy(b, 0, keyBytes, 0, 16);
    		
    		IvParameterSpec iv = new IvParameterSpec("<AES_IV_16BYTES>".getBytes("UTF-8"));
            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, iv);
            
            return Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
	    } 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
		} 
		catch (InvalidAlgorithmParameterException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
		}
        
		return null;
	}
	
	/**
	 * Returns the process singleton and builds it on the first call only; later calls ignore their
	 * context argument.
	 */
	static public EzHelpLib getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new EzHelpLib(context);
			instance.Load();
			instance.SetLanguage(instance.serviceRegion);
			// Prefers the external cache directory and falls back to the internal cache when
			// getExternalCacheDir returns null.
			File cacheDir = context.getExternalCacheDir();
			instance.SetChacheDir((cacheDir != null ? cacheDir : context.getCacheDir()).getAbsolutePath());
		}
		return instance;
	}
	
	/**
	 * Decodes source with sCharSet, trims leading and trailing characters at or below space, and
	 * re-encodes with tCharSet. Returns null when a charset name is unsupported or source is null.
	 * Example: UTF-8 bytes of "  abc " give the bytes of "abc" in tCharSet.
	 */
	public byte[] EncodeString(byte[] source, String sCharSet, String tCharSet)
	{
		try {
		    String text = new String(source, 0, source.length, sCharSet);
		    text = text.trim();
		    
		    return text.trim().getBytes(tCharSet);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public String GetDeviceModel()
	{
		String deviceInfo = android.os.Build.MANUFACTURER + "(" + android.os.Build.MODEL + ")";
		return deviceInfo;
	}
	
	/**
	 * Builds a string such as "Android M 6.0" on SDK 23 by finding the Build.VERSION_CODES field
	 * whose value equals SDK_INT. When several fields share that value the last one returned by
	 * getFields wins; when none match, the name part is empty.
	 */
	public String GetDeviceOS()
	{
		String osInfo = "";
		
		// Find the VERSION_CODES constant matching the running SDK level
		for (Field f  : android.os.Build.VERSION_CODES.class.getFields()) 
		{
		    String name = f.getName();
		    int value = -1;
		    try {
		        // The fields are static, so the Object argument is ignored; value stays -1 for an
		        // unreadable field and so never matches.
		        value = f.getInt(new Object());
		    } catch (IllegalArgumentException e) {
		        e.printStackTrace();
		    } catch (IllegalAccessException e) {
		        e.printStackTrace();
		    }catch(NullPointerException e){
		    	e.printStackTrace();
		    }
		        if(value == android.os.Build.VERSION.SDK_INT){
		            osInfo = name;
		        }
		}
		
		
		return "Android " + osInfo + " " + android.os.Build.VERSION.RELEASE;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, skipping IPv6;
	 * null when there is none or the interfaces cannot be listed.
	 */
	public String GetLocalIP()
	{
		try {
		    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
		        NetworkInterface intf = en.nextElement();
		        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
		            InetAddress inetAddress = enumIpAddr.nextElement();
		            if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) { return inetAddress.getHostAddress();}
		        }
		    }
		} catch (SocketException ex) {
			
		}
		
		return null;
	}
	
	/**
	 * Returns the body of a 200 response decoded with respEncoding, or an empty string for any
	 * other status or any exception. timeoutSecond sets only the connect timeout, e.g. 10 becomes
	 * 10000 ms; no read timeout is set here.
	 */
	public String HttpGet(String urlStr, String respEncoding, int timeoutSecond)
	{
		
		String responseStr = "";
		
		try 
		{
		    URL url = new URL(urlStr);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
		    connection.setConnectTimeout(timeoutSecond * 1000);
		    
		    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    {
		    	InputStream inputStream = connection.getInputStream();

		    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    	// Copies the body one byte at a time until read returns -1 at end of stream.
		    	int data = 0;
		    	while (data != -1)
		    	{
		    	    data = inputStream.read();
		    	    if(data != -1)
		    	    	buffer.write(data);
		    	}

		    	byte[] byteArray = buffer.toByteArray();
		    	inputStream.close();
		    	responseStr = new String(byteArray, respEncoding);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return responseStr;
	}
	
	/**
	 * Same flow as HttpGet over TLS. A non-https URL makes the cast throw ClassCastException,
	 * which is caught and yields an empty string.
	 */
	public String HttpsGet(String urlStr, String respEncoding, int timeoutSecond)
	{
		
		String responseStr = "";
		
		try 
		{
		    URL url = new URL(urlStr);
		    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		    connection.setRequestMethod("GET");
		    connection.setConnectTimeout(timeoutSecond * 1000);
		    
		    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    {
		    	InputStream inputStream = connection.getInputStream();

		    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    	int data = 0;
		    	while (data != -1)
		    	{
		    	    data = inputStream.read();
		    	    if(data != -1)
		    	    	buffer.write(data);
		    	}

		    	byte[] byteArray = buffer.toByteArray();
		    	inputStream.close();
		    	responseStr = new String(byteArray, respEncoding);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		return responseStr;
	}
	
	/**
	 * POSTs postData and returns the 200 body under the same rules as HttpGet. writeBytes sends
	 * only the low 8 bits of each char, so postData must already be ASCII or Latin-1 text, e.g.
	 * URL-encoded.
	 */
	public String HttpPost(String urlStr, String postData, String respEncoding, int timeoutSecond)
	{
		String responseStr = "";
		
		try 
		{
		    URL url = new URL(urlStr);
		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setConnectTimeout(timeoutSecond * 1000);
		    connection.setDoOutput(true);

		    // The body is written and closed before getResponseCode, which completes the request
		    // and waits for the status.
		    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		    wr.writeBytes(postData);
		    wr.flush();
		    wr.close();
		    
		    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    {
		    	InputStream inputStream = connection.getInputStream();

		    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    	int data = 0;
		    	while (data != -1)
		    	{
		    	    data = inputStream.read();
		    	    if(data != -1)
		    	    	buffer.write(data);
		    	}

		    	byte[] byteArray = buffer.toByteArray();
		    	inputStream.close();
		    	responseStr = new String(byteArray, respEncoding);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return responseStr;
	}
	
	/**
	 * TLS variant of HttpPost with the same body and result rules; requires an https URL.
	 */
	public String HttpsPost(String urlStr, String postData, String respEncoding, int timeoutSecond)
	{
		String responseStr = "";
		
		try 
		{
		    URL url = new URL(urlStr);
		    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		    connection.setRequestMethod("POST");
		    connection.setConnectTimeout(timeoutSecond * 1000);
		    connection.setDoOutput(true);

		    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		    wr.writeBytes(postData);
		    wr.flush();
		    wr.close();
		    
		    if(connection.getResponseCode() == HttpURLConnection.HTTP_OK)
		    {
		    	InputStream inputStream = connection.getInputStream();

		    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		    	int data = 0;
		    	while (data != -1)
		    	{
		    	    data = inputStream.read();
		    	    if(data != -1)
		    	    	buffer.write(data);
		    	}

		    	byte[] byteArray = buffer.toByteArray();
		    	inputStream.close();
		    	responseStr = new String(byteArray, respEncoding);
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return responseStr;
	}
	
	/**
	 * Returns the external storage root plus appName and creates only that last directory level.
	 * The mkdir result is ignored, so the returned File may not exist.
	 */
	public File getAppDirectory()
	{
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appName;
		File directory = new File(filePath);
		
		directory.mkdir();
		
		return directory;
	}
	
	/**
	 * Scales by 1024 up to GB with one decimal, e.g. 1536 gives 1.5KB and 5242880 gives 5.0MB.
	 * Below 1024, including negative values, it prints whole bytes such as 1000Bytes; sizes beyond
	 * 1024 GB stay in GB, such as 2048.0GB.
	 */
	public String formatSize(long size) 
	{
	    String suffix = "";
	    
	    float fSize = size;

	    if (fSize >= 1024) 
	    {
	        suffix = "KB";
	        fSize /= 1024;
	        
	        if (fSize >= 1024) 
	        {
	            suffix = "MB";
	            fSize /= 1024;
	            
	            if (fSize >= 1024)
	            {
	            	suffix = "GB";
	            	fSize /= 1024;
	            }
	        }
	    }
	    else
	    {
	    	return String.format(Locale.US, "%1.0fBytes", fSize);
	    }

	    return String.format(Locale.US, "%1.1f" + suffix, fSize);
	}

	/**
	 * Sums file lengths recursively through subdirectories and returns 0 when dir does not exist.
	 * dir must be a listable directory, since listFiles returns null otherwise.
	 */
	public long getFolderSize(File dir)
	{
	    long size = 0;
	    
	    if(dir.exists())
	    {
	    	File[] files = dir.listFiles();
		    
		    for (int i = 0; i < files.length; i++) 
		    {
		        if (files[i].isDirectory()) 
		            size += getFolderSize(files[i]);
		        else
		            size += files[i].length();
		    }   
	    }
	    
	    return size;
	}
}
