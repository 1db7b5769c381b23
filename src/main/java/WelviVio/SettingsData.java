/*
 * Holds one serial port name as a string, which is null until setSerialPortUsed is called.
 */
package WelviVio;

public class SettingsData {
  private String serialPortUsed;	
	
  public SettingsData() {
	 
	  
  }
  
  public String getSerialPortUsed() {
	  return serialPortUsed;
  }
  
  public void setSerialPortUsed( String serialPortUsed ) {
	  this.serialPortUsed = serialPortUsed;
  }
}
