/*
 * Supplies the pieces for opening a password-protected private key. It reads the server
 * certificate and private key from paths held in properties, and pulls the salt, iteration count
 * and initial vector out of an encrypted key's ASN.1 structure. It derives a 16-byte key from a
 * password and decrypts with SEED in CBC mode. Salt and iteration count sit at different positions
 * in the two layouts handled, hence the _New and _Old pairs. decryptWithSeed needs both a seed,
 * from getSeed or PBKDF1, and the IV from getInitialVector, so those are obtained first.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class PKCS5Utils {

  /**
   * key size
   */
  private static final int KEY_BIT_SIZE = 128;

  /**
   * 서버 인증서 가져오기
   */
  protected static byte[] getServerCertificate() {
    // The path comes from the kmCert property, and the file bytes are returned without any parsing
    // here.
    String kmCert_path = VarUtils.getResourceFromProperty("kmCert"); // 서버 인증서
                                                                     // 경로
    byte[] result = VarUtils.getFromFile(kmCert_path);
    return result;
  }

  /**
   * 서버 개인키 가져오기
   */
  protected static PrivateKey getServerPrivateKey() {
    String kmPri_path = VarUtils.getResourceFromProperty("kmPri"); // 서버 개인키
                                                                   // 경로
    byte[] kmPri = VarUtils.getFromFile(kmPri_path);
    // The key file's password comes from VarUtils, and PKCS8Utils uses it to open the bytes of the
    // kmPri file.
    String password = VarUtils.getDecryptedPassword(); // 서버 개인키 비밀번호
    PrivateKey privateKey = PKCS8Utils.getPrivateKeyFromKeyFile(kmPri, password);
    return privateKey;
  }

  /**
   * PBEParameter정보의 값(salt, iterationCount), PWD로 seed값을 가져옴
   * 
   */
  protected static byte[] getSeed(ASN1OctetString salt, ASN1Integer iterationCount, String PWD) {

    PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();

    byte[] seed = null;

    // The inputs are checked in the order password, iteration count, salt, so the first empty one
    // decides the message; each fails with PARAMETER_EMPTY_IN_FUNCTION.
    if (VarUtils.isEmpty(PWD)) {
      throw new MydataException("password is empty in getting seed key.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }
    if (VarUtils.isEmpty(iterationCount)) {
      throw new MydataException("iterationCount is empty in getting seed key.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

    }
    if (VarUtils.isEmpty(salt)) {
      throw new MydataException("salt is empty in etting seed key.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }
    // PWD.getBytes() uses the platform default charset, so a non-ASCII password can give different
    // bytes, and a different key, on hosts with other defaults. The count is narrowed with
    // intValue, so only values that fit an int keep their meaning.
    gen.init(PWD.getBytes(), salt.getOctets(), iterationCount.getValue().intValue());

    // With KEY_BIT_SIZE at 128 the generator yields 16 bytes, the key length SEED takes in
    // decryptWithSeed.
    seed = ((KeyParameter) gen.generateDerivedParameters(KEY_BIT_SIZE)).getKey();

    return seed;
  }

  protected static ASN1OctetString getSalt_New(ASN1Sequence encryptedPrivateKeyInfo) {
    ASN1OctetString salt = null;

    if (!(VarUtils.isEmpty(encryptedPrivateKeyInfo))) {
      // In this layout the salt is reached as info[0][1][0][1][0]. If a size check returns false
      // instead of throwing, null is returned.
      if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, "your .key file's structure is invalid in getting salt.")) {
        ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
        if (VarUtils.isValidSize(step1, 1, "your .key file's structure is invalid in getting salt.")) {
          ASN1Sequence step2 = (ASN1Sequence) step1.getObjectAt(1);
          ASN1Sequence step3 = (ASN1Sequence) step2.getObjectAt(0);
          salt = (ASN1OctetString) ((ASN1Sequence) step3.getObjectAt(1)).getObjectAt(0);

        }
      }
      return salt;
    }
    else {
      throw new MydataException("your .key file is empty in getting salt.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }

  }

  protected static ASN1OctetString getSalt_Old(ASN1Sequence encryptedPrivateKeyInfo) {
    ASN1OctetString salt = null;

    if (!(VarUtils.isEmpty(encryptedPrivateKeyInfo))) {
      if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, "your .key file's structure is invalid in getting salt.")) {
        ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
        if (VarUtils.isValidSize(step1, 1, "your .key file's structure is invalid in getting salt.")) {
          ASN1Sequence step2 = (ASN1Sequence) step1.getObjectAt(1);
          // The older layout keeps the salt one level higher, at info[0][1][0], just before the
          // count at info[0][1][1].
          salt = (ASN1OctetString) step2.getObjectAt(0);
        }
      }

      return salt;
    }
    else {
      throw new MydataException("your .key file is empty in getting salt.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }

  }

  protected static ASN1OctetString getInitialVector(ASN1Sequence encryptedPrivateKeyInfo) {
    ASN1OctetString initVector = null;
    String errorMsg = "your .key file's structure is invalid in getting initial Vector.";

    if (VarUtils.isEmpty(encryptedPrivateKeyInfo)) {
      throw new MydataException("your .key file is empty in gettin initial Vector.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }

    // The IV is read from info[0][1][1][1]. Each level is size-checked before it is read, and null
    // comes back if any check returns false.
    if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, errorMsg)) {
      ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
      if (VarUtils.isValidSize(step1, 1, errorMsg)) {
        ASN1Sequence step2 = (ASN1Sequence) step1.getObjectAt(1);
        if (VarUtils.isValidSize(step2, 1, errorMsg)) {
          ASN1Sequence step3 = (ASN1Sequence) step2.getObjectAt(1);

          if (VarUtils.isValidSize(step3, 1, errorMsg)) {
            initVector = (ASN1OctetString) step3.getObjectAt(1);
          }
        }
      }
    }

    return initVector;
  }

  protected static ASN1Integer getIterationCount_New(ASN1Sequence encryptedPrivateKeyInfo) {
    String errorMsg = "your .key file's structure is invalid in getting iterationCount.";
    ASN1Integer iterationCount = null;

    if (VarUtils.isEmpty(encryptedPrivateKeyInfo)) {
      throw new MydataException("your .key file is empty in getting IterationCount.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }

    if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, errorMsg)) {
      ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);
      if (VarUtils.isValidSize(step1, 1, errorMsg)) {
        ASN1Sequence step2 = (ASN1Sequence) step1.getObjectAt(1);

        if (VarUtils.isValidSize(step2, 0, errorMsg)) {
          ASN1Sequence step3 = (ASN1Sequence) step2.getObjectAt(0);

          if (VarUtils.isValidSize(step3, 0, errorMsg)) {
            // The count is read from info[0][1][0][1][1], the element right after the salt at
            // info[0][1][0][1][0].
            iterationCount = (ASN1Integer) ((ASN1Sequence) step3.getObjectAt(1)).getObjectAt(1);
          }
        }
      }
    }

    return iterationCount;
  }

  protected static ASN1Integer getIterationCount_Old(ASN1Sequence encryptedPrivateKeyInfo) {
    String errorMsg = "your .key file's structure is invalid in getting iterationCount.";
    ASN1Integer iterationCount = null;

    if (VarUtils.isEmpty(encryptedPrivateKeyInfo)) {
      throw new MydataException("your .key file is empty in getting IterationCount.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
    }

    if (VarUtils.isValidSize(encryptedPrivateKeyInfo, 0, errorMsg)) {
      ASN1Sequence step1 = (ASN1Sequence) encryptedPrivateKeyInfo.getObjectAt(0);

      if (VarUtils.isValidSize(step1, 1, errorMsg)) {
        ASN1Sequence step2 = (ASN1Sequence) step1.getObjectAt(1);
        // Old layout: the count sits at info[0][1][1], next to the salt at info[0][1][0].
        iterationCount = (ASN1Integer) step2.getObjectAt(1);
      }
    }

    return iterationCount;
  }

  /**
   * Seed로 암호화된 plain 값을 복호화함
   * 
   */
  protected static byte[] decryptWithSeed(byte[] target, byte[] seed, byte[] initVector, boolean isOld) {
    // Adding a provider that is already installed leaves the provider list unchanged, so
    // registering on every call does not stack copies.
    Security.addProvider(new BouncyCastleProvider());

    byte[] privateKeyInfo = null;

    // Construct the Key and IvParameterSpec instances
    javax.crypto.spec.SecretKeySpec key = new javax.crypto.spec.SecretKeySpec(seed, "SEED");
    javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(initVector);
    // decrypt the target

    try {
      Cipher cipher = null;

      // Old files use NoPadding, so target must be a whole number of 16-byte blocks and any
      // padding bytes stay in the output; otherwise PKCS5 padding is checked and stripped.
      if (isOld) {
        cipher = Cipher.getInstance("SEED/CBC/NoPadding", "BC");
      }
      else {
        cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", "BC");
      }

      cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);
      privateKeyInfo = cipher.doFinal(target);
    }
    catch (java.security.NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch (java.security.NoSuchProviderException e) {
      e.printStackTrace();
    }
    catch (javax.crypto.NoSuchPaddingException e) {
      e.printStackTrace();
    }
    catch (java.security.InvalidKeyException e) {
      e.printStackTrace();
    }
    catch (java.security.InvalidAlgorithmParameterException e) {
      e.printStackTrace();
    }
    catch (javax.crypto.IllegalBlockSizeException e) {
      e.printStackTrace();
    }
    catch (javax.crypto.BadPaddingException e) {
      e.printStackTrace();
    }

    // Stays null if any of the caught exceptions occurred, since each is only printed, so callers
    // receive null instead of an exception.
    return privateKeyInfo;
  }

  /**
   * Derives SEED material by repeated SHA-1: password bytes then salt are hashed iterationCount
   * times. The 20-byte result splits into a 16-byte seed (bytes 0 to 15) and 4 leftover bytes (16
   * to 19). Those 4 are hashed again, and the first 16 bytes of that digest become the IV. A flag
   * of 0 returns the IV, and any other value returns the seed.
   */
  protected static byte[] PBKDF1(String password, byte[] salt, int iterationCount, int flag) {
    byte[] PWD = password.getBytes();
    byte[] saltandPWD = new byte[salt.length + PWD.length];

    // Password first, salt after: a 3-byte password and an 8-byte salt give an 11-byte buffer with
    // the salt starting at offset 3.
    System.arraycopy(PWD, 0, saltandPWD, 0, PWD.length);
    System.arraycopy(salt, 0, saltandPWD, PWD.length, salt.length);

    byte[] tmp = saltandPWD;
    // iterationCount must be at least 1 so tmp ends up a 20-byte digest. The copies below rely on
    // it: tmp.length - 16 = 4 fills tIV exactly, and forIV.length - 4 = 16 fills IV.
    for (int i = 0; i < iterationCount; i++) {
      tmp = hash(tmp);
    }
    byte[] seed = new byte[16];
    System.arraycopy(tmp, 0, seed, 0, seed.length);
    byte[] tIV = new byte[4];
    System.arraycopy(tmp, 16, tIV, 0, tmp.length - 16);
    byte[] forIV = hash(tIV);
    byte[] IV = new byte[16];
    System.arraycopy(forIV, 0, IV, 0, forIV.length - 4);

    if (flag == 0) {
      return IV;
    }
    else {
      return seed;
    }
  }


  private static byte[] hash(byte[] target) {

    byte[] hashedData = null;

    try {
      // On a missing SHA1 algorithm this returns null, which makes the next hash or copy in PBKDF1
      // throw.
      MessageDigest md = MessageDigest.getInstance("SHA1");
      // SHA-1 always gives 20 bytes, which the fixed offsets in PBKDF1 depend on.
      md.update(target);
      hashedData = md.digest();

    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return hashedData;

  }

}
