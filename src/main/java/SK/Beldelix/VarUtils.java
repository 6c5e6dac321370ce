/*
 * Holds static helpers for the package: base64url conversion, emptiness checks over strings, byte
 * arrays and Bouncy Castle ASN.1, key and certificate types, file reading and writing, properties
 * lookup, hex encoding and loading of the signing private key. Properties are read from
 * propertiesPath, so setPropertiesPath must run before getResourceFromProperty and before
 * getSignPrivateKey or getDecryptedPassword, which call it. Key loading chains these steps:
 * property "signPri" gives a key file path, and property "password" is base64-decoded and then
 * AES-decrypted with a key built from this host's MAC address. Both results are passed to
 * PKCS8Utils. Most I/O and crypto failures are printed and swallowed, leaving null, empty or
 * default results rather than exceptions.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.util.encoders.Base64;

public class VarUtils {
	/**
	 * Shared by all callers and null until setPropertiesPath runs; each lookup reopens the file at
	 * this path.
	 */
	private static String propertiesPath;//properties 파일의 경로

	public static void setPropertiesPath(String path) {
		propertiesPath = path;
	}

	/**
	 * Returns standard base64 text rather than bytes; for example "ab-_cd" becomes "ab+/cd==".
	 */
	public static String get_data_for_CMSVerify(String encoded_data){
		String result = encoded_data;

		result = convert_char_url_to_base(result);
		result = base64_padding(result);

		return result;
	}

	//base64 url 디코딩
	public static byte[] base64_url_decoding(String encoded_data){
		// The alphabet is converted before padding so that removed '.' and '~' characters do not
		// count toward the length; "AQI" becomes "AQI=" and decodes to bytes 0x01, 0x02.
		encoded_data = convert_char_url_to_base(encoded_data);
		encoded_data = base64_padding(encoded_data);
		byte[] result = DatatypeConverter.parseBase64Binary(encoded_data);

		return result;
	}


	//base64 url 인코딩
	public static String base64_url_encoding(byte[] data){
		// printBase64Binary already pads to a multiple of four, so padding adds nothing and '='
		// stays in the output; bytes 0xFB, 0xFF give "+/8=", then "-_8=".
		String base64_encoded = DatatypeConverter.printBase64Binary(data);
		base64_encoded = base64_padding(base64_encoded);
		base64_encoded = convert_char_base_to_url(base64_encoded);

		return base64_encoded;
	}

	public static byte[] getFromFile(String path){
		byte[] result = null;
		FileInputStream fis = null;
		
		if(!isEmpty(path)){
			try {
				File file = new File(path);
				
				fis = new FileInputStream(file);
				
				// The array is sized from available() and filled by one read call.
				result = new byte[fis.available()];
				fis.read(result);

			} catch (IOException e) {
				// If opening fails the method returns null; if the read fails, the allocated array
				// is still returned.
				e.printStackTrace();
			}finally {
			    if (fis != null) {
			        try {
			            fis.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    }
			}
		}else{
			throw new MydataException("path value is empty in getting from properties file.",ErrorCode.EMPTY_VALUE_IN_PROPERTIES);
		}

		return result;
	}

	//Json String을 Key:Value 형태의 Map 형식으로 파싱
	protected static Map<String, String> jStr2Map(String json){
		// Strips the outer braces, splits on every comma, then splits each piece at its first
		// colon. For example {"a":"1","b":"x:y"} gives a=1 and b=x:y. A comma inside a value
		// splits the pair, a piece without a colon throws ArrayIndexOutOfBoundsException, and a
		// repeated key keeps the last value.
		Map<String, String> result = new HashMap<String, String>();
		String[] jstrs = deleteFirstEnd(json).split(",");

		for(String str : jstrs){
			String[] keyednValue = str.split(":", 2);
			String key = deleteFirstEnd(keyednValue[0]);
			String value = deleteFirstEnd(keyednValue[1]);

			result.put(key, value);
		}

		return result;
	}
	/**
	 * Drops the last and then the first character without checking them, so input needs at least
	 * two characters; a one-character string such as an unquoted 5 throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String deleteFirstEnd(String str){
    	StringBuffer sb = new StringBuffer(str);
    	sb.deleteCharAt(str.length() - 1);
    	sb.deleteCharAt(0);
    	return sb.toString();
    }

	/**
	 * True for null or zero length; a string of spaces counts as nonempty.
	 */
	protected static boolean isEmpty(String target){
		boolean result = true;

		if(target != null){
			if(target.length() > 0){
				result = false;
			}
		}

		return result;
	}
	protected static boolean isEmpty(ASN1Sequence target){
		boolean result = true;

		if(target != null){
			if(target.size() > 0){
				result = false;
			}
		}

		return result;
	}
	protected static boolean isEmpty(ASN1OctetString target){
		if(target != null){
			if(target.getOctets().length > 0){
				return false;
			}
		}

		return true;
	}
	/**
	 * Zero and negative values count as empty, and intValue keeps only the low 32 bits, so a value
	 * of 2^32 also reads as empty.
	 */
	protected static boolean isEmpty(ASN1Integer target){
		if(target != null){
			if(target.getValue().intValue() > 0){
				return false;
			}
		}

		return true;
	}
	protected static boolean isEmpty(byte[] target){
		if(target != null){
			if(target.length > 0){
				return false;
			}
		}

		return true;
	}
	/**
	 * An encoding failure is printed and the identifier is treated as empty.
	 */
	protected static boolean isEmpty(AuthorityKeyIdentifier AKI){
		try{

			if(AKI != null){
				if(AKI.getEncoded().length > 0){
					return false;
		        }
			}

		}catch(IOException ioe){
			ioe.printStackTrace();
		}

		return true;
	}
	/**
	 * A certificate that cannot be encoded is reported as empty.
	 */
	protected static boolean isEmpty(X509Certificate certificate){
		boolean result = true;


		try {
			if(certificate != null){
				if(certificate.getEncoded().length > 0){
					result = false;
				}
			}
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}
	protected static boolean isEmpty(PrivateKey privateKey){
		boolean result = true;

		if(privateKey != null){
			if(privateKey.getEncoded().length > 0){
				result = false;
			}
		}

		return result;
	}
	protected static boolean isEmpty(DERBitString target){
		boolean result = true;

		if(target != null){
			if(target.getBytes().length > 0){
				result = false;
			}
		}

		return result;
	}
	protected static boolean isEmpty(ASN1TaggedObject target){
		boolean result = true;

		try{
			if(target != null){
				if(target.getEncoded().length > 0){
					result = false;
				}
			}
		}catch(IOException ioe){
			ioe.printStackTrace();
		}

		return result;
	}

	/**
	 * Replaces any existing file at path; failures are only printed, so callers cannot tell
	 * whether the write happened.
	 */
	protected static void writeToFile(byte[] data, String path){
		FileOutputStream fos = null;

		try {
			File file = new File(path);

			fos = new FileOutputStream(file);

			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
		    if (fos != null) {
		        try {
		            fos.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
	}

	/**
	 * The password is decrypted before the path is checked, so an empty "password" property raises
	 * its own error even when "signPri" is also missing.
	 */
	protected static PrivateKey getSignPrivateKey(){
		byte[] bPrivateKey = null;
		String path = getResourceFromProperty("signPri");
		String password = getDecryptedPassword();

		if(isEmpty(path))
			throw new MydataException("signPri's path value is empty in properties file.",ErrorCode.EMPTY_VALUE_IN_PROPERTIES);

		bPrivateKey = getFromFile(path);

		PrivateKey privateKey = PKCS8Utils.getPrivateKeyFromKeyFile(bPrivateKey,password);

		return privateKey;
	}
	//byte를 string으로 변환
	protected static String byte_to_string(byte[] arr){
		StringBuilder sb = new StringBuilder();

		for(byte temp_byte : arr){
			sb.append((char)temp_byte);
		}

		return sb.toString();
	}

	public static String getResourceFromProperty(String key){
		String value = null;
		FileInputStream fis = null;

		// An empty key throws, while a missing key or an unreadable file returns null; the file is
		// loaded again on every call.
		if(!isEmpty(key)){
			Properties properties = new Properties();

			try {

				fis = new FileInputStream(propertiesPath);

				properties.load(fis);

				value = properties.getProperty(key);

			} catch (IOException e) {
				e.printStackTrace();
			}finally {
			    if (fis != null) {
			        try {
			            fis.close();
			        } catch (IOException e) {
			            e.printStackTrace();
			        }
			    }
			}
		}else{
			throw new MydataException("variable doesn't exist in properties file.");
		}

		return value;
	}

	//byte 배열을 16진수 문자열로 변환
	protected static String encode(byte[] bytes){
		// Produces two lowercase hex digits per byte; toHexString omits leading zeros, so bytes 0
		// to 15 get an explicit "0", and masking with 0xFF turns negative bytes into two digits.
		// For example {0x0A, (byte)0xFF} gives "0aff".
		StringBuffer hexString = new StringBuffer();
	    	for (int i=0;i<bytes.length;i++) {
	    	if ((bytes[i] <= 0x0F) && (bytes[i] >= 0x00)) {
	    	hexString.append("0" + Integer.toHexString(0xFF & bytes[i]));
	    	} else {
	    	hexString.append(Integer.toHexString(0xFF & bytes[i]));
	    	}
	    }
	    	return hexString.toString();
	}

	/**
	 * Decoded plaintext bytes become a String using the platform default charset.
	 */
	protected static String getDecryptedPassword(){
    	String result = "";
    	String base64_encoded_password = getResourceFromProperty("password");

    	if(!isEmpty(base64_encoded_password)){
    		byte[] base64_decoded_password = Base64.decode(base64_encoded_password.getBytes());
        	byte[] aes_decrypted_password = VarUtils.aesDecrypt(base64_decoded_password);
        	result = new String(aes_decrypted_password);
    	}else{
    		throw new MydataException("password value is empty in properties file.",ErrorCode.EMPTY_VALUE_IN_PROPERTIES);
    	}

    	return result;
    }

    private static byte[] aesDecrypt(byte[] encrypted_data){
    	byte[] result = null;

    	byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00}; //IV placeholder
    	String macAddr = VarUtils.getMacAddr();
    	// The formatted MAC is 17 characters long, so keeping 16 drops the last hex digit and
    	// yields a 16-byte AES-128 key. Decryption therefore only succeeds on a host whose
    	// selected interface has the same MAC, and an empty MAC string makes substring throw.
    	macAddr = macAddr.substring(0, 16);

    	//Key 생성
    	SecretKeySpec key = new SecretKeySpec(macAddr.getBytes(),"AES");
    	IvParameterSpec ivSpec = new IvParameterSpec(iv);


    	// Any cipher failure is printed and the method returns null.
    	try {
    		//AES_128/CBC/PKCS5Padding, 해당 알고리즘과 패딩 방식에 대해서 Cipher에 초기화한다.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			//Cipher에 key와 iv를 적용, 복호화니까 mode값은 Decrypt로 한다.
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			//복호화 진행
			result = cipher.doFinal(encrypted_data);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}


    	return result;
    }

    //로컬 서버 IP에 해당하는 네트워크 인터페이스의 MAC 주소를 XX-XX-XX-XX-XX-XX 형식으로 반환한다.
    private static String getMacAddr(){
    	String result = "";

    	try {
			InetAddress ip = InetAddress.getByName(getLocalServerIP());
			NetworkInterface network = NetworkInterface.getByInetAddress(ip);
			byte[] mac = network.getHardwareAddress();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// Formatter prints a Byte with %X as unsigned, so 0xE9 gives "E9" rather than a
				// sign-extended value.
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}
			result = sb.toString();

		} catch (UnknownHostException e) {
			// A lookup failure is printed and "" is returned.
			e.printStackTrace();
		}catch (SocketException e){
			e.printStackTrace();
		}


    	return result;
    }

    private static String getLocalServerIP(){
    	try {
    	    // Returns the first address, IPv4 or IPv6, that is neither loopback nor link-local, in
    	    // the order the platform lists interfaces; null if there is none.
    	    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
    	        NetworkInterface netIf = en.nextElement();
    	        for (Enumeration<InetAddress> ipAddr = netIf.getInetAddresses(); ipAddr.hasMoreElements();) {
    	            InetAddress inetAddress = ipAddr.nextElement();
    	            if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
    	                return inetAddress.getHostAddress().toString();
    	            }
    	        }
    	    }
    	} catch (SocketException ex) {
			ex.printStackTrace();
		}

    	return null;
    }

    private static String base64_padding(String encoded_data){
		StringBuffer sb = new StringBuffer(encoded_data);
		// Pads to a multiple of four: length 6 gives "==" and length 7 gives "="; remainder 1 is
		// not a valid base64 length and is left unchanged.
		switch(sb.length()%4){
			case 2 :
				sb.append("==");
				break;
			case 3 :
				sb.append("=");
				break;
			default :

				break;
		}

		return sb.toString();
	}

	private static String convert_char_url_to_base(String encoded_data){
		String result = encoded_data;

		result = result.replace("-", "+");
		result = result.replace("_", "/");
		// '.' and '~' are deleted outright rather than mapped to base64 characters.
		result = result.replace(".", "");
		result = result.replace("~", "");

		return result;
	}

	private static String convert_char_base_to_url(String base64_encoded_data){
		String result = base64_encoded_data;

		result = result.replace("+", "-");
		// Existing '=' padding is kept, so output may still end in '='.
		result = result.replace("/", "_");

		return result;
	}

	protected static boolean isValidSize(ASN1Sequence sequence,int size,String errorMsg){
		boolean result = false;

		// Strictly greater: size 3 needs at least four elements. The method never returns false
		// and throws instead.
		if(sequence.size() > size)
			result = true;
		else
			throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);

		return result;
	}
	protected static boolean isValidSize(ASN1Set set,int size,String errorMsg){
		boolean result = false;

		if(set.size() > size)
			result = true;
		else
			throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);

		return result;
	}

}
