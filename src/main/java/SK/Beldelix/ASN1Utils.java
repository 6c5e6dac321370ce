/*
 * Turns DER bytes, given directly or read from a file, into a Bouncy Castle ASN1Sequence.
 * getSequenceFromByte rejects empty input with PARAMETER_EMPTY_IN_FUNCTION. getSequenceFromFile
 * reports read failures as EMPTY_RETURN_VALUE_FROM_FUNCTION and parse failures as
 * ERROR_IN_BYTE_TO_SEQUENCE, both through MydataException.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;

class ASN1Utils
{
	protected static ASN1Sequence getSequenceFromByte(byte[] target, String targetName)
	{
		ASN1Sequence result = null;
		
		try
		{
			if(!VarUtils.isEmpty(target))
			{
				// getInstance parses the bytes; a malformed encoding raises an unchecked library
				// exception, which the catch below rethrows unchanged.
				result = ASN1Sequence.getInstance(target);
				return result;
			}
			else
			{
				throw new MydataException(targetName + " is empty. please check this variable.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
			}
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	protected static ASN1Sequence getSequenceFromFile(String file_path)
	{
		ASN1Sequence asn1Sequence = null;
		byte[] buffer = null;
		try
		{
			File file = new File(file_path);
			FileInputStream fileInputStream = new FileInputStream(file);
			buffer = new byte[fileInputStream.available()];
			// a zero-length read never returns -1, so an empty buffer must not be read into
			while(buffer.length > 0 && fileInputStream.read(buffer) != -1);
			fileInputStream.close();
		}
		catch(IOException e)
		{
			throw new MydataException("error in reading " + file_path + ". : " + e.getMessage(), ErrorCode.EMPTY_RETURN_VALUE_FROM_FUNCTION);
		}
		
		try
		{
			// fromByteArray returns the first decoded object; if the file's top-level object is
			// not a sequence, the cast throws an unwrapped ClassCastException.
			asn1Sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(buffer);
		}
		catch(IOException e)
		{
			throw new MydataException("error in converting byte to asn.1 sequence. : " + e.getMessage(), ErrorCode.ERROR_IN_BYTE_TO_SEQUENCE);
		}
		
		return asn1Sequence;
	}
}
