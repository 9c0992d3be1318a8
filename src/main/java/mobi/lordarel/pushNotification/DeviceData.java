/*
 * Mutable holder for the registration id and participation fields sent to the server; an empty
 * string marks a field as unset.
 */
package mobi.lordarel.pushNotification;

public class DeviceData {
	public String regId= "";
	public String projectId = "";
	public String districtId = "";
	public String zoneId = "";
	public String mfsf = "";
	public String reminder = "";
	
	public DeviceData() {
	}
	
	public void clear() {
		regId = "";
		projectId = "";
		districtId = "";
		zoneId = "";
		mfsf = "";
		reminder = "";
	}
}
