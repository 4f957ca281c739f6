/*
 * Serializable chat message record carrying an id, name and text, with public fields for type,
 * state, chat type and level; the constructor sets only the first three.
 */
package ws.cysano.im.JucoreAdp.Types.DataStructs;

import java.io.Serializable;
import java.util.List;

public class MessageInfo implements Serializable {	
	private static final long serialVersionUID = 1L;

	public int kID;
	public String name;
	public String messageInfo;
	public int messageType;
	public String messageState;
	public int resourceflag;
	
	public int chatType;
	public int chatterLevel;
	public List<String> topName;
	
	public MessageInfo(int id, String name, String messageInfo) {
		kID = id;
		this.name = name;
		this.messageInfo = messageInfo;
	}

	public int getId() {
		return kID;
	}

	public String getMessageInfo() {
		return messageInfo;
	}

	public String getName() {
		return name;
	}

	/**
	 * The Integer argument is unboxed, so passing null throws NullPointerException.
	 */
	public void setId(Integer id) {
		kID = id;
	}


	/**
	 * Despite its name, this writes the message text field.
	 */
	public void setMobile(String messageInfo) {
		this.messageInfo = messageInfo;
	}

	public void setName(String name) {
		this.name = name;
	}



}
