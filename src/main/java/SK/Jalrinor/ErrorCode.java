package SK.Jalrinor;

/*
 * Error Code에 대해서 검색하면 해당 Error Code가 발생하는 위치를 쉽게 찾을 수 있음
 * */
public class ErrorCode {
    /**
     * Codes run upward from 0x65, so they never collide with the 0x64 that MydataException uses
     * when no code is given.
     */
    public final static int PARAMETER_EMPTY_IN_FUNCTION = 0x65;
    // Utils.ASN1Utils
    public final static int ERROR_IN_BYTE_TO_SEQUENCE = 0x66;
	// Utils.CertUtils
    public final static int EMPTY_RETURN_VALUE_FROM_FUNCTION = 0x67;
    public final static int EMPTY_VALUE_IN_PROPERTIES = 0x68;
    public final static int INVALID_STRUCTURE = 0x69;
    public final static int NOT_INVALID_VALUE = 0x6A;
}
