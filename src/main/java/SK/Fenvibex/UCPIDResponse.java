/*
 * Mutable holder for the thirteen values of a UCPID response. It is filled either all at once
 * through the full constructor, or piecemeal through the no-argument constructor and the setters,
 * and read back through the getters. The fields are package-private, so other classes in
 * SK.Fenvibex can also read and write them directly. There is no logic or validation: every value,
 * including null strings, is stored as given.
 */
package SK.Fenvibex;

public class UCPIDResponse {
	int version;
	String ucpidNonce;
	String cpRequestNumber;
	String certDn;
	String cpCode;
	String di;
	String realName;
	int gender;
	int nationalInfo;
	String birthDate;
	int ciupdate;
	String ci;
	String ci2;
	
	/**
	 * Leaves the four int fields at 0 and the nine String fields null until setters run.
	 */
	public UCPIDResponse(){
		
	}
	
	/**
	 * Parameters follow field declaration order. Several adjacent parameters are all String, so
	 * swapping two of them still compiles; callers must match this order by position.
	 */
	public UCPIDResponse(int version, String ucpidNonce, String cpRequestNumber, String certDn, String cpCode, 
			String di, String realName, int gender, int nationalInfo, String birthDate,
			int ciupdate, String ci, String ci2){
		this.version = version;
		this.ucpidNonce = ucpidNonce;
		this.cpRequestNumber = cpRequestNumber;
		this.certDn = certDn;
		this.cpCode = cpCode;
		this.di = di;
		this.realName = realName;
		this.gender = gender;
		this.nationalInfo = nationalInfo;
		this.birthDate = birthDate;
		this.ciupdate = ciupdate;
		this.ci = ci;
		this.ci2 = ci2;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getUcpidNonce() {
		return ucpidNonce;
	}

	public void setUcpidNonce(String ucpidNonce) {
		this.ucpidNonce = ucpidNonce;
	}

	public String getCpRequestNumber() {
		return cpRequestNumber;
	}

	public void setCpRequestNumber(String cpRequestNumber) {
		this.cpRequestNumber = cpRequestNumber;
	}

	public String getCertDn() {
		return certDn;
	}

	public void setCertDn(String certDn) {
		this.certDn = certDn;
	}

	public String getCpCode() {
		return cpCode;
	}

	public void setCpCode(String cpCode) {
		this.cpCode = cpCode;
	}

	public String getDi() {
		return di;
	}

	public void setDi(String di) {
		this.di = di;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getNationalInfo() {
		return nationalInfo;
	}

	public void setNationalInfo(int nationalInfo) {
		this.nationalInfo = nationalInfo;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirhDate(String birthDate) {
		this.birthDate = birthDate;
	}

	/**
	 * The CiUpdate accessor pair reads and writes the ciupdate field.
	 */
	public int getCiUpdate() {
		return ciupdate;
	}

	public void setCiUpdate(int ciupdate) {
		this.ciupdate = ciupdate;
	}

	public String getCi() {
		return ci;
	}

	public void setCi(String ci) {
		this.ci = ci;
	}

	public String getCi2() {
		return ci2;
	}

	public void setCi2(String ci2) {
		this.ci2 = ci2;
	}
}
