/*
 * Builds a PKCS#7/CMS SignedData ContentInfo around an ISPReqInfo request, and unpacks the
 * EnvelopedData carried in a UCPIDResponse to reach the PersonInfo inside it. Signing runs
 * signingISPReqInfo → makeSignerInfos → (makeSignedAttribute → msgDigestWithSHA256) →
 * getSignature, with the flag choosing whether the signed attributes or the content itself are
 * signed. Reading runs getEnvelopedData → getContentPersonInfo → getPersonInfo.
 * getContentPersonInfo decrypts the symmetric key with the server private key, fetches the IV and
 * the encrypted content, and decrypts through PKCS5Utils. Problems are reported as MydataException
 * with an ErrorCode, but several low-level failures are only printed and turn into null, which a
 * later emptiness check converts into an exception.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Every member is static and the class holds no fields, so no call depends on an earlier one
 * except through the values passed between them.
 */
class PKCS7Utils {
    /**
     * Returns the three signed attributes (contentType, signingTime, messageDigest), each encoded
     * as SEQUENCE { OID, SET { value } }. They are concatenated behind a one-byte 0xA0 tag and a
     * one-byte length, which is the [0] IMPLICIT form the signedAttrs field of a SignerInfo
     * expects. Returns null if encoding throws IOException.
     */
    private static byte[] makeSignedAttribute(final ASN1OctetString eContent) {
        if (VarUtils.isEmpty(eContent))
            throw new MydataException("ISPReqInfo is empty in making signedAttribute.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        /**
         * contentType Attribute
         */
        ASN1ObjectIdentifier contentTypeOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.3");
        ASN1ObjectIdentifier dataOid = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
        DERSet contentTypeSet = new DERSet(dataOid);
        ASN1EncodableVector contentTypeVector = new ASN1EncodableVector();
        contentTypeVector.add(contentTypeOid);
        contentTypeVector.add(contentTypeSet);
        ASN1Sequence contentTypeAttr = new DERSequence(contentTypeVector);


        /**
         * signingTime Attribute
         */
        ASN1ObjectIdentifier signingTimeOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.5");
        // The time is read from the current clock, so two calls on the same content produce
        // different attribute bytes and therefore different signatures.
        ASN1UTCTime signingTime = new ASN1UTCTime(new Date());
        DERSet signingTimeSet = new DERSet(signingTime);
        ASN1EncodableVector signingTimeVector = new ASN1EncodableVector();
        signingTimeVector.add(signingTimeOid);
        signingTimeVector.add(signingTimeSet);
        ASN1Sequence signingTimeAttr = new DERSequence(signingTimeVector);

        /**
         * messageDigest Attribute
         */
        ASN1ObjectIdentifier messageDigestOid = new ASN1ObjectIdentifier("1.2.840.113549.1.9.4");
        // The digest covers the content octets, which are the DER encoding of the request. These
        // are the same bytes that flag 0 signs directly, so a verifier can recompute this
        // attribute from eContent.
        byte[] hashed = msgDigestWithSHA256(eContent.getOctets());

        ASN1OctetString digestOctets = null;
        if (!VarUtils.isEmpty(hashed)) {
            digestOctets = new DEROctetString(hashed);
            DERSet digestSet = new DERSet(digestOctets);
            ASN1EncodableVector digestVector = new ASN1EncodableVector();
            digestVector.add(messageDigestOid);
            digestVector.add(digestSet);
            ASN1Sequence digestAttr = new DERSequence(digestVector);


            /**
             * make signed attribute
             */
            byte[] context = null;
            byte[] bTotal = null;
            try {
                byte[] bSeq1 = contentTypeAttr.getEncoded();
                byte[] bSeq2 = signingTimeAttr.getEncoded();
                byte[] bSeq3 = digestAttr.getEncoded();
                // The attributes are concatenated in a fixed order: contentType, then signingTime,
                // then messageDigest. makeSignerInfos later re-encodes them as a DERSet before
                // signing.
                bTotal = new byte[bSeq1.length + bSeq2.length + bSeq3.length];
                System.arraycopy(bSeq1, 0, bTotal, 0, bSeq1.length);
                System.arraycopy(bSeq2, 0, bTotal, bSeq1.length, bSeq2.length);
                System.arraycopy(bSeq3, 0, bTotal, bSeq1.length + bSeq2.length, bSeq3.length);

                // Two header bytes are added: 0xA0 (context tag [0], constructed) and a short-form
                // length. Example: contentType 26 bytes + signingTime 30 bytes (13-character
                // UTCTime) + messageDigest 49 bytes (32-byte SHA-256) = 105, giving a 107-byte
                // array that starts A0 69.
                context = new byte[2 + bTotal.length];
                context[0] = (byte) 0xA0;
                // Byte.parseByte accepts only 0 to 127, so this one-byte length holds only when
                // the three attributes together stay at or below 127 bytes. The 105 bytes computed
                // above fit.
                context[1] = Byte.parseByte(Integer.toString(bTotal.length));

                System.arraycopy(bTotal, 0, context, 2, bTotal.length);

            } catch (IOException e) {
                // On IOException, context stays null, and makeSignerInfos then throws its
                // "signedAttribute value is empty" error.
                e.printStackTrace();
            }

            return context;
        } else {
            throw new MydataException("hashed value is empty in making signedAttribute.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
        }
    }

    /**
     * Returns ContentInfo { signedData OID, [0] SignedData }. SignedData holds version 1, a
     * SHA-256 digestAlgorithms set, the request as eContent, the caller's certificate, and one
     * SignerInfo. The key, data and certificate must be non-empty. flag is passed unchanged to
     * makeSignerInfos (1 signs the attributes, 0 signs the content).
     */
    protected static BERSequence signingISPReqInfo(final PrivateKey privateKey, final BERSequence data, final byte[] certificate, final int flag) {
        // The parsed certificate supplies only the issuer and serial number for the signer
        // identifier. The raw certificate bytes are embedded separately below.
        X509Certificate x509Certificate = CertUtils.getX509Certificate(certificate);

        if (VarUtils.isEmpty(privateKey))
            throw new MydataException("private Key is empty in encrypting ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(data))
            throw new MydataException("ISPReqInfo is empty in encrypting ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(certificate))
            throw new MydataException("certificate is empty in ecrypting ISPReqInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        // CMSVersion 1
        ASN1Integer CMSVersion = new ASN1Integer(1L);

        // digestAlgorithms
        ASN1ObjectIdentifier digestAlg = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
        // The NULL parameters complete the AlgorithmIdentifier SEQUENCE { OID, NULL } for SHA-256.
        // The same pair is repeated inside the SignerInfo.
        DERNull nullParams = new DERNull();

        ASN1EncodableVector digestAlgVector = new ASN1EncodableVector();
        digestAlgVector.add(digestAlg);
        digestAlgVector.add(nullParams);
        ASN1Sequence digestSequence = new BERSequence(digestAlgVector);

        ASN1EncodableVector digestAlgsVector = new ASN1EncodableVector();
        digestAlgsVector.add(digestSequence);
        ASN1Set digestAlgorithms = new BERSet(digestAlgsVector);

        // encapsulatedContentInfo
        ASN1ObjectIdentifier eContentType = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
        ASN1OctetString eContentString = null;

        try {
            // The octet string holds the DER encoding of data. If encoding fails, eContentString
            // stays null and makeSignerInfos rejects it as empty.
            eContentString = new DEROctetString(data);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The explicit [0] around the octet string gives the eContent field of
        // EncapsulatedContentInfo.
        DERTaggedObject eContentTagged = new DERTaggedObject(true, 0, eContentString);

        ASN1EncodableVector encapVector = new ASN1EncodableVector();
        encapVector.add(eContentType);
        encapVector.add(eContentTagged);
        BERSequence encapsulatedInfo = new BERSequence(encapVector);

        //certificates
        ASN1Sequence certificatesSeq = ASN1Sequence.getInstance(certificate);
        DERTaggedObject certificatesTagged = new DERTaggedObject(true, 0, certificatesSeq);

        // signerInfos
        ASN1Set SignerInfos = makeSignerInfos(eContentString, x509Certificate, privateKey, flag);


        // SignedData
        ASN1EncodableVector signedDataVector = new ASN1EncodableVector();
        signedDataVector.add(CMSVersion);
        signedDataVector.add(digestAlgorithms);
        signedDataVector.add(encapsulatedInfo);
        signedDataVector.add(certificatesTagged);
        signedDataVector.add(SignerInfos);
        // The elements are added in the order SignedData defines: version, digestAlgorithms,
        // encapContentInfo, certificates, signerInfos. No crls field is added.
        ASN1Sequence finalSeq = new BERSequence(signedDataVector);

        // finalObjectIdentifier
        ASN1ObjectIdentifier finalObjectIdentifier = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2");
        // The explicit [0] wraps SignedData as the content field of the outer ContentInfo, which
        // is identified by the signedData OID.
        DERTaggedObject contentInfoTagged = new DERTaggedObject(true, 0, finalSeq);

        // ContentInfo
        ASN1EncodableVector contentInfoVector = new ASN1EncodableVector();
        contentInfoVector.add(finalObjectIdentifier);
        contentInfoVector.add(contentInfoTagged);
        BERSequence signedISPReqInfo = new BERSequence(contentInfoVector);

        return signedISPReqInfo;

    }

    /**
     * Returns the 32-byte SHA-256 digest of target. An empty target throws. If the algorithm is
     * unavailable, the method returns null and makeSignedAttribute raises its "hashed value is
     * empty" error.
     */
    private static byte[] msgDigestWithSHA256(final byte[] target){
        byte[] result = null;

        if(VarUtils.isEmpty(target))
            throw new MydataException("parameter is empty in Digesting target with SHA256.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        try{
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
            msgDigest.update(target);
            result = msgDigest.digest();
        } catch (java.security.NoSuchAlgorithmException e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Signs the octets of eContent with SHA256WithRSA, which hashes internally. This is used for
     * flag 0. Any JCA failure is printed and returns null.
     */
    private static byte[] getSignature(final ASN1OctetString eContent, final PrivateKey privateKey) {
        byte[] result = null;

        if (VarUtils.isEmpty(eContent))
            throw new MydataException("eContent is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(privateKey))
            throw new MydataException("private key is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        try {
            java.security.Signature sig = java.security.Signature.getInstance("SHA256WithRSA");
            sig.initSign(privateKey);
            sig.update(eContent.getOctets());

            result = sig.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Signs raw bytes with SHA256WithRSA. For flag 1 these bytes are the DER SET of signed
     * attributes. Failures are printed and return null, which makeSignerInfos turns into its
     * "signature is empty" exception.
     */
    private static byte[] getSignature(final byte[] data, final PrivateKey privateKey) {
        byte[] result = null;

        if (VarUtils.isEmpty(data))
            throw new MydataException("data is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(privateKey))
            throw new MydataException("private key is empty in getting Signature.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        try {
            java.security.Signature sig = java.security.Signature.getInstance("SHA256WithRSA");
            sig.initSign(privateKey);
            sig.update(data);

            result = sig.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decrypts target with the provider's default "RSA" transformation. Any JCA failure is printed
     * and returns null, so callers see an empty result instead of an exception.
     */
    private static byte[] decrypt(final byte[] target, final PrivateKey privateKey) {
        byte[] result = null;

        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            result = cipher.doFinal(target);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * make signerInfos; flag 1 signs the signed attributes, flag 0 signs the content itself
     */
    private static ASN1Set makeSignerInfos(final ASN1OctetString eContent, final X509Certificate certificate, final PrivateKey privateKey, final int flag) {
        // Builds a one-element SET holding SignerInfo { version 1, issuerAndSerialNumber, SHA-256
        // AlgorithmIdentifier, [signedAttrs when flag is 1], RSA AlgorithmIdentifier, signature }.
        if (VarUtils.isEmpty(eContent))
            throw new MydataException("eContent value is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(certificate))
            throw new MydataException("certificate value is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(privateKey))
            throw new MydataException("privateKey is empty in making signerInfos.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);


        ASN1EncodableVector total = new ASN1EncodableVector();

        // Version
        ASN1Integer CMSVersion = new ASN1Integer(1L);

        // SignerIdentifier
        X500Principal xPrincipal = certificate.getIssuerX500Principal();
        // The issuer name is taken from its DER encoding. Together with the serial number it forms
        // issuerAndSerialNumber, which matches CMS version 1.
        X500Name sid = X500Name.getInstance(xPrincipal.getEncoded());

        ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(sid);
        ASN1EncodableVector sidVector = new ASN1EncodableVector();
        sidVector.add(asn1Sequence);
        sidVector.add(new ASN1Integer(certificate.getSerialNumber()));
        // This SEQUENCE { issuer Name, serialNumber } identifies the signer's certificate.
        ASN1Sequence signerIdentifier = new BERSequence(sidVector);

        // digestAlgorithmIdentifier


        ASN1EncodableVector asn1tmpVector = new ASN1EncodableVector();
        ASN1ObjectIdentifier digestAlg = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1");
        DERNull dern = new DERNull();
        asn1tmpVector.add(digestAlg);
        asn1tmpVector.add(dern);
        ASN1Sequence digestAlgorithmIdentifier = new BERSequence(asn1tmpVector);


        // signedAttrs
        DERSet der_signedAttribute = null;
        DERTaggedObject signedAttribute = null;
        // signatureAlgorithmIdentifier
        ASN1EncodableVector asn1tmpVector2 = new ASN1EncodableVector();
        // The signature algorithm is given as RSA with NULL parameters; the hash is named
        // separately by digestAlgorithmIdentifier.
        ASN1ObjectIdentifier signatureAlg = new ASN1ObjectIdentifier("1.2.840.113549.1.1.1");
        DERNull signatureNullParams = new DERNull();
        asn1tmpVector2.add(signatureAlg);
        asn1tmpVector2.add(signatureNullParams);
        ASN1Sequence signatureAlgorithmIdentifier = new BERSequence(asn1tmpVector2);

        // signature
        byte[] signature = null;

        // flag 1 signs the signed attributes, flag 0 signs the content. Any other value leaves
        // signature null, so the emptiness check below throws.
        if (flag == 1) {
            byte[] bSignedAttribute = makeSignedAttribute(eContent);
            if (!VarUtils.isEmpty(bSignedAttribute)) {
                try {
                    // The tagged form must be parsed before the first byte is overwritten, because
                    // the same array is reused. This object is what goes into the SignerInfo.
                    signedAttribute = (DERTaggedObject) DERTaggedObject.fromByteArray(bSignedAttribute);

                    // re-tag as SET to sign the attributes
                    bSignedAttribute[0] = 0x31;
                    // Only the tag byte changes from 0xA0 to 0x31, so the length byte and the
                    // content stay valid and the bytes parse as a SET of the same attributes.
                    DLSet dlSet = (DLSet) DLSet.fromByteArray(bSignedAttribute);
                    ASN1EncodableVector attrVector = new ASN1EncodableVector();
                    for (int i = 0; i < dlSet.size(); i++) {
                        attrVector.add(dlSet.getObjectAt(i));
                    }
                    // The attributes are copied into a DERSet and encoded in DER. That DER SET
                    // encoding is what gets signed, as CMS requires for signedAttrs.
                    der_signedAttribute = new DERSet(attrVector);
                    signature = getSignature(der_signedAttribute.getEncoded(), privateKey);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                throw new MydataException("signedAttribute value is empty in making signerInfos.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
            }
        } else if (flag == 0) {
            // Without signed attributes, the signature covers the eContent octets directly.
            signature = getSignature(eContent, privateKey);
        }

        if (VarUtils.isEmpty(signature))
            throw new MydataException("signature is empty in making signerInfos.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);

        BEROctetString signatureOctets = new BEROctetString(signature);

        total.add(CMSVersion);
        total.add(signerIdentifier);
        total.add(digestAlgorithmIdentifier);

        // signedAttrs is optional and is added only for flag 1. Its position between
        // digestAlgorithm and signatureAlgorithm is fixed by the SignerInfo layout.
        if (flag == 1) total.add(signedAttribute);

        total.add(signatureAlgorithmIdentifier);
        total.add(signatureOctets);
        BERSequence totalSequence = new BERSequence(total);

        ASN1EncodableVector signerInfosVector = new ASN1EncodableVector();
        signerInfosVector.add(totalSequence);

        ASN1Set SignerInfos = new BERSet(signerInfosVector);

        return SignerInfos;
    }

    /**
     * Parses the response bytes as a SEQUENCE, takes element 2 as a ContentInfo, and unwraps the
     * tagged element 1 of that ContentInfo to get the EnvelopedData. Empty input and a response
     * with three or fewer elements throw. Malformed bytes throw IOException.
     */
    protected static ASN1Sequence getEnvelopedData(final byte[] bUCPIDResponse) throws IOException {
        ASN1Sequence UCPIDResponse = null;
        ASN1Sequence envelopedData = null;
        if (!VarUtils.isEmpty(bUCPIDResponse)) {
            UCPIDResponse = (ASN1Sequence) ASN1Sequence.fromByteArray(bUCPIDResponse);
            if (UCPIDResponse.size() > 2 && !VarUtils.isEmpty(UCPIDResponse)) {
                ASN1Sequence contentInfo = (ASN1Sequence) UCPIDResponse.getObjectAt(2);
                // If contentInfo has one element or fewer, the method returns null without
                // throwing. getContentPersonInfo then fails on its first emptiness check.
                if (contentInfo.size() > 1 && !VarUtils.isEmpty(contentInfo)) {
                    ASN1TaggedObject taggedContent = (ASN1TaggedObject) contentInfo.getObjectAt(1);
                    envelopedData = (ASN1Sequence) taggedContent.getObject();
                }
            } else {
                throw new MydataException("your UCPIDReponse's structure is invalid in getting EnvelopedData.", ErrorCode.INVALID_STRUCTURE);
            }
        } else {
            throw new MydataException("UCPIDResponse is empty in getting EnvelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
        }
        return envelopedData;
    }

    /**
     * Returns the encrypted symmetric key from the first RecipientInfo. The key is taken from that
     * recipient's last element, because encryptedKey closes the structure. Returns null when a
     * size check does not pass.
     */
    private static ASN1OctetString getEncSymKey(final ASN1Sequence envelopedData) {
        ASN1OctetString encSymKey = null;

        if (VarUtils.isEmpty(envelopedData))
            throw new MydataException("envelopedData is empty. in getting encrypted Symmetric key.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        // Element 1 of EnvelopedData is the recipientInfos set. Element 0 is the version.
        if (VarUtils.isValidSize(envelopedData, 1, "your envelopedData's structure is invalid in getting encrpyted Symmetric key.")) {
            ASN1Set recipientSet = (ASN1Set) envelopedData.getObjectAt(1);

            if (VarUtils.isValidSize(recipientSet, 0, "your envelopedData's structure is invalid in getting encrpyted Symmetric key.")) {
                ASN1Sequence recipientSeq = (ASN1Sequence) recipientSet.getObjectAt(0);

                // encryptedKey is the last element of the recipient info
                encSymKey = (ASN1OctetString) recipientSeq.getObjectAt(recipientSeq.size() - 1);

            }
        }

        return encSymKey;
    }

    private static byte[] getSymKeyFromEnvelopedData(final ASN1Sequence envelopedData) {
        // The server private key is fetched on every call, and only after that are the arguments
        // checked.
        PrivateKey privateKey = PKCS5Utils.getServerPrivateKey();

        if (VarUtils.isEmpty(envelopedData))
            throw new MydataException("envlopedData is empty in exctracting symmetric key from envelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isEmpty(privateKey))
            throw new MydataException("private Key is empty in extracting symmetric key from envelopedData", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        ASN1OctetString encSymKey = getEncSymKey(envelopedData);

        if (VarUtils.isEmpty(encSymKey))
            throw new MydataException("encrypted Symmtric Key is empty in extracting symmetric key from envelopedData.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        // RSA-decrypts the key octets with the server private key. The result is null when
        // decryption fails.
        byte[] result = decrypt(encSymKey.getOctets(), privateKey);
        return result;
    }

    /**
     * Returns element 2 of EnvelopedData, the EncryptedContentInfo SEQUENCE { contentType,
     * contentEncryptionAlgorithm, [0] encryptedContent }.
     */
    private static ASN1Sequence getEncryptedContentInfo(final ASN1Sequence envelopedData) {
        ASN1Sequence encryptedContentInfo = null;

        if (VarUtils.isEmpty(envelopedData))
            throw new MydataException("envelopedData is empty in getting EncrpytedContentInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isValidSize(envelopedData, 2, "envlopedData's structure is invalid in getting EncryptedContentInfo."))
            encryptedContentInfo = (ASN1Sequence) envelopedData.getObjectAt(2);

        return encryptedContentInfo;
    }

    private static ASN1OctetString getEncryptedContentIV(final ASN1Sequence envelopedData) {
        ASN1OctetString iv = null;
        String errorMsg = "envelopedData's structure is invalid in getting EncryptedContentIV.";

        if (VarUtils.isEmpty(envelopedData))
            throw new MydataException("envelopedData is empty in getting EncryptedContentIV.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isValidSize(envelopedData, 2, errorMsg)) {
            ASN1Sequence contentInfoSeq = (ASN1Sequence) envelopedData.getObjectAt(2);

            if (VarUtils.isValidSize(contentInfoSeq, 1, errorMsg)) {
                // Element 1 of EncryptedContentInfo is the content encryption AlgorithmIdentifier.
                // Its parameters, at index 1, must be the IV as an OCTET STRING, otherwise the
                // cast throws ClassCastException.
                ASN1Sequence ivSeq = (ASN1Sequence) contentInfoSeq.getObjectAt(1);
                iv = (ASN1OctetString) ivSeq.getObjectAt(1);
            }
        }

        return iv;
    }

    /**
     * Returns the tagged element 2 of EncryptedContentInfo, which holds the ciphertext. Returns
     * null when a size check does not pass.
     */
    private static ASN1TaggedObject getEncryptedContent(final ASN1Sequence envelopedData) {
        ASN1TaggedObject encryptionContent = null;
        String errorMsg = "envelopedData's structure is invalid in getting EncryptedContent.";

        if (VarUtils.isEmpty(envelopedData))
            throw new MydataException("envelopedData is empty in getting EncryptedContent.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isValidSize(envelopedData, 2, errorMsg)) {
            ASN1Sequence contentInfoSeq = (ASN1Sequence) envelopedData.getObjectAt(2);
            if (VarUtils.isValidSize(contentInfoSeq, 2, errorMsg))
                encryptionContent = (ASN1TaggedObject) contentInfoSeq.getObjectAt(2);
        }

        return encryptionContent;
    }

    /**
     * Recovers the symmetric key, IV and ciphertext from envelopedData. It decrypts through
     * PKCS5Utils.decryptWithSeed and parses the plaintext as the ContentPersonInfo SEQUENCE. Empty
     * IV, ciphertext or plaintext throw, and unparsable plaintext is wrapped as
     * ERROR_IN_BYTE_TO_SEQUENCE.
     */
    protected static ASN1Sequence getContentPersonInfo(final ASN1Sequence envelopedData) {
        ASN1Sequence contentPersonInfo = null;

        byte[] symKey = getSymKeyFromEnvelopedData(envelopedData);
        ASN1OctetString ivString = getEncryptedContentIV(envelopedData);

        ASN1TaggedObject encryptedContent = getEncryptedContent(envelopedData);

        // Get Personinfo
        if (VarUtils.isEmpty(ivString))
            throw new MydataException("initial Vector is empty in getting ContentPersonInfo.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);

        if (VarUtils.isEmpty(encryptedContent))
            throw new MydataException("encryptedContent is empty in getting ContentPersonInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        // The tag must wrap a DEROctetString; any other inner type makes this cast throw
        // ClassCastException.
        DEROctetString encryptedData = (DEROctetString) encryptedContent.getObject();
        byte[] ivBytes = ivString.getOctets();

        byte[] result = PKCS5Utils.decryptWithSeed(encryptedData.getOctets(), symKey, ivBytes, false);

        try {
            if (!VarUtils.isEmpty(result))
                contentPersonInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(result);
            else
                throw new MydataException("getting ContentPersonInfo is failed.", ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
        } catch (IOException e) {
            throw new MydataException("error in converting byte to ContentPersonInfo. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
        }

        return contentPersonInfo;
    }

    /**
     * Walks contentPersonInfo element 2, then its tagged element 1, whose octet string holds the
     * DER encoding of PersonInfo, and parses that. An empty octet string gives INVALID_STRUCTURE,
     * and an IOException while parsing gives ERROR_IN_BYTE_TO_SEQUENCE.
     */
    protected static ASN1Sequence getPersonInfo(final ASN1Sequence contentPersonInfo) {
        ASN1Sequence personInfo = null;
        String errorMsg = "your UCPIDResponse'structure is invalid in getting PersonInfo.";

        if (VarUtils.isEmpty(contentPersonInfo))
            throw new MydataException("contentPersonInfo is empty in getting PersonInfo.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);

        if (VarUtils.isValidSize(contentPersonInfo, 2, errorMsg)) {
            ASN1Sequence contentSeq = (ASN1Sequence) contentPersonInfo.getObjectAt(2);
            if (VarUtils.isValidSize(contentSeq, 1, errorMsg)) {
                ASN1TaggedObject personTagged = (ASN1TaggedObject) contentSeq.getObjectAt(1);
                // As with the encrypted content, the tag is expected to wrap a DEROctetString; any
                // other inner type throws ClassCastException.
                DEROctetString personOctets = (DEROctetString) personTagged.getObject();

                if (VarUtils.isEmpty(personOctets))
                    throw new MydataException(errorMsg, ErrorCode.INVALID_STRUCTURE);

                try {
                    personInfo = (ASN1Sequence) ASN1Sequence.fromByteArray(personOctets.getOctets());
                } catch (IOException e) {
                    throw new MydataException("error in converting byte to PersonInfo. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
                }
            }
        }

        return personInfo;
    }
}
