/*
 * Handles certificates using the JDK and Bouncy Castle: getX509Certificate parses encoded
 * certificate bytes through an X.509 CertificateFactory, and getAkiInCert reads the key identifier
 * from a certificate's authority key identifier extension. Empty input throws MydataException with
 * PARAMETER_EMPTY_IN_FUNCTION. A missing extension or identifier structure throws with
 * EMPTY_RETURN_VALUE_FROM_FUNCTION. Library parse errors are printed and answered with null.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

class CertUtils
{
	protected static X509Certificate getX509Certificate(byte[] certificate)
	{
		X509Certificate x509Certificate = null;
		
		try
		{
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			
			if(!VarUtils.isEmpty(certificate))
			{
				// The X.509 factory accepts both raw DER and Base64 text between BEGIN/END
				// markers.
				x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certificate));
			}
			else
			{
				throw new MydataException("certificate is empty in getting X509Certificate Object.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
		}
		catch(CertificateException e)
		{
			// For malformed bytes, the stack trace is printed and the method returns null instead
			// of throwing.
			e.printStackTrace();
		}
		
		return x509Certificate;
	}
	
	protected static byte[] getAkiInCert(X509Certificate certificate)
	{
		byte[] aki = null;
		
		if(!VarUtils.isEmpty(certificate))
		{
			// getExtensionValue returns the extension wrapped in an outer DER octet string, or
			// null if the extension is absent; fromExtensionValue strips that wrapper before
			// AuthorityKeyIdentifier parses it.
			byte[] extVal = certificate.getExtensionValue(Extension.authorityKeyIdentifier.getId());
			try
			{
				if(!VarUtils.isEmpty(extVal))
				{
					AuthorityKeyIdentifier AKI = AuthorityKeyIdentifier.getInstance(X509ExtensionUtil.fromExtensionValue(extVal));
					if(!VarUtils.isEmpty(AKI))
					{
						// The key identifier is optional in this extension, so this can still be
						// null when only issuer and serial fields are present.
						aki = AKI.getKeyIdentifier();
					}
					else
					{
						throw new MydataException("AKI is Empty in certificate.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
					}
				}
				else
				{
					throw new MydataException("Extension value is empty in certificate.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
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
		}
		else
		{
			throw new MydataException("certificate is empty in getting AKI from certificate.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		return aki;
	}
}
