/*
 * Decodes a UCPID response into a UCPIDResponse object. getInstance first checks the status:
 * getUCPIDStatus takes element 1 of the outer sequence, getStatusCode takes that sequence's first
 * element as a bit string, and StatusUtils maps its string form to a status. The person-info
 * sequence is unwrapped through PKCS7Utils and read field by field only when the status is OK.
 * Fields 0 to 5 sit at fixed positions guarded by isValidPersonInfo. The optional fields are
 * context-tagged elements, found by scanning from index 6 for a tag number, and tags 4 to 6 also
 * require version 2 through isValidVersion.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;
import SK.Fenvibex.UCPIDResponse;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNumericString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;

public class ResponseUtils {

	protected static ASN1Sequence getPersonInfo(byte[] UCPIDResponse) throws IOException {
		
		ASN1Sequence personInfo = null;
		
		// Three PKCS7Utils steps run in order: unwrap the enveloped data, take its content, then
		// pull the person-info sequence out of that content.
		ASN1Sequence envelopedData = PKCS7Utils.getEnvelopedData(UCPIDResponse);
		
				
		ASN1Sequence contentPersonInfo = PKCS7Utils.getContentPersonInfo(envelopedData);
		
		
		personInfo = PKCS7Utils.getPersonInfo(contentPersonInfo);
		
		
		return personInfo;
	}
	
	
	/**
	 * 
	 * @param byte_UCPIDResponse
	 * @return UCPIDStatus()
	 */
	protected static ASN1Sequence getUCPIDStatus(byte[] byte_UCPIDResponse) {
		
		ASN1Sequence UCPIDStatus = null;
		
		if (VarUtils.isEmpty(byte_UCPIDResponse)) throw new MydataException("UCPIDResponse is empty in getting UCPIDStatus from UCPIDResponse.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		try {
			
			// fromByteArray parses the bytes as one ASN.1 object, and a top level that is not a
			// sequence fails this cast; if parsing throws IOException, the trace is printed and
			// null is returned.
			ASN1Sequence UCPIDResponse = (ASN1Sequence) ASN1Sequence.fromByteArray(byte_UCPIDResponse);
			
			if (VarUtils.isEmpty(UCPIDResponse)) throw new MydataException("error in converting byte array to UCPIDResponse sequence in getting UCPIDStatus.", ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
			
			if (VarUtils.isValidSize(UCPIDResponse, 1, "your UCPIDResponse's structure is invalid in getting UCPIDStatus.")) {
				 // Element 1 of the response is the status sequence; element 0 is not read here.
				 UCPIDStatus = (ASN1Sequence) UCPIDResponse.getObjectAt(1);
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return UCPIDStatus;
	}
	
	
	/**
	 * @param UCPIDStatus Sequence
	 * @return status code bit string
	 */
	protected static DERBitString getStatusCode(ASN1Sequence UCPIDStatus) {
		
		DERBitString statusCode = null;
		
		if (VarUtils.isEmpty(UCPIDStatus)) throw new MydataException("UCPIDStatus is empty in getting statusCode from UCPIDStatus", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		if (VarUtils.isValidSize(UCPIDStatus, 0, "your UCPIDResponse's structure is invalid in getting statusCode from UCPIDStatus sequence.")) {
			// The status code is the first element of UCPIDStatus and must be a BIT STRING, or the
			// cast fails.
			statusCode = (DERBitString) UCPIDStatus.getObjectAt(0);
		}
		
		return statusCode;
	}
	
	/**
	 * @param UCPIDResponse	byte
	 * @return status code(Ok or Error), detail explanation is in StatusUtils
	 */
	public static String getStatusCode(byte[] UCPIDResponse) {
		
		ASN1Sequence UCPIDStatus = getUCPIDStatus(UCPIDResponse);
		DERBitString statusCode = getStatusCode(UCPIDStatus);
		// StatusUtils interprets the bit string's string form, not its individual bits.
		String statusCode_bf = statusCode.getString();
		String status = StatusUtils.getStatus(statusCode_bf);
		
		return status;
	}
	
	/**
	 * @param personInfo SEQUENCE
	 * @return UCPID version
	 * @throws IOException
	 */
	protected static int getUCPIDVersion(ASN1Sequence personInfo) throws IOException {
		
		ASN1Integer UCPIDVersion = null;
		
		// isValidPersonInfo either returns true or throws, so UCPIDVersion is never null on the
		// next line; the same holds for the other fixed-position getters.
		if (isValidPersonInfo(personInfo, 0, "UCPIDVersion")) {
			UCPIDVersion = (ASN1Integer) personInfo.getObjectAt(0);
		}
		
		return UCPIDVersion.getValue().intValue();
		
	}
	
	
	/**
	 * @param personInfo SEQUENCE
	 * @return UCPID Nonce
	 * @throws IOException
	 */
	protected static String getUCPIDNonce(ASN1Sequence personInfo) throws IOException {
		
		ASN1OctetString UCPIDNonce = null;
		
		if (isValidPersonInfo(personInfo, 1, "UCPIDNonce")) {
			UCPIDNonce = (ASN1OctetString) personInfo.getObjectAt(1);
		}
		

		// Position 1 holds the nonce as raw octets, which VarUtils.byte_to_string turns back into
		// text.
		return VarUtils.byte_to_string(UCPIDNonce.getOctets());
	}
	
	
	/**
	 * @param personInfo SEQUENCE
	 * @return cpRequestNumber
	 * @throws IOException
	 */
	protected static String getCpRequestNumber(ASN1Sequence personInfo) throws IOException {
		
		DERPrintableString cpRequestNumber = null;
		
		if (isValidPersonInfo(personInfo, 2, "cpRequestNumber")) {
			cpRequestNumber = (DERPrintableString) personInfo.getObjectAt(2);
		}		
		
		// getOctets returns the string's content bytes, which byte_to_string turns back into text.
		return VarUtils.byte_to_string(cpRequestNumber.getOctets());
	}
	
	
	/**
	 * @param personInfo
	 * @return String certDn(eg. "ou=...,ou=...,o=...,c=kr")
	 * @throws IOException
	 */
	protected static String getCertDn(ASN1Sequence personInfo) throws IOException {
		
		// Only these four attribute types (CN, C, O, OU) get a prefix in the output.
		String commonName = "2.5.4.3";
		String countryName = "2.5.4.6";
		String organizationName = "2.5.4.10";
		String organizationalUnitName = "2.5.4.11";
		
		String certDn = "";
		
	

		if (isValidPersonInfo(personInfo, 3, "certDn")) {
			
			ASN1Sequence seq = (ASN1Sequence) personInfo.getObjectAt(3);
			
			
			// An empty name sequence yields an empty string, whereas a personInfo too short to
			// reach index 3 throws instead.
			if (VarUtils.isEmpty(seq)) return certDn;
			
			
			// Name components are walked from last to first, so the output reverses the encoded
			// order: an encoded [c=kr, o=X, ou=Y] becomes "ou=Y,o=X,c=kr".
			for (int i = seq.size() - 1; i >= 0; i--) {
				
				ASN1Set tSet = (ASN1Set) seq.getObjectAt(i);
				// Only the first attribute of each RDN set is read, so a multi-valued RDN
				// contributes one entry.
				ASN1Sequence tSeq = (ASN1Sequence) tSet.getObjectAt(0);
				ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) tSeq.getObjectAt(0);
				String oidAlg = oid.getId();
				boolean isPrintableString = false;
				
				
				// A value is read as a PrintableString when it is one and is otherwise cast to
				// UTF8String; any other string type fails that cast.
				if (tSeq.getObjectAt(1) instanceof DERPrintableString) isPrintableString = true;
				
				
				String addedStr = "";			
				
				if (commonName.equals(oidAlg)) {
					
					if (isPrintableString) {
						DERPrintableString val = (DERPrintableString) tSeq.getObjectAt(1);
						addedStr = "cn="+val.getString();
					} else {
						DERUTF8String val = (DERUTF8String) tSeq.getObjectAt(1);
						addedStr = "cn="+val.getString();
					}
					
				} else if (countryName.equals(oidAlg)) {

					if (isPrintableString) {
						DERPrintableString val = (DERPrintableString) tSeq.getObjectAt(1);
						addedStr = "c="+val.getString();
					} else {
						DERUTF8String val = (DERUTF8String) tSeq.getObjectAt(1);
						addedStr = "c="+val.getString();
					}
					
				} else if (organizationName.equals(oidAlg)) {

					if (isPrintableString) {
						DERPrintableString val = (DERPrintableString) tSeq.getObjectAt(1);
						addedStr = "o="+val.getString();
					} else {
						DERUTF8String val = (DERUTF8String) tSeq.getObjectAt(1);
						addedStr = "o="+val.getString();
					}
					
				} else if (organizationalUnitName.equals(oidAlg)) {
					
					if (isPrintableString) {
						DERPrintableString val = (DERPrintableString) tSeq.getObjectAt(1);
						addedStr = "ou="+val.getString();
					} else {
						DERUTF8String val = (DERUTF8String) tSeq.getObjectAt(1);
						addedStr = "ou="+val.getString();
					}
					
				}
				
				// A comma follows every component except index 0, which is emitted last, so the
				// result has no trailing comma.
				if (i == 0) {
					certDn += addedStr;
				} else {
					certDn += addedStr + ",";
				}
				
			}
		
		} else {
			certDn = null;
		}
		
		
		return certDn;
		
	}
	
	
	/**
	 * @param personInfo SEQUENCE
	 * @return CP ID
	 * @throws IOException
	 */
	protected static String getCpCode(ASN1Sequence personInfo) throws IOException {
		
		DERPrintableString cpCode = null;		
		
		if (isValidPersonInfo(personInfo, 4, "cpCode")) {
			// Position 4 holds the CP code and position 5 the DI, both PrintableStrings read the
			// same way as the request number.
			cpCode = (DERPrintableString) personInfo.getObjectAt(4);
		}		

		return VarUtils.byte_to_string(cpCode.getOctets());
	}
	
	
	/**
	 * @param personInfo
	 * @return Duplicate information(DI)
	 * @throws IOException
	 */
	protected static String getDi(ASN1Sequence personInfo) throws IOException {
		
		DERPrintableString di = null;
		
		if (isValidPersonInfo(personInfo, 5, "di")) {
			
			di = (DERPrintableString) personInfo.getObjectAt(5);

		}		
		return VarUtils.byte_to_string(di.getOctets());
	}
	
	
	/**
	 * @param personInfo
	 * @return PersonInfo realName
	 * @throws IOException
	 */
	protected static String getRealName(ASN1Sequence personInfo) throws IOException {
		
		DERUTF8String realName = null;
		
		// Fixed fields occupy indexes 0 to 5, and every element from 6 on must be a tagged object
		// or the cast fails; the first element with tag 0 is the real name.
		int start_idx = 6;
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if (tagNo == 0) {
				realName = (DERUTF8String) tagObj.getObject();
				break;
			}
			
		}
		// A missing tag 0 gives null rather than an exception.
		return (realName == null) ? null : realName.getString();
		
	}
	
	
	/**
	 * @param personInfo
	 * @return PersonInfo gender(111 when absent)
	 * @throws IOException
	 */
	protected static int	getGender(ASN1Sequence personInfo) throws IOException {
		
		BigInteger gender = null;
		int result = 111;
		
		int start_idx = 6;
		
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			// Scanning stops at the first element tagged 1, so any later duplicates are ignored.
			if (tagNo == 1) {
				ASN1Enumerated personInfoGender = (ASN1Enumerated) tagObj.getObject();
				gender = personInfoGender.getValue();
				break;
			}
			
		}
	
		if (gender != null) result = gender.intValue();
		return result; 
	}
	
	/**
	 * @param personInfo
	 * @return national info(111 when absent)
	 * @throws IOException
	 */
	protected static int getNatinoalInfo(ASN1Sequence personInfo) throws IOException {
		
		BigInteger nationalInfo = null;
		int result = 111;
		
		int start_idx = 6;
		
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			// This is the same scan as getGender but for tag 2, with the same default.
			if (tagNo == 2) {
				ASN1Enumerated personInfoNationalInfo = (ASN1Enumerated) tagObj.getObject();
				nationalInfo = personInfoNationalInfo.getValue();
				break;
			}
			
		}
		
		if (nationalInfo != null) result = nationalInfo.intValue();
		
		return result;
	}
	
	
	/**
	 * @param personInfo
	 * @return birthDate
	 * @throws IOException
	 */
	protected static String getBirthDate(ASN1Sequence personInfo) throws IOException {
		
		DERNumericString birthDate = null;
		
		int start_idx = 6;
		
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if (tagNo == 3) {
				// Tag 3 must hold a NumericString; its characters are returned as they are, or
				// null when the tag is absent.
				birthDate = (DERNumericString) tagObj.getObject();
				break;
			}
			
		}
		
		return (birthDate == null) ? null : birthDate.getString();
	}
	
	
	/**
	 * @param personInfo
	 * @param version
	 * @return ciupdate(111 when absent)
	 * @throws IOException
	 */
	protected static int getCiUpdate(ASN1Sequence personInfo, int version) throws IOException {
		
		ASN1Integer ciupdate = null;
		
		int start_idx = 6;
		
				
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if (tagNo == 4) {
				
				// A tag-4 element in a response whose version is not 2 makes isValidVersion throw
				// rather than being skipped. For example, version 1 with tag 4 present fails,
				// while version 1 without it returns 111.
				if (isValidVersion(version, 2, "ciupdate")) {
					ciupdate = (ASN1Integer) tagObj.getObject();
					break;
				}
				
			}
			
		}

		return (ciupdate == null) ? 111 : ciupdate.getValue().intValue();
	}
	
	
	/**
	 * @param personInfo
	 * @return Connecting Value(CI)
	 * @throws IOException
	 */
	protected static String getCi(ASN1Sequence personInfo, int version) throws IOException {
		
		DERPrintableString ci = null;
		
		int start_idx = 6;
		
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if (tagNo == 5) {
				
				// The same version-2 gate as ciupdate applies: with version 2 the first tag-5
				// element's PrintableString is returned, and with any other version its presence
				// throws.
				if (isValidVersion(version, 2, "ci")) {
					
					ci = (DERPrintableString) tagObj.getObject();
					
					break;
				}
				
			}
			
		}
		
		return (ci == null) ? null : ci.getString();
	}
	
	/**
	 * @param personInfo
	 * @return Connecting Value2(CI2)
	 * @throws IOException
	 */
	protected static String getCi2(ASN1Sequence personInfo, int version) throws IOException {
		
		DERPrintableString ci2 = null;
		
		int start_idx = 6;
		
		for (int i = start_idx; i < personInfo.size(); i++) {
			ASN1TaggedObject tagObj = (ASN1TaggedObject) personInfo.getObjectAt(i);
			int tagNo = tagObj.getTagNo();
			
			if (tagNo == 6) {
				
				// Tag 6 follows the same rule as tag 5.
				if (isValidVersion(version, 2, "ci2")) {
					ci2 = (DERPrintableString) tagObj.getObject();
					
					break;
				}
				
			}
			
		}
		
		return (ci2 == null) ? null : ci2.getString();
	}
	
	
	/**
	 * @param UCPIDResponse	byte
	 * @return validation of UCPIDStatus(true or false)
	 * @throws IOException
	 */
	protected static boolean isValidStatus(byte[] UCPIDResponse) throws IOException {
		String status = getStatusCode(UCPIDResponse);
		
		// isOk alone decides, and every other status makes getInstance skip decoding.
		if (StatusUtils.isOk(status)) {
			return true;
		} else {
			return false;
		}
	}	
	

	
	private static boolean isValidPersonInfo(ASN1Sequence personInfo, int size, String target) {
		
		if (VarUtils.isEmpty(personInfo)) throw new MydataException("persionInfo is empty in getting " + target + " from UCPIDResponse.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		// Returns true when the given index exists (size() > size); for example, index 5 needs at
		// least six elements. Otherwise it throws, so it never returns false.
		if (personInfo.size() > size) {
			return true;
		} else {
			throw new MydataException("your personInfo's structure is invalid in getting " + target + " from UCPDIResponse." , ErrorCode.INVALID_STRUCTURE); 
		}
		
	}
	
	
	protected static boolean isValidVersion(int version, int tVersion, String target) {
		
		// Returns true only when version equals tVersion. A positive mismatch throws with
		// NOT_INVALID_VALUE, and zero or a negative version throws with INVALID_STRUCTURE; for
		// example, (2,2) is true while (1,2) and (0,2) throw.
		if (version > 0) {
			
			if (version == tVersion) return true;
			else throw new MydataException("version is not invalid in getting " + target + " from UCPIDResponse.", ErrorCode.NOT_INVALID_VALUE);
			
		} else {
			throw new MydataException("version is not invalid in getting " + target + " from UCPIDResponse.", ErrorCode.INVALID_STRUCTURE);
		}
		
	}
	
	
	/**
	 * @param UCPIDResponse
	 * @return UCPIDResponse Object
	 */
	public static UCPIDResponse getInstance(byte[] UCPIDResponse) {
		
		// A non-OK status returns this empty default object rather than null, so callers must
		// check the status separately.
		UCPIDResponse result = new UCPIDResponse();
		
		try {
			
			
			// The status is checked from the raw bytes before any person-info decoding, so an
			// error response never reaches PKCS7Utils.
			if (isValidStatus(UCPIDResponse)) {
				
				
				ASN1Sequence personInfo = getPersonInfo(UCPIDResponse);
				
			
				// Version is read first because getCiUpdate, getCi and getCi2 need it to gate tags
				// 4 to 6.
				int version = getUCPIDVersion(personInfo);
				String ucpidNonce = getUCPIDNonce(personInfo);
				String cpRequestNumber = getCpRequestNumber(personInfo);
				String certDn = getCertDn(personInfo);
				String cpCode = getCpCode(personInfo);
				String di = getDi(personInfo);
				String realName = getRealName(personInfo);
				int gender = getGender(personInfo);
				
				
				int nationalInfo = getNatinoalInfo(personInfo);
				String birthDate = getBirthDate(personInfo);
				int ciupdate = getCiUpdate(personInfo, version);
				String ci = getCi(personInfo, version);
				String ci2 = getCi2(personInfo, version);
				
				
				result = new UCPIDResponse(version, ucpidNonce, cpRequestNumber, certDn, cpCode, di, realName, gender, nationalInfo, birthDate, ciupdate, ci, ci2);

			} 
			
		} catch (IOException e) {
			// IOExceptions from any step are rethrown as MydataException with the byte-to-sequence
			// code; other parse failures, such as ClassCastException, pass through unchanged.
			throw new MydataException("error in converting byte to UCPIDResponse. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		}
		
		
		return result;
	
	}

}
