/*
 * Builds every input the library tests need, at run time and on a shared set of keys. The static
 * initializer makes four RSA key pairs: one self-signed CA certificate, and three certificates
 * issued by that CA with fixed serials. The other helpers sign with or encrypt to these keys. They
 * write CP private-key files in two encrypted layouts and a properties file pointing at the
 * written files. They also build client-signed CMS messages and responses enveloped to the KM
 * certificate. The BouncyCastle provider is added before any of this, because the SEED cipher is
 * requested from it by name.
 */
package SK.Beldelix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: makes at run time the inputs that a CP's server holds (keys, certificates, .key
 * files, the properties file, signed CMS messages and UCPID responses).
 */
class Fixtures {
	/**
	 * Encrypts every key file the tests write. properties() uses it for the KM key regardless of
	 * the password it is given.
	 */
	static final String PASSWORD = "cp-key-password";
	/**
	 * Pairs with a 16-byte IV as the content algorithm in new-layout key files and in the
	 * encrypted content of response().
	 */
	static final ASN1ObjectIdentifier SEED_CBC = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
	/**
	 * ResponseUtilsTest expects ResponseUtils.getStatusCode to name this bit string "OK";
	 * BAD_REQUEST below is expected to come back as "badRequest".
	 */
	static final DERBitString OK = new DERBitString(new byte[] { (byte) 0x80 }, 7);
	static final DERBitString BAD_REQUEST = new DERBitString(new byte[] { 0x40 }, 6);
	/**
	 * The keys are made once per JVM, so every test in every class shares the same keys and
	 * certificates.
	 */
	static final KeyPair CA_KEY, CP_KEY, KM_KEY, CLIENT_KEY;
	static final X509Certificate CA_CERT, CP_CERT, KM_CERT, CLIENT_CERT;
	private static final SecureRandom RANDOM = new SecureRandom();

	static {
		Security.addProvider(new BouncyCastleProvider());
		try {
			CA_KEY = rsa();
			CP_KEY = rsa();
			KM_KEY = rsa();
			CLIENT_KEY = rsa();
			// The CA must come first. certificate() signs each issued certificate with CA_KEY, so
			// CA_KEY has to be assigned before the later calls.
			CA_CERT = certificate("C=KR,O=Test,CN=Test CA", CA_KEY, null, 1);
			CP_CERT = certificate("C=KR,O=Test,OU=CP,CN=CP Sign", CP_KEY, CA_CERT, 0x1234567);
			KM_CERT = certificate("C=KR,O=Test,OU=CP,CN=CP KM", KM_KEY, CA_CERT, 0x2345678);
			CLIENT_CERT = certificate("C=KR,O=Test,OU=Client,CN=Hong", CLIENT_KEY, CA_CERT, 0x3456789);
		} catch (Exception e) {
			// Any failure here makes Fixtures unloadable, so every test using it fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	static KeyPair rsa() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * A null issuer makes the certificate self-signed. Otherwise the issuer's subject becomes the
	 * issuer name, but the signing key is always CA_KEY, so only CA_CERT works as an issuer.
	 */
	static X509Certificate certificate(String subject, KeyPair key, X509Certificate issuer, long serial) throws Exception {
		JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
		X500Name subjectName = new X500Name(subject);
		X500Name issuerName = issuer == null ? subjectName : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		KeyPair issuerKey = issuer == null ? key : CA_KEY;
		// Validity runs 86400000 ms (one day) on each side of now, so the certificates are valid
		// whenever the tests run.
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
				new Date(now - 86400000L), new Date(now + 86400000L), subjectName, key.getPublic());
		// The authority key identifier comes from the signing key's public half; RequestUtilsTest
		// expects this value as the first element of a request.
		builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(issuerKey.getPublic()));
		builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(key.getPublic()));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.getPrivate())));
	}

	static DERSequence seq(ASN1Encodable... items) {
		return new DERSequence(items);
	}

	static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * Needs the "BC" provider registered in the static block. With PKCS5 padding and a 16-byte
	 * block, the output is always longer than the input.
	 */
	static byte[] seed(byte[] key, byte[] iv, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/** New layout: PBES2 with PBKDF2-HMAC-SHA1 and SEED-CBC, the IV in the file. */
	static byte[] newKeyFile(KeyPair key, String password) throws Exception {
		// Salt is 8 bytes; the IV is 16 bytes, SEED's block size.
		byte[] salt = random(8), iv = random(16);
		int count = 2048;
		// PBKDF2 over the password with this salt and count gives a 128-bit SEED key, the same
		// parameters the file then records.
		byte[] seedKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, count, 128)).getEncoded();
		DERSequence pbkdf2 = seq(PKCSObjectIdentifiers.id_PBKDF2, seq(new DEROctetString(salt), new ASN1Integer(count)));
		DERSequence algorithm = seq(PKCSObjectIdentifiers.id_PBES2, seq(pbkdf2, seq(SEED_CBC, new DEROctetString(iv))));
		// The result is SEQUENCE { algorithm, OCTET STRING ciphertext }. RequestUtilsTest expects
		// PKCS8Utils.getEncryptedData to return the octets of that second element.
		return seq(algorithm, new DEROctetString(seed(seedKey, iv, key.getPrivate().getEncoded()))).getEncoded();
	}

	/** Old layout: key and IV from SHA-1 iterated over password and salt. */
	static byte[] oldKeyFile(KeyPair key, String password) throws Exception {
		byte[] salt = random(8);
		int count = 2048;
		// update followed by digest(salt) hashes password then salt. Each digest call resets the
		// object, so the loop rehashes only the previous 20-byte result, for count hashes in all.
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		sha1.update(password.getBytes());
		byte[] digest = sha1.digest(salt);
		for (int i = 1; i < count; i++) {
			digest = sha1.digest(digest);
		}
		// The IV is SHA-1 of digest bytes 16 to 19, cut to 16 bytes; the key below is the first 16
		// digest bytes. Neither is stored in the file, only salt and count.
		byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(digest, 16, 20)), 16);
		DERSequence algorithm = seq(new ASN1ObjectIdentifier("1.2.410.200004.1.15"), seq(new DEROctetString(salt), new ASN1Integer(count)));
		return seq(algorithm, new DEROctetString(seed(Arrays.copyOf(digest, 16), iv, key.getPrivate().getEncoded()))).getEncoded();
	}

	/**
	 * Files.write replaces any existing file of that name.
	 */
	static File write(File dir, String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * Writes the CP's files and a properties file naming them; the password is stored the way
	 * VarUtils reads it (AES under this machine's MAC string, then Base64), or left out when null.
	 */
	static String properties(File dir, byte[] signKeyFile, String password) throws Exception {
		Properties properties = new Properties();
		// Each call writes sign.key, km.key and km.der into dir. The KM key file is remade with
		// fresh salt and IV, so calls never share a file.
		properties.setProperty("signPri", write(dir, "sign.key", signKeyFile).getPath());
		properties.setProperty("kmPri", write(dir, "km.key", newKeyFile(KM_KEY, PASSWORD)).getPath());
		properties.setProperty("kmCert", write(dir, "km.der", KM_CERT.getEncoded()).getPath());
		if (password != null) {
			// Calls VarUtils' private static getMacAddr by reflection (null target), so the AES
			// key is built from the same string the library uses on this machine. That key is the
			// first 16 characters as bytes, used with a zero IV.
			Method getMacAddr = VarUtils.class.getDeclaredMethod("getMacAddr");
			getMacAddr.setAccessible(true);
			byte[] macKey = ((String) getMacAddr.invoke(null)).substring(0, 16).getBytes();
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(macKey, "AES"), new IvParameterSpec(new byte[16]));
			properties.setProperty("password", org.bouncycastle.util.encoders.Base64.toBase64String(aes.doFinal(password.getBytes())));
		}
		File file = new File(dir, "security.properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A null comment writes only the date header line before the entries.
			properties.store(out, null);
		}
		return file.getPath();
	}

	/** A DER signed CMS of the client's, with contentType, signingTime and messageDigest signed. */
	static byte[] signedCms(byte[] content, Date signingTime) throws Exception {
		AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
		// Holds three signed attributes: contentType, signingTime as UTCTime, and the SHA-256
		// digest of the content.
		DERSet signedAttrs = new DERSet(new ASN1Encodable[] {
				new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)),
				new Attribute(CMSAttributes.signingTime, new DERSet(new DERUTCTime(signingTime))),
				new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(MessageDigest.getInstance("SHA-256").digest(content)))) });
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(CLIENT_KEY.getPrivate());
		// The signature covers the DER encoding of the attribute set itself, not the content, so
		// the content is bound through the messageDigest attribute.
		signature.update(signedAttrs.getEncoded("DER"));
		// Names the signer by issuer and serial of CLIENT_CERT, which a reader can match to the
		// certificate embedded below.
		IssuerAndSerialNumber sid = new IssuerAndSerialNumber(X500Name.getInstance(CLIENT_CERT.getIssuerX500Principal().getEncoded()), CLIENT_CERT.getSerialNumber());
		SignerInfo signerInfo = new SignerInfo(new SignerIdentifier(sid), sha256, signedAttrs,
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(signature.sign()), null);
		// The content is attached as an OCTET STRING, and CLIENT_CERT is the only embedded
		// certificate; no CRLs are included.
		SignedData signedData = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)),
				new DERSet(Certificate.getInstance(CLIENT_CERT.getEncoded())), null, new DERSet(signerInfo));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded("DER");
	}

	static byte[] signedPersonInfoReq(String ucpidNonce, Date signingTime) throws Exception {
		// The signed content is SEQUENCE { INTEGER 1, OCTET STRING nonce }. The nonce bytes use
		// the platform charset, which matches for the ASCII nonces the tests pass.
		return signedCms(seq(new ASN1Integer(1), new DEROctetString(ucpidNonce.getBytes())).getEncoded(), signingTime);
	}

	/** A UCPID response whose PersonInfo is SEED-encrypted under a key sent to the KM certificate. */
	static byte[] response(DERBitString status, byte[] personInfo) throws Exception {
		// A fresh 128-bit content key and IV for every response.
		byte[] key = random(16), iv = random(16);
		// The plaintext wraps personInfo as SEQUENCE { 1, empty SET, SEQUENCE { data, [0] EXPLICIT
		// OCTET STRING } } before encryption.
		DERSequence contentPersonInfo = seq(new ASN1Integer(1), new DERSet(), seq(CMSObjectIdentifiers.data, new DERTaggedObject(true, 0, new DEROctetString(personInfo))));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		// The content key is RSA-encrypted to KM_CERT. Reading a response therefore needs the
		// km.key written by properties(), so settings must exist before ResponseUtils is called.
		rsa.init(Cipher.ENCRYPT_MODE, KM_CERT);
		IssuerAndSerialNumber rid = new IssuerAndSerialNumber(X500Name.getInstance(KM_CERT.getIssuerX500Principal().getEncoded()), KM_CERT.getSerialNumber());
		// Recipient version 0 is identified by issuer and serial of KM_CERT.
		DERSequence recipient = seq(new ASN1Integer(0), rid, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), new DEROctetString(rsa.doFinal(key)));
		DERSequence encryptedContentInfo = seq(CMSObjectIdentifiers.data, seq(SEED_CBC, new DEROctetString(iv)),
				new DERTaggedObject(false, 0, new DEROctetString(seed(key, iv, contentPersonInfo.getEncoded()))));
		DERSequence envelopedData = seq(new ASN1Integer(0), new DERSet(recipient), encryptedContentInfo);
		// The outer layout is SEQUENCE { INTEGER 1, SEQUENCE { status }, ContentInfo of
		// envelopedData }. The encrypted content is included whatever the status, so bad-status
		// handling can be tested with the content present.
		return seq(new ASN1Integer(1), seq(status), seq(CMSObjectIdentifiers.envelopedData, new DERTaggedObject(true, 0, envelopedData))).getEncoded();
	}
}
