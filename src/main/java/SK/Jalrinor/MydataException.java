/*
 * Unchecked exception carrying an integer error code: 0x64 when none is given, otherwise the value
 * passed in, usually an ErrorCode constant.
 */
package SK.Jalrinor;

@SuppressWarnings("serial")
public class MydataException extends RuntimeException
{
	private final int ERR_CODE;
	
	public MydataException(String msg)
	{
		super(msg);
		this.ERR_CODE = 0x64;
	}
	
	public MydataException(String msg, int err_code)
	{
		super(msg);
		this.ERR_CODE = err_code;
	}
	
	public int getErrCode()
	{
		return this.ERR_CODE;
	}
}
