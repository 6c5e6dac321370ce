/*
 * Pulls fields out of DER-encoded CMS signed data by walking fixed element positions: the embedded
 * certificate and its serial number, the signing time, and nonces inside the encapsulated content.
 * getEcontent_From_CMSData returns the encapsulated octet string with its tag and length header
 * still attached. get_consentNonce_from_signdConsentInfo parses that header-bearing encoding back
 * into an octet string and reads JSON from it. get_ucpidNonce_from_signedPersonInfoReq instead
 * strips the header itself, using the hex and bit helpers at the end. Empty input throws
 * MydataException with PARAMETER_EMPTY_IN_FUNCTION; other failures throw MydataException or print
 * a stack trace and return null, depending on the method.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;

public class ClientUtils 
{
	/**
	 * Certificate bytes come from get_certificate_from_cms and are parsed by CertUtils.
	 * BigInteger.intValue keeps only the low 32 bits, so a serial of 2^32 + 5 yields 5.
	 */
	public static int get_certSerialNumber_from_cms(byte[] cms_data)
	{
		byte[] certificate = get_certificate_from_cms(cms_data);
		X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);
		int serialNumber = x509Certificate.getSerialNumber().intValue();
		return serialNumber;
	}
	
	public static byte[] get_certificate_from_cms(byte[] cms_data)
	{
		byte[] certificate = null;
		String errorMsg = "cms data's structure is invalid in getting certificate.";
		if(!VarUtils.isEmpty(cms_data))
		{
			try
			{
				ASN1Sequence seq1 = (ASN1Sequence) ASN1Sequence.fromByteArray(cms_data);
				if(VarUtils.isValidSize(seq1, 1, errorMsg))
				{
					// Element 1 of the outer ContentInfo is the tagged wrapper around SignedData.
					// Element 3 of SignedData is the tagged certificates field, whose content is
					// read as a sequence and re-encoded as the returned certificate.
					ASN1TaggedObject tagObj = (ASN1TaggedObject) seq1.getObjectAt(1);
					ASN1Sequence seq2 = (ASN1Sequence) tagObj.getObject();
					if(VarUtils.isValidSize(seq2, 3, errorMsg))
					{
						ASN1TaggedObject tagObj2 = (ASN1TaggedObject) seq2.getObjectAt(3);
						ASN1Sequence seq3 = (ASN1Sequence) tagObj2.getObject();
						certificate = seq3.getEncoded();
					}
				}
			}
			catch(IOException e)
			{
				// Parse failures are printed and null is returned to the caller.
				e.printStackTrace();
			}
		}
		else
		{
			throw new MydataException("cms data is empty in getting certificate.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		return certificate;
	}
	
	/**
	 * Takes the first SignerInfo from getSignerInfo and reads its element 3 as the tagged
	 * signed-attribute collection. It assumes the attribute at index 1 is the signing time, stored
	 * as a UTCTime in the first slot of that attribute's value set.
	 */
	public static String getSigningTime(byte[] signed_personInfoReq)
	{
		String ErrorMsg = "signed_personInfoReq is empty in getting signing time.";
		Date time = null;
		
		if(!VarUtils.isEmpty(signed_personInfoReq))
		{
			DERSet signerInfo = getSignerInfo(signed_personInfoReq);
			ASN1Sequence seq3 = (ASN1Sequence) signerInfo.getObjectAt(0);
			if(VarUtils.isValidSize(seq3, 3, ErrorMsg))
			{
				ASN1TaggedObject tagObj2 = (ASN1TaggedObject) seq3.getObjectAt(3);
				ASN1Sequence seq4 = (ASN1Sequence) tagObj2.getObject();
				
				if(VarUtils.isValidSize(seq4, 1, ErrorMsg))
				{
					ASN1Sequence seq5 = (ASN1Sequence) seq4.getObjectAt(1);
					if(VarUtils.isValidSize(seq5, 1, ErrorMsg))
					{
						DERSet derSet2 = (DERSet) seq5.getObjectAt(1);
						ASN1UTCTime signingTime = (ASN1UTCTime) derSet2.getObjectAt(0);
						try
						{
							// ASN1UTCTime.getDate throws ParseException for time text it cannot
							// read, which is mapped to NOT_INVALID_VALUE.
							time = signingTime.getDate();
						}
						catch(ParseException e)
						{
							throw new MydataException("signing time is invalid. : " + e.getMessage(), ErrorCode.NOT_INVALID_VALUE);
						}
					}
				}
			}
		}
		else
		{
			throw new MydataException("signed_personInfoReq is empty in getting Signing Time.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		return getDate(time);
	}
	
	/**
	 * Formats in the JVM's default time zone with a 24-hour clock. A new formatter is built per
	 * call, so concurrent callers never share a SimpleDateFormat, which is not thread-safe.
	 */
	private static String getDate(Date date)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(date);
	}
	
	/**
	 * Index 4 of the SignedData sequence is taken as the signerInfos SET; a parse error throws
	 * ERROR_IN_BYTE_TO_SEQUENCE.
	 */
	private static DERSet getSignerInfo(byte[] signed_personInfoReq)
	{
		DERSet signerInfo = null;
		String errorMsg = "signed_personInfoReq's structure is invalid in getting singerInfos.";
		
		try
		{
			ASN1Sequence seq1 = (ASN1Sequence) ASN1Sequence.fromByteArray(signed_personInfoReq);
			if(VarUtils.isValidSize(seq1, 1, errorMsg))
			{
				// Element 1 of the outer sequence is the tagged wrapper whose content is the
				// SignedData sequence.
				ASN1TaggedObject tagObj1 = (ASN1TaggedObject) seq1.getObjectAt(1);
				ASN1Sequence seq2 = (ASN1Sequence) tagObj1.getObject();
				if(VarUtils.isValidSize(seq2, 4, errorMsg))
				{
					signerInfo = (DERSet) seq2.getObjectAt(4);
				}
			}
		}
		catch(IOException e)
		{
			throw new MydataException("error in converting byte to signed_personInfoReq. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		}
		
		return signerInfo;
	}
	
	public static String get_consentNonce_from_signdConsentInfo(byte[] signed_consentInfo)
	{
		String consentNonce = null;
		if(!VarUtils.isEmpty(signed_consentInfo))
		{
			try
			{
				byte[] eContent = getEcontent_From_CMSData(signed_consentInfo);
				// eContent still carries its octet-string tag and length, so it is parsed back as
				// an ASN1OctetString to get the raw content bytes.
				ASN1OctetString octStr = (ASN1OctetString) ASN1OctetString.fromByteArray(eContent);
				// The bytes are decoded with the platform default charset and then parsed as JSON
				// by VarUtils.jStr2Map; a missing consentNonce key gives null.
				String consent_json = new String(octStr.getOctets());
				Map<String, String> map = VarUtils.jStr2Map(consent_json);
				consentNonce = map.get("consentNonce");
			}
			catch(IOException e)
			{
				// Here an IOException is printed rather than rethrown, so the method returns null.
				e.printStackTrace();
			}
			catch(MydataException e)
			{
				throw e;
			}
		}
		else
		{
			throw new MydataException("signed_consentInfo is empty in getting consentNonce.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		return consentNonce;
	}
	
	public static String get_ucpidNonce_from_signedPersonInfoReq(byte[] signed_personInfoReq)
	{
		byte[] eContent;
		if(!VarUtils.isEmpty(signed_personInfoReq))
		{
			String ucpidNonce = null;
			eContent = getEcontent_From_CMSData(signed_personInfoReq);
			
			// eContent[1] is the first length byte; %02x prints it as two unsigned hex digits
			// (0x82 becomes "82"). Example: "82" means long form with two more length bytes, so
			// the header is 4 bytes and a 300-byte eContent leaves 296 bytes of content to copy.
			int len = getLengthOfOctetString(String.format("%02x", eContent[1]));
			byte[] seq_in_eContent = new byte[eContent.length - len];
			System.arraycopy(eContent, len, seq_in_eContent, 0, eContent.length - len);
			
			try
			{
				// The content must be a sequence whose element 1 is an octet string; that string
				// is the nonce, decoded with the default charset.
				ASN1Sequence seq3 = (ASN1Sequence) ASN1Sequence.fromByteArray(seq_in_eContent);
				
				if(VarUtils.isValidSize(seq3, 1, "signed_personInfoReq's structure is invalid. please check this data."))
				{
					DEROctetString derOctetString2 = (DEROctetString) seq3.getObjectAt(1);
					ucpidNonce = new String(derOctetString2.getOctets());
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			catch(MydataException e)
			{
				throw e;
			}
			
			return ucpidNonce;
		}
		else
		{
			throw new MydataException("signed_peronInfoReq is empty in getting ucpidNonce.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
	}
	
	/**
	 * Walks three levels: ContentInfo element 1 (tagged SignedData), then SignedData element 2
	 * (the encapsulated content info), then its element 1 (tagged eContent). It returns the octet
	 * string's full DER encoding, including tag and length, rather than only its content.
	 */
	protected static byte[] getEcontent_From_CMSData(byte[] bSigned_personInfoReq)
	{
		if(!VarUtils.isEmpty(bSigned_personInfoReq))
		{
			byte[] eContent = null;
			try
			{
				String errorMsg = "signed_personInfoReq's structure is invalid. please check this data.";
				
				ASN1Sequence signed_personInfoReq = (ASN1Sequence) ASN1Sequence.fromByteArray(bSigned_personInfoReq);
				if(VarUtils.isValidSize(signed_personInfoReq, 1, errorMsg))
				{
					DERTaggedObject derTaggedObject = (DERTaggedObject) signed_personInfoReq.getObjectAt(1);
					ASN1Sequence seq1 = (ASN1Sequence) derTaggedObject.getObject();
					if(VarUtils.isValidSize(seq1, 2, errorMsg))
					{
						ASN1Sequence seq2 = (ASN1Sequence) seq1.getObjectAt(2);
						if(VarUtils.isValidSize(seq2, 1, errorMsg))
						{
							DERTaggedObject derTaggedObject2 = (DERTaggedObject) seq2.getObjectAt(1);
							DEROctetString derOctetString = (DEROctetString) derTaggedObject2.getObject();
							eContent = derOctetString.getEncoded();
						}
					}
				}
			}
			catch(IOException e)
			{
				throw new MydataException("error in converting byte to signed data. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
			}
			catch(MydataException e)
			{
				throw e;
			}
			return eContent;
		}
		else
		{
			throw new MydataException("signed_personInfoReq is empty. please check this data.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
	}
	
	/**
	 * Returns how many header bytes precede the content: 2 (tag plus one length byte) in short
	 * form. In long form it is 2 plus the count held in the length byte's low seven bits, e.g.
	 * "81" gives binary 10000001, count 1, result 3.
	 */
	private static int getLengthOfOctetString(String tagOfLen)
	{
		int len = 0;
		
		// Character.getNumericValue maps the hex letters a–f to 10–15, so both hex digits convert.
		int front = Character.getNumericValue(tagOfLen.charAt(0));
		if(isLongForm(front))
		{
			String subStr = getBinaryOfLongForm(tagOfLen).substring(1);
			len = Integer.parseInt(subStr, 2) + 2;
		}
		else
		{
			len = 2;
		}
		
		return len;
	}
	
	/**
	 * Returns true when the high hex digit is 8 or more, meaning bit 7 of the length byte is set.
	 * Zero-padding to four binary digits makes 4 ("100") read as "0100", so it is not long form.
	 */
	private static boolean isLongForm(int tagOfLen)
	{
		boolean result = false;
		
		char firstBit = String.format("%4s", Integer.toBinaryString(tagOfLen)).replace(" ", "0").charAt(0);
		if(firstBit == '1')
		{
			result = true;	
		}		
		return result;
	}
	
	/**
	 * Joins the two hex digits as four zero-padded binary digits each, giving the byte's eight
	 * bits; for example, "8a" becomes "10001010".
	 */
	private static String getBinaryOfLongForm(String tagOfLen)
	{
		int front = Character.getNumericValue(tagOfLen.charAt(0));
		int back = Character.getNumericValue(tagOfLen.charAt(1));
		
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%4s", Integer.toBinaryString(front)).replace(" ", "0"));
		sb.append(String.format("%4s", Integer.toBinaryString(back)).replace(" ", "0"));
		
		return sb.toString();
	}
}
