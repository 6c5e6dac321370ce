/*
 * Translates response status codes into short status names and tests whether a status name is
 * "OK". getStatus compares its argument against each private code constant in turn, using exact
 * string equality, and returns the name paired with the match. isOk compares a name, such as one
 * getStatus returns, with "OK". Both methods throw MydataException for null or empty input by way
 * of VarUtils.isEmpty. So getStatus's null result for an unknown code makes isOk throw rather than
 * return false.
 */
package SK.Beldelix;

import SK.Jalrinor.ErrorCode;
import SK.Jalrinor.MydataException;

public class StatusUtils {
	/**
	 * Each field name matches the string getStatus returns for that code, and matching is exact
	 * and case-sensitive, so a code with other casing or surrounding spaces matches nothing.
	 */
	private static String OK 							="#03020780";
	private static String badRequest 					="#03020640";
	private static String tooBusy 						="#03020520";
	private static String undefined 					="#03020410";
	private static String badstructure 					="#030403000008";
	private static String unspportedVersion 			="#030402000004";
	private static String unableToDecode 				="#030401000002";
	private static String badSignature 					="#03050100000002";
	private static String notAuthorized 				="#03050000000001";
	private static String unspportedSignature 			="#0306070000000080";
	private static String invalidSignature 				="#0306060000000040";
	private static String systemFailure 				="#030707000000000080";
	private static String invalidCertificate			="#030706000000000040";
	private static String suspendedUCPIDService 		="#030705000000000020";
	private static String suspendedByIpINAuthority 		="#030704000000000010";
	private static String notAllowedModule 				="#03080500000000000020";
	
	/**
	 * Only the exact string "OK" gives true, so "ok" or " OK" give false; null or empty throws
	 * instead of returning false.
	 */
	public static boolean isOk(String status){
		boolean result = false;
		
		if(VarUtils.isEmpty(status)){
			throw new MydataException("status is empty in getting data from UCPIDResponse.",ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		}
		
		if("OK".equals(status)){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * No two constants are equal, so at most one branch can match and the order of the chain does
	 * not change the result.
	 */
	protected static String getStatus(String statusCode){
		String result = null;
		
		if(!VarUtils.isEmpty(statusCode)){
			// For example "#03020780" gives "OK", while "#03020781" passes every test and leaves
			// result null.
			if(OK.equals(statusCode))
				result = "OK";
			else if(badRequest.equals(statusCode))
				result = "badRequest";
			else if(tooBusy.equals(statusCode))
				result = "tooBusy";
			else if(undefined.equals(statusCode))
				result = "undefined";
			else if(badstructure.equals(statusCode))
				result = "badstructure";
			else if(unspportedVersion.equals(statusCode))
				result = "unspportedVersion";
			else if(unableToDecode.equals(statusCode))
				result = "unableToDecode";
			else if(badSignature.equals(statusCode))
				result = "badSignature";
			else if(notAuthorized.equals(statusCode))
				result = "notAuthorized";
			else if(unspportedSignature.equals(statusCode))
				result = "unspportedSignature";
			else if(invalidSignature.equals(statusCode))
				result = "invalidSignature";
			else if(systemFailure.equals(statusCode))
				result = "systemFailure";
			else if(invalidCertificate.equals(statusCode))
				result = "invalidCertificate";
			else if(suspendedUCPIDService.equals(statusCode))
				result = "suspendedUCPIDService";
			else if(suspendedByIpINAuthority.equals(statusCode))
				result = "suspendedByIpINAuthority";
			else if(notAllowedModule.equals(statusCode))
				result = "notAllowedModule";
			
		}else
			throw new MydataException("statusCode is empty in getting statusValue from UCPIDResposne.", ErrorCode.PARAMETER_EMPTY_IN_FUNCTION);
		
		
		// Null here means a nonempty code that matched no constant; only empty input throws.
		return result;
	}
}
