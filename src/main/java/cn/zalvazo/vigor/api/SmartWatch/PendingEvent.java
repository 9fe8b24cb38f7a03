/*
 * Holds a pending event as an integer type plus text, and turns it into bytes for sending: one
 * type byte followed by the text encoded as GB2312.
 */
package cn.zalvazo.vigor.api.SmartWatch;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class PendingEvent implements Serializable{
    private static final long serialVersionUID = 1L;
    private int type;
    private String eventContent;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEventContent() {
        return eventContent;
    }

    public void setEventContent(String eventContent) {
        this.eventContent = eventContent;
    }
    
    /**
     * Only the low 8 bits of type are kept, so type 258 becomes byte 2. If the content is null, or
     * the charset cannot be used, the result is the single type byte. For example, type 3 with
     * content "ab" gives {3, 0x61, 0x62}.
     */
    public byte[] getBytes(){
        byte[] bytes = null;
        if(eventContent != null){       
            try {
                bytes = eventContent.getBytes("GB2312");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if(bytes == null){
        	return new byte[]{(byte) type};
        }else{
        	byte[] retVal = new byte[bytes.length + 1];
			// The loop starts at i = 1, just after the type byte, so content byte i-1 is written
			// to retVal[i] until the array is full.
			int i = 0;
			retVal[i++] = (byte) type;
			for (; i <= bytes.length; i++) {
				retVal[i] = bytes[i-1];
			}
			return retVal;
        }
    }

	@Override
	public String toString() {
		return "PendingEvent [eventContent=" + eventContent + "]";
	}
}
