/*
 * Recovers an RSA private key from a password-protected key file. getPrivateKeyFromKeyFile parses
 * the file as an ASN.1 sequence whose element 0 holds the algorithm identifier and element 1 the
 * encrypted bytes. isOldVersionKeyFile picks one of two key-derivation schemes from PKCS5Utils,
 * which turn the password, salt and iteration count into a seed and IV. The plaintext is then
 * decrypted and handed to genPrivateKeyObj, which reads it as PKCS#8 DER. getEncryptedData reads
 * the same element 1 on its own.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;

public class PKCS8Utils {
	
	/**
	 * 
	 * @param key_file byte[]
	 * @return encrypted private key
	 */
	protected static byte[] getEncryptedData(byte[] key_file) {
		// Stays null, and is returned as null, unless VarUtils.isValidSize accepts index 1 of the
		// sequence.
		byte[] encryptedData = null;
		
		ASN1Sequence seq = ASN1Sequence.getInstance(key_file);
		
		String errorMsg = "your .key file's structure is invalid.";
		
		if (VarUtils.isEmpty(seq)) throw new MydataException("converting byte to sequence is failed.", ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		
		if (VarUtils.isValidSize(seq, 1, errorMsg)) {
			
			// Element 1 of the key file sequence is the encrypted key; any other ASN.1 type there
			// fails this cast with ClassCastException.
			DEROctetString keyOctetString = (DEROctetString) seq.getObjectAt(1);
			
			if (VarUtils.isEmpty(keyOctetString)) throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);
			encryptedData = keyOctetString.getOctets();
		}
		
		return encryptedData;
	}
	
	private static PrivateKey genPrivateKeyObj(byte[] byte_prikey) {
		
		PrivateKey privateKey = null;
		
		if (VarUtils.isEmpty(byte_prikey)) throw new MydataException("privateKey's byte value is empty in converting to PrivateKey Object.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byte_prikey);
		
		try {
			// Only RSA keys are accepted; the factory's checked exceptions are caught here, so a
			// rejected spec makes this method return null rather than throw.
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return privateKey;
	}
	
	/**
	 * 
	 * @param encryptedPrivateKeyInfo Sequence
	 * @return true if the key file uses the old encryption algorithm identifier
	 */
	private static boolean isOldVersionKeyFile(ASN1Sequence encryptedPrivateKeyInfo) {
		
		boolean isOld = false;
		
		if (VarUtils.isEmpty(encryptedPrivateKeyInfo)) throw new MydataException("converting byte to sequence is failed in getting private key from key file.", ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		
		if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, "your .key file structure is invalid.")) {
			
			
			// Element 0 is the algorithm sequence and its first element is the OID compared below:
			// a file whose OID equals the literal takes the old path, and any other OID takes the
			// new one.
			ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
			ASN1ObjectIdentifier algorithmIdentifier = (ASN1ObjectIdentifier) step1.getObjectAt(0);
			
			if ("1.2.410.200004.1.15".equals(algorithmIdentifier.getId())) isOld = true;
		}
		return isOld;
	}
	
	
	/**
	 * @param key_file byte[]
	 * @param PWD password of the key file
	 * @return PrivateKey object which derived from key_file
	 */
	protected static PrivateKey getPrivateKeyFromKeyFile(byte[] key_file, String PWD) {
		
		
		if (VarUtils.isEmpty(key_file)) throw new MydataException(".key file is empty in extracting private key from .key file.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		DEROctetString encryptedData = null;
		

		ASN1OctetString salt = null;
		ASN1Integer iterationCount = null;
		byte[] initVector = null;
		
		ASN1Sequence encryptedPrivateKeyInfo = ASN1Sequence.getInstance(key_file);
		// Read before isOldVersionKeyFile checks the sequence, so a file without an octet string
		// at index 1 fails here first with a cast or index exception.
		encryptedData = (DEROctetString) encryptedPrivateKeyInfo.getObjectAt(1);
		
		boolean isOld = isOldVersionKeyFile(encryptedPrivateKeyInfo);
		
		if (isOld) {
			// The old and new formats keep salt and iteration count in different places, so the
			// getters must match the flag.
			salt = PKCS5Utils.getSalt_Old(encryptedPrivateKeyInfo);
			iterationCount = PKCS5Utils.getIterationCount_Old(encryptedPrivateKeyInfo);
		} else {
			salt = PKCS5Utils.getSalt_New(encryptedPrivateKeyInfo);
			iterationCount = PKCS5Utils.getIterationCount_New(encryptedPrivateKeyInfo); 
		}
		
		if (VarUtils.isEmpty(salt)) throw new MydataException("salt value is empty in getting privateKey from ecnryptedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(iterationCount)) throw new MydataException("iterationCount value is empty in getting privateKey from encryptedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		if (VarUtils.isEmpty(encryptedData)) throw new MydataException("encryptedData value is empty in getting privateKey from ecryptedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		
		byte[] seed = null;
		
		if (isOld) {
			// Old files derive both the seed and the IV with PBKDF1 over the same password, salt
			// and count; only the last argument differs, 1 for the seed and 0 for the IV.
			seed = PKCS5Utils.PBKDF1(PWD, salt.getOctets(), iterationCount.getValue().intValue(), 1);
			initVector = PKCS5Utils.PBKDF1(PWD, salt.getOctets(), iterationCount.getValue().intValue(), 0);
		} else {
			// New files derive only the seed from the password; the IV is read from the file
			// itself.
			seed = PKCS5Utils.getSeed(salt, iterationCount, PWD);
			initVector = PKCS5Utils.getInitialVector(encryptedPrivateKeyInfo).getOctets(); 
		}
		
		byte[] toBeDecrypted = encryptedData.getOctets();

		
		
		// isOld is passed on so decryption follows the same old/new branch that was used for
		// derivation.
		byte[] byte_prikey = PKCS5Utils.decryptWithSeed(toBeDecrypted, seed, initVector, isOld);
		
		PrivateKey privateKey = genPrivateKeyObj(byte_prikey);
		
		return privateKey;
	}

}
