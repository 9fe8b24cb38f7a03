/*
 * Builds a weekday repeat mask in one int: each day from Monday to Sunday is one bit, and REPEAT
 * is the top bit.
 */
package cn.zalvazo.vigor.api.SmartWatch;

public class RepeatMode {
	public static final int NONE = 0x00;
    public static final int MONDAY = 0x01;
    public static final int TUESDAY = 0x02;
    public static final int WEDNESDAY = 0x04;
    public static final int THURSDAY = 0x08;
    public static final int FRIDAY = 0x10;
    public static final int SATURDAY = 0x20;
    public static final int SUNDAY = 0x40;
    public static final int REPEAT = 0x80;
    
    private int mRepeatMode = NONE;
    public void setRepeatMode(int value){
    	// Bits are ORed in, so they only build up. Passing NONE changes nothing, and no method
    	// here clears a bit.
    	mRepeatMode = mRepeatMode | value;
    	
    }
    
    public int getRepeatMode(){
    	return mRepeatMode;
    }	
    
    /**
     * True only when every bit of value is set. With a mask of 0x03, MONDAY|TUESDAY gives true and
     * MONDAY|WEDNESDAY gives false; NONE always gives true.
     */
    public boolean isSetting(int value){
    	return (mRepeatMode & value) == value;
    }
}
