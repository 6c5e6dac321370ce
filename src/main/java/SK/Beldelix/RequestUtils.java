/*
 * Builds the encoded UCPID request. getUCPIDRequest first assembles ISPReqInfo from the nonce,
 * request number, server certificate and an already-signed person-info request. It signs that
 * structure through PKCS7Utils with the key from VarUtils.getSignPrivateKey. makeUCPIDRequest then
 * wraps the signed structure with the certificate's authority key identifier and the CP code in an
 * outer BER sequence and returns its encoding.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;

public class RequestUtils {
	
	/**
	 * 
	 * @param ucpIdNonce UCPID nonce
	 * @param cpCode CP ID
	 * @param cpRequestNumber CP request number
	 * @param certificate Signer's certificate
	 * @param signed_PersonInfoReq PKCS-7 Signed data
	 * @param flag signing flag
	 * 
	 * @return ISP Request byte Data
	 */
	public static byte[] getUCPIDRequest(String ucpIdNonce, String cpCode, String cpRequestNumber, byte[] certificate, byte[] signed_PersonInfoReq, int flag) {
		
		byte[] aki = null;
		byte[] result = null;
		
		PrivateKey privateKey = VarUtils.getSignPrivateKey();		
		
		BERSequence ISPReqInfo = getISPReqInfo(ucpIdNonce, cpRequestNumber, signed_PersonInfoReq);
		// The flag is forwarded unchanged to the PKCS#7 signer; the same certificate bytes later
		// supply the AKI placed in the outer request.
		BERSequence signed_ISPReqInfo = PKCS7Utils.signingISPReqInfo(privateKey, ISPReqInfo, certificate, flag); 
			
		X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);
		aki = CertUtils.getAkiInCert(x509Certificate);
		
		
		try {
			// An IOException from encoding is caught here, in which case null is returned.
			result = makeUCPIDRequest(cpCode, aki, signed_ISPReqInfo);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	
	private static byte[] makeUCPIDRequest(String cpCode, byte[] aki, BERSequence signed_ISPReqInfo) throws IOException {				
		
		
		if (VarUtils.isEmpty(cpCode)) throw new MydataException("cpCode is empty in making UCPIDRequest.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(aki)) throw new MydataException("aki is empty in making UCPIDRequest.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(signed_ISPReqInfo)) throw new MydataException("signed_ISPReqInfo is empty in making UCPIDRequest.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		
		// The outer request's field order is fixed: issuerKeyHash (the raw AKI bytes), then the CP
		// code as a PrintableString, then the signed ISPReqInfo.
		ASN1OctetString issuerKeyHash = new DEROctetString(aki);
		
		ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
		
		asn1Vector.add(issuerKeyHash);
		asn1Vector.add(new DERPrintableString(cpCode));
		asn1Vector.add(signed_ISPReqInfo);
		
		
		BERSequence result = new BERSequence(asn1Vector);

		return result.getEncoded();	
	
	}

	
	private static BERSequence getISPReqInfo(String ucpidNonce, String cpRequestNumber, byte[] signed_personInfoReq) {
		
		// ISPReqInfo always carries version 2, followed by the nonce, request number, server
		// certificate and signed person-info, in that order.
		ASN1Integer version = new ASN1Integer(2L);
		
		byte[] kmCert = PKCS5Utils.getServerCertificate();
		// Both byte inputs are parsed into sequences before the emptiness checks below, so those
		// checks apply to the parsed results.
		ASN1Sequence ispKmCert = ASN1Utils.getSequenceFromByte(kmCert, "kmCert");
		ASN1Sequence signedPersonInfoReq = ASN1Utils.getSequenceFromByte(signed_personInfoReq, "SignedPersonInfoReq");
		
		if (VarUtils.isEmpty(ispKmCert)) throw new MydataException("kmCert is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(signedPersonInfoReq)) throw new MydataException("signedPersonInfoReq is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(ucpidNonce)) throw new MydataException("ucpidNonce is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(cpRequestNumber)) throw new MydataException("cpRequestNumber is empty in making ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		
		ASN1EncodableVector asn1Vector = new ASN1EncodableVector();
		
		asn1Vector.add(version);
		// The nonce goes in as an OCTET STRING of its bytes in the platform default charset.
		asn1Vector.add(new DEROctetString(ucpidNonce.getBytes()));
		asn1Vector.add(new DERPrintableString(cpRequestNumber));
		asn1Vector.add(ispKmCert);
		asn1Vector.add(signedPersonInfoReq);
		
		BERSequence result = new BERSequence(asn1Vector);
		
		return result;
	}

}
